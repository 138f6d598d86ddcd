/*
 * Exercises entry assist (document mode, word wrap, start and end columns, tab stops) on the
 * host's whole-screen input field, then word delete and cursor movement, and sends the result back
 * to the host. A second test runs the word functions on a bare ScreenBuffer with no host or input
 * processor.
 */
package haus.nightmare.lib3270j.ecl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.io.IOException;
import org.junit.jupiter.api.Test;

/** Entry assist (document mode) and the word functions. */
class EntryAssistTest extends StandInHostTestBase {

    @Test
    void documentModeAndWordFunctionsOnTheHostsInputField() throws IOException {
        ECLSession session = logOn(TerminalModel.IBM_3279_2);
        ECLPS ps = session.GetPS();
        // CLEAR: one input field that covers the screen
        ps.SendKeys("[clear]");
        assertTrue(session.GetOIA().WaitForInput(10000));
        ps.SetEntryAssistDOCmode(true);
        ps.SetEntryAssistWordWrap(true);
        // Columns count from 1, so the start column 5 used here is index 4, where the cursor is
        // placed below.
        ps.SetEntryAssistStartColumn(5);
        ps.SetEntryAssistEndColumn(16);
        ps.SetEntryAssistTabStops(new int[] {10, 14});
        assertArrayEquals(new int[] {10, 14}, ps.GetEntryAssistTabStops());
        ps.setCursorPos(0, 4);
        // "brown" would cross column 16: it moves whole to column 5 of the next row
        ps.SendKeys("the quick brown fox");
        // "quick" ends at column 13; "brown" would run from column 15 to 19, past column 16.
        assertEquals("    the quick       ", ps.getString(0, 0, 20));
        assertEquals("    brown fox       ", ps.getString(1, 0, 20));
        // Stops 10 and 14 are columns, so A, B and C land at indexes 4, 9 and 13.
        ps.SendKeys("[tab]A[tab]B[tab]C");
        assertEquals("    A    B   C", ps.getString(2, 0, 14));
        ps.setCursorPos(0, 4);
        ps.WordRight();
        assertEquals(8, ps.getCursorPos());
        ps.WordTab(true);
        // 84 is row 1, index 4, where "brown" starts.
        assertEquals(84, ps.getCursorPos());
        ps.WordLeft();
        assertEquals(8, ps.getCursorPos());
        ECLField field = session.GetFieldList().getFirstField();
        field.SetModified(false);
        ps.SendKeys("[worddel]");
        assertTrue(field.isModified());
        // The word and the blanks after it go, and the rest of the field moves up
        assertEquals("    the brown fox", ps.getString(0, 0, 17));
        ps.SendKeys("[eof]");
        // End of field stops just past the last character, C at 97.
        assertEquals(98, ps.getCursorPos());
        ps.SendKeys("[enter]");
        assertTrue(ps.WaitForScreen("FIELD ROW 1 COL 2: the brown fox", 10000));
        assertFalse(ps.searchString("quick") >= 0);
        session.StopCommunication();
    }

    @Test
    void wordFunctionsWithoutAnInputProcessor() {
        ScreenBuffer screen = new ScreenBuffer(TerminalModel.IBM_3279_2);
        screen.putNvtText("one two  three");
        ECLPS ps = new ECLPS(screen, null, new EbcdicTranslator("037"));
        // Here the start column is at its default, and row 0 holds "one two  three".
        ps.setCursorPos(0);
        ps.WordTab(false);
        assertEquals(4, ps.getCursorPos());
        ps.DeleteWord();
        // "two" and its two blanks go, so "three" moves up behind "one ".
        assertEquals("one three", ps.getString(0, 9));
        ps.SetEntryAssistStartColumn(3);
        ps.WordTab(true);
        // Start column 3 is index 2 of the next row, 80 + 2 = 82.
        assertEquals(82, ps.getCursorPos());
    }
}
