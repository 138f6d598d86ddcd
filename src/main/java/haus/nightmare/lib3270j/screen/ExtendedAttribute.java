package haus.nightmare.lib3270j.screen;

/**
 * One cell of the screen buffer: a field attribute, or a character with its extended attributes.
 */
public class ExtendedAttribute {

    /** The field attribute byte as the host sent it (meaningful in an attribute cell). */
    public byte fa;
    /** Foreground colour as the data stream gives it (0 = default, 0xF1 blue ... 0xF7 white). */
    public byte fg;
    /** Highlighting (0 = default, 0xF1 blink, 0xF2 reverse, 0xF4 underscore). */
    public byte gr;
    /** Character set: 0 base, 1 APL/GE, 3 DBCS. */
    public byte cs;
    /** Non-zero for a double-byte character cell. */
    public byte db;
    /** EBCDIC code of the character, 0 = null. */
    public byte ec;
    /** Unicode character shown instead of the EBCDIC code (NVT text), 0 = none. */
    public int ucs4;

    private boolean fieldAttribute;

    public boolean isFieldAttribute() {
        return fieldAttribute;
    }

    /** Makes this cell a field attribute with default extended attributes. */
    public void setFieldAttribute(int attribute) {
        clear();
        fieldAttribute = true;
        fa = (byte) attribute;
    }

    /** Makes this cell a character cell holding an EBCDIC code. */
    public void setCharacter(int ebcdic, int charset) {
        fieldAttribute = false;
        fa = 0;
        ec = (byte) ebcdic;
        cs = (byte) charset;
        ucs4 = 0;
    }

    /** Makes this cell an empty character cell. */
    public void clear() {
        fieldAttribute = false;
        fa = fg = gr = cs = db = ec = 0;
        ucs4 = 0;
    }

    /** Copies another cell's contents into this one. */
    public void copyFrom(ExtendedAttribute other) {
        fieldAttribute = other.fieldAttribute;
        fa = other.fa;
        fg = other.fg;
        gr = other.gr;
        cs = other.cs;
        db = other.db;
        ec = other.ec;
        ucs4 = other.ucs4;
    }
}
