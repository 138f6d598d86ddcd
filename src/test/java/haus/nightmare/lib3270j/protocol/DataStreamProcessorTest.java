package haus.nightmare.lib3270j.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The outbound data stream into the screen, and the inbound one built from it. */
class DataStreamProcessorTest {

    private final ScreenBuffer screen = new ScreenBuffer(TerminalModel.IBM_3279_4);
    private final List<byte[]> sent = new ArrayList<>();
    private final DataStreamProcessor ds = new DataStreamProcessor(screen, TerminalModel.IBM_3279_4, sent::add);

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    void decodesTwelveAndFourteenBitAddresses() {
        assertEquals(0, DataStreamProcessor.decodeAddress(0x40, 0x40));
        assertEquals(80, DataStreamProcessor.decodeAddress(0xC1, 0x50));
        assertEquals(1919, DataStreamProcessor.decodeAddress(0x5D, 0x7F));
        assertEquals(1919, DataStreamProcessor.decodeAddress(0x07, 0x7F));
        assertEquals(3563, DataStreamProcessor.decodeAddress(0x0D, 0xEB));
    }

    @Test
    void appliesWriteOrders() {
        // EW, WCC restore: SF protected+intensified "AB", SBA 80, SFE unprotected numeric + red,
        // SA reverse, "1", GE 0xC5, IC, RA to 170 with '*', SBA 200, SF unprotected, "XY"
        int wcc = ds.process(bytes(0xF5, 0xC2, 0x1D, 0xE8, 0xC1, 0xC2, 0x11, 0xC1, 0x50,
                0x29, 0x02, 0xC0, 0x50, 0x42, 0xF2, 0x28, 0x41, 0xF2, 0xF1, 0x08, 0xC5, 0x13,
                0x3C, 0xC2, 0x6A, 0x5C, 0x11, 0xC3, 0x48, 0x1D, 0x40, 0xE7, 0xE8));
        assertEquals(0xC2, wcc);
        assertTrue(screen.getCell(0).isFieldAttribute());
        assertTrue(DS3270Constants.faIsProtected(screen.getCell(0).fa));
        assertTrue(DS3270Constants.faIsHigh(screen.getCell(0).fa));
        assertEquals((byte) 0xC1, screen.getCell(1).ec);
        ExtendedAttribute sfe = screen.getCell(80);
        assertTrue(sfe.isFieldAttribute());
        assertTrue(DS3270Constants.faIsNumeric(sfe.fa));
        assertEquals((byte) 0xF2, sfe.fg);
        assertEquals((byte) 0xF2, screen.getCell(81).gr);
        assertEquals((byte) 0xF1, screen.getCell(81).ec);
        assertEquals(1, screen.getCell(82).cs);
        assertEquals((byte) 0xC5, screen.getCell(82).ec);
        assertEquals(83, screen.getCursorAddress());
        assertEquals((byte) 0x5C, screen.getCell(83).ec);
        assertEquals((byte) 0x5C, screen.getCell(169).ec);
        assertEquals(0, screen.getCell(170).ec);
        assertTrue(screen.getCell(200).isFieldAttribute());
        assertEquals((byte) 0xE8, screen.getCell(202).ec);
    }

    @Test
    void programTabAndEraseUnprotectedToAddress() {
        // Fields: protected at 0, unprotected at 10 ("ABC"), protected at 20, unprotected at 30
        ds.process(bytes(0xF5, 0xC2, 0x1D, 0x60, 0x11, 0x40, 0x4A, 0x1D, 0x40, 0xC1, 0xC2, 0xC3,
                0x11, 0x40, 0xD4, 0x1D, 0x60, 0xC4, 0x11, 0x40, 0x5E, 0x1D, 0x40, 0xC5));
        // Write at cursor 0: PT to field at 10, "Z", PT nulls the rest and moves to 31, "Q";
        // then SBA 0 and EUA to 40 nulls the unprotected cells only
        ds.process(bytes(0xF1, 0xC2, 0x05, 0xE9, 0x05, 0xD8));
        assertEquals((byte) 0xE9, screen.getCell(11).ec);
        assertEquals(0, screen.getCell(12).ec);
        assertEquals((byte) 0xD8, screen.getCell(31).ec);
        ds.process(bytes(0xF1, 0xC2, 0x11, 0x40, 0x40, 0x12, 0x40, 0xE8));
        assertEquals(0, screen.getCell(11).ec);
        assertEquals(0, screen.getCell(31).ec);
        assertEquals((byte) 0xC4, screen.getCell(21).ec);
    }

    @Test
    void readModifiedSendsOnlyModifiedFieldsWithoutNulls() {
        // Unprotected field at 10 with MDT holding "A", null, "B"; unprotected field at 20 without MDT
        ds.process(bytes(0xF5, 0xC2, 0x11, 0x40, 0x4A, 0x1D, 0x41, 0xC1, 0x00, 0xC2,
                0x11, 0x40, 0xD4, 0x1D, 0x40, 0xC3, 0x11, 0x40, 0x5E, 0x1D, 0x60));
        screen.setCursorAddress(1919);
        assertArrayEquals(bytes(0x7D, 0x5D, 0x7F, 0x11, 0x40, 0x4B, 0xC1, 0xC2),
                ds.readModified(DS3270Constants.AID_ENTER, false));
        assertArrayEquals(bytes(0x6D), ds.readModified(DS3270Constants.AID_CLEAR, false));
        assertArrayEquals(bytes(0x6C), ds.readModified(DS3270Constants.AID_PA1, false));
        // Read Modified All from the host answers even a PA key in full
        ds.process(bytes(0x6E));
        assertArrayEquals(bytes(0x6C, 0x5D, 0x7F, 0x11, 0x40, 0x4B, 0xC1, 0xC2), sent.get(0));
    }

    @Test
    void eraseWriteAlternateAndQueryUseTheModelSizes() {
        ds.process(bytes(0x7E, 0xC2));
        assertEquals(43, screen.getRows());
        ds.process(bytes(0xF3, 0x00, 0x05, 0x01, 0xFF, 0x02));
        byte[] reply = sent.get(0);
        assertEquals(0x88, reply[0] & 0xFF);
        // Usable Area follows the 10-byte Summary: width 80, height 43
        assertEquals(0x81, reply[11 + 3] & 0xFF);
        assertEquals(80, ((reply[11 + 6] & 0xFF) << 8) | (reply[11 + 7] & 0xFF));
        assertEquals(43, ((reply[11 + 8] & 0xFF) << 8) | (reply[11 + 9] & 0xFF));
        ds.process(bytes(0xF5, 0xC2));
        assertEquals(24, screen.getRows());
    }
}
