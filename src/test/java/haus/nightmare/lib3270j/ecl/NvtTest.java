/*
 * Checks line mode (NVT) twice. The first test runs against a host started with --nvt, which
 * echoes each line and closes after BYE. The second feeds text straight into a ScreenBuffer to see
 * it scroll. The first test counts disconnect events that the connection reports from another
 * thread, so it polls with waitUntil before counting them.
 */
package haus.nightmare.lib3270j.ecl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import stubs.StandInHost;

/** NVT line mode with a host that never asks for a terminal type. */
class NvtTest extends StandInHostTestBase {

    @Test
    void lineModeSessionEndsOnBye() throws IOException {
        StandInHost nvtHost = StandInHost.start("0", "--nvt");
        ECLSession session = new ECLSession("localhost", nvtHost.getPort(), TerminalModel.IBM_3279_2);
        List<ECLCommEvent> disconnects = new CopyOnWriteArrayList<>();
        session.GetConnection().RegisterCommEvent(new ECLCommListener() {
            public void commEvent(ECLCommEvent event) { }
            public void commDisconnected(ECLCommEvent event) { disconnects.add(event); }
        });
        assertTrue(session.StartCommunicationWithBlocking(10000));
        ECLPS ps = session.GetPS();
        assertTrue(ps.WaitForScreen("READY>", 10000));
        assertEquals("NVT", session.GetConnection().GetConnType());
        assertTrue(ps.isNVTmode());
        session.SendKeys("hello[enter]");
        // The answer, then the next prompt on row 4
        assertTrue(ps.WaitForCursor(3, 7, 10000));
        assertTrue(ps.searchString("YOU SAID: hello") >= 0);
        // Pasted paragraphs go to the host as lines
        ps.PasteLineWrap("one\ntwo", ps.getCursorPos(), 0, false);
        session.SendKeys("[enter]");
        assertTrue(ps.WaitForScreen("YOU SAID: two", 10000));
        assertTrue(ps.searchString("YOU SAID: one") >= 0);
        session.SendKeys("bye[enter]");
        assertTrue(ps.WaitForScreen("GOODBYE", 10000));
        // The disconnect event comes on another thread after the host returns from its line loop
        // following GOODBYE, so the test polls before requiring exactly one.
        waitUntil(() -> !disconnects.isEmpty());
        assertEquals(1, disconnects.size());
        nvtHost.close();
    }

    @Test
    void textScrollsAtTheBottomRow() {
        ScreenBuffer screen = new ScreenBuffer(TerminalModel.IBM_3279_2);
        for (int line = 0; line < 25; line++) {
            screen.putNvtText("LINE " + line + "\r\n");
        }
        ECLPS ps = new ECLPS(screen, null, new EbcdicTranslator("037"));
        assertEquals("LINE 2 ", ps.getString(0, 0, 7));
        assertEquals("LINE 24", ps.getString(22, 0, 7));
        assertEquals(23 * 80, ps.getCursorPos());
    }
}
