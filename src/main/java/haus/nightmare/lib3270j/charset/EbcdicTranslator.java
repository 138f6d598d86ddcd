package haus.nightmare.lib3270j.charset;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Translates between the host's EBCDIC code page and Unicode through the JDK's own EBCDIC charsets
 * (IBM037, IBM1047, IBM500, ...), picked from the code page name.
 */
public class EbcdicTranslator {

    private final char[] toUnicode = new char[256];
    private final Map<Character, Integer> toEbcdic = new HashMap<>();

    /**
     * @param codePage the code page, e.g. "037", "1047", "IBM500" or "Cp273"
     */
    public EbcdicTranslator(String codePage) {
        String digits = codePage.replaceAll("\\D", "");
        Charset charset = Charset.forName(digits.isEmpty() ? codePage : "IBM" + (digits.length() < 3 ? "0" + digits : digits));
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
        }
        charset.decode(ByteBuffer.wrap(all)).get(toUnicode);
        // Codes below 0x40 are controls; the first code of a character wins, so space is 0x40.
        for (int i = 0x40; i < 256; i++) {
            toEbcdic.putIfAbsent(toUnicode[i], i);
        }
    }

    public char ebcdicToUnicode(int ebcdic) {
        return toUnicode[ebcdic & 0xFF];
    }

    /**
     * @return the EBCDIC code of the character, or -1 when the code page has none
     */
    public int unicodeToEbcdic(char c) {
        return toEbcdic.getOrDefault(c, -1);
    }
}
