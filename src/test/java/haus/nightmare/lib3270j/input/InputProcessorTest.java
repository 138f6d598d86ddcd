/*
 * Checks InputProcessor's typing rules and key tags on a screen built by a DataStreamProcessor. It
 * uses a TelnetFSM whose handler ignores everything and whose output goes to a byte stream, so the
 * test can read the records an AID key sends. Each test starts from the same five-field layout
 * written by one Erase/Write.
 */
package haus.nightmare.lib3270j.input;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.ConnectionState;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.protocol.DataStreamProcessor;
import haus.nightmare.lib3270j.screen.ScreenBuffer;
import haus.nightmare.lib3270j.telnet.TelnetFSM;

import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The 3270 typing rules and the key tags. */
class InputProcessorTest {

    private final ScreenBuffer screen = new ScreenBuffer(TerminalModel.IBM_3279_2);
    private final DataStreamProcessor ds = new DataStreamProcessor(screen, TerminalModel.IBM_3279_2, r -> { });
    private final ByteArrayOutputStream host = new ByteArrayOutputStream();
    private final TelnetFSM fsm = new TelnetFSM(new ConnectionConfig("localhost", 23), new TelnetFSM.Handler() {
        public void onRecord(byte[] record) { }
        public void onNvtData(byte[] data) { }
        public void onConnectionStateChanged(ConnectionState oldState, ConnectionState newState) { }
        public void onConnectionError(String message) { }
        public void onTN3270ENegotiated(String deviceType, String deviceName) { }
    });
    private final InputProcessor input = new InputProcessor(screen, new EbcdicTranslator("037"), ds, fsm);

    @BeforeEach
    void logonLikeScreen() {
        // The FSM gets its output stream before any key is pressed, so the [enter] record in
        // keyTagsAndAids lands in host.
        fsm.start(host);
        // Attributes: protected at 0, unprotected at 10 (data 11..14), protected at 15, numeric at
        // 20 (data 21..23), protected at 24; cursor (IC) at 11
        ds.process(bytes(0xF5, 0xC2, 0x1D, 0x60, 0xC1, 0x11, 0x40, 0x4A, 0x1D, 0x40, 0x13,
                0x11, 0x40, 0x4F, 0x1D, 0x60, 0x11, 0x40, 0xD4, 0x1D, 0x50, 0x11, 0x40, 0xD8, 0x1D, 0x60));
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private String text(int address, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int ec = screen.getCell(address + i).ec & 0xFF;
            // Null cells show as '.', so the expected strings also show where a field is still
            // empty.
            s.append(ec == 0 ? '.' : new EbcdicTranslator("037").ebcdicToUnicode(ec));
        }
        return s.toString();
    }

    @Test
    void typingFollowsFieldRules() {
        assertTrue(input.typeCharacter('a'));
        assertTrue(DS3270Constants.faIsModified(screen.getCell(10).fa));
        // Full field: the cursor skips the protected field to the numeric one
        input.sendKeys("bcd");
        assertEquals(21, screen.getCursorAddress());
        assertFalse(input.typeCharacter('x'));
        assertTrue(input.typeCharacter('7'));
        screen.setCursorAddress(1);
        assertFalse(input.typeCharacter('z'));
        screen.setCursorAddress(15);
        assertFalse(input.typeCharacter('z'));
        assertEquals("abcd", text(11, 4));
        assertEquals("7..", text(21, 3));
        // Insert mode shifts the field and refuses when it is full
        screen.setCursorAddress(21);
        input.sendKeys("[insert]1");
        assertEquals("17.", text(21, 3));
        assertTrue(input.typeCharacter('2'));
        screen.setCursorAddress(21);
        // With insert still on, '2' went in at 22, shifting '7' to 23. The field 21..23 is now
        // full, so inserting '3' would push a character out and is refused.
        assertFalse(input.typeCharacter('3'));
    }

    @Test
    void keyTagsAndAids() {
        // Traced from cursor 11: "[[" types '[' and "x" follows at 12. Tab goes to 21 for "12".
        // The first BackTab returns to 21, the second to 11. Right moves to 12 and eraseEOF nulls
        // 12 to 14. "y" lands at 12 and home goes back to 11. Tag names match in any letter case.
        input.sendKeys("[[x[TAB]12[BackTab][BackTab][right][eraseEOF]y[home]");
        assertEquals("[y..", text(11, 4));
        assertEquals("12.", text(21, 3));
        assertEquals(11, screen.getCursorAddress());
        host.reset();
        input.sendKeys("[enter]");
        assertTrue(input.isKeyboardLocked());
        // AID, cursor 11, both modified fields, framed with IAC EOR
        assertArrayEquals(bytes(0x7D, 0x40, 0x4B, 0x11, 0x40, 0x4B, 0xBA, 0xA8,
                0x11, 0x40, 0xD5, 0xF1, 0xF2, 0xFF, 0xEF), host.toByteArray());
        assertFalse(input.typeCharacter('q'));
        input.sendKeys("[reset][pf24]");
        // With no host.reset() in between, the PF24 record follows the 15-byte Enter record, so
        // its AID is byte 15.
        assertEquals(0x4C, host.toByteArray()[15] & 0xFF);
    }
}
