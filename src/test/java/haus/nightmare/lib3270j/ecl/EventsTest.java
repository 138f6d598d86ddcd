/*
 * Watches what a logged-on session reports. PS events (update, cursor, alarm, resize, close) are
 * followed as keys are typed and the host answers. OIA status strings and input inhibit are
 * followed through a host round trip and a lost connection. Finally it checks the host's answers
 * to PF4 through PF7: erase all unprotected and three kinds of read.
 */
package haus.nightmare.lib3270j.ecl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.TerminalModel;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

/** Screen (PS) and status (OIA) events of a live session, and the host commands. */
class EventsTest extends StandInHostTestBase {


    @Test
    void psEventsFollowTheScreen() throws IOException {
        ECLSession session = logOn(TerminalModel.IBM_3279_4);
        ECLPS ps = session.GetPS();
        // Model 4 has 43 rows.
        assertEquals(43, ps.getRows());
        List<ECLPSEvent> events = new CopyOnWriteArrayList<>();
        ps.RegisterPSEvent(events::add);
        ps.SendKeys("A");
        // The first input field starts at row 3, column 16 (counted from 0), so typing there
        // updates one cell and moves the cursor to 3 * 80 + 17 = 257.
        assertTrue(events.stream().anyMatch(e -> e.getEventType() == ECLPSEvent.PS_UPDATE
                && e.getStartRow() == 3 && e.getStartCol() == 16 && e.getEndCol() == 16));
        assertTrue(events.stream().anyMatch(e -> e.getEventType() == ECLPSEvent.PS_CURSOR
                && e.getNewCursorAddress() == 3 * 80 + 17));
        events.clear();
        session.GetFieldList().findField(3, 16).Erase();
        assertTrue(events.stream().anyMatch(e -> e.getEventType() == ECLPSEvent.PS_UPDATE));
        // Enter with an empty user ID: the logon screen again, with the alarm
        events.clear();
        ps.SendKeys("[enter]");
        assertTrue(session.GetOIA().WaitForInput(10000));
        assertTrue(ps.searchString("USERID IS REQUIRED") > 0);
        assertTrue(events.stream().anyMatch(e -> e.getEventType() == ECLPSEvent.PS_ALARM));
        // CLEAR goes back to 24x80, and the answer screen's Erase/Write Alternate to 43x80
        events.clear();
        ps.SendKeys("[clear]");
        assertTrue(session.GetOIA().WaitForInput(10000));
        ps.SendKeys("[enter]");
        assertTrue(session.GetOIA().WaitForInput(10000));
        // Exactly two resizes are expected, in this order: 24 rows for CLEAR, then 43 rows for the
        // answer.
        assertEquals(List.of(24, 43), events.stream().filter(e -> e.getEventType() == ECLPSEvent.PS_RESIZE)
                .map(ECLPSEvent::getRows).toList());
        session.StopCommunication();
        // Stopping the session has to end the event stream with PS_CLOSE.
        assertEquals(ECLPSEvent.PS_CLOSE, events.get(events.size() - 1).getEventType());
    }

    @Test
    void oiaFollowsTheKeyboardAndTheConnection() throws IOException {
        ECLSession session = logOn(TerminalModel.IBM_3279_2);
        ECLOIA oia = session.GetOIA();
        List<ECLOIAEvent> events = new CopyOnWriteArrayList<>();
        oia.RegisterOIAEvent(events::add);
        List<ECLOIA> notified = new CopyOnWriteArrayList<>();
        oia.registerOIAEvent(notified::add);
        assertEquals("READY", oia.getStatusString());
        session.SendKeys("[insert]");
        assertEquals("X-INSERT", oia.getStatusString());
        session.SendKeys("[reset][tab][tab]");
        // The two tabs are expected to reach a numeric field.
        assertTrue(oia.isNumeric());
        session.SendKeys("[pf2]");
        // The third status event: PF2 sends and locks the keyboard, with inhibit code 1.
        assertEquals("X-SYSTEM", events.get(2).getStatusString());
        assertEquals(1, events.get(2).getInputInhibited());
        assertTrue(oia.WaitForInput(10000));
        // The fourth event is READY again, once the host unlocks the keyboard.
        waitUntil(() -> events.size() == 4);
        assertEquals("READY", events.get(3).getStatusString());
        // The listener registered through the lowercase method gets a call for each of the four
        // changes.
        assertEquals(4, notified.size());
        session.SendKeys("[pf3]");
        // After PF3 the host closes, and WaitForInput has to give up instead of waiting.
        waitUntil(oia::isCommError);
        assertEquals("X-COMM", oia.getStatusString());
        assertFalse(oia.WaitForInput(100));
    }

    @Test
    void hostCommandsAnswerTheKeys() throws IOException {
        ECLSession session = logOn(TerminalModel.IBM_3279_2);
        ECLPS ps = session.GetPS();
        ECLOIA oia = session.GetOIA();
        ps.SendKeys("BOB[tab]pw[tab]42[pf4]");
        assertTrue(oia.WaitForInput(10000));
        // Erase All Unprotected: the inputs are gone and the cursor is back in the first one
        assertEquals("        ", ps.getString(3, 16, 8));
        assertEquals(3 * 80 + 16, ps.getCursorPos());
        ps.SendKeys("BOB[pf6]");
        assertTrue(ps.WaitForScreen("READ MODIFIED: 1 FIELDS BOB", 10000));
        assertTrue(oia.WaitForInput(10000));
        ps.SendKeys("[pf7]");
        assertTrue(ps.WaitForScreen("READ MODIFIED ALL: 1 FIELDS BOB", 10000));
        assertTrue(oia.WaitForInput(10000));
        ps.SendKeys("[pf5]");
        // 1920 cells is all of a 24 x 80 screen.
        assertTrue(ps.WaitForScreen("READ BUFFER: 19 FIELDS, 1920 CELLS", 10000));
        session.StopCommunication();
    }
}
