/*
 * Logs on to the in-process StandInHost through ECLSession, types into the user and password
 * fields, presses Enter and checks the answer screen the host draws from the fields it received.
 */
package haus.nightmare.lib3270j.ecl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.TerminalModel;

import java.io.IOException;
import org.junit.jupiter.api.Test;

/** A program logs on to a 3270 host through ECLSession. */
class LogonTest extends StandInHostTestBase {


    @Test
    void logsOnAndReadsTheAnswer() throws IOException {
        ECLSession session = logOn(TerminalModel.IBM_3279_2);
        ECLFieldList fields = session.GetFieldList();
        // Row and column are zero-based here: (3, 16) is address 256, the first data cell of the
        // USERID field, which the host reports as row 4 col 17.
        fields.findField(3, 16).SetText("ALICE");
        fields.findField(4, 16).SetText("secret");
        session.SendKeys("[enter]");
        ECLScreenDesc answer = new ECLScreenDesc();
        answer.AddString("AID ENTER", 1, 2);
        assertTrue(session.WaitForScreen(answer, 10000));
        ECLPS ps = session.GetPS();
        assertTrue(ps.searchString("FIELD ROW 4 COL 17: ALICE") >= 0);
        assertTrue(ps.searchString("FIELD ROW 5 COL 17: ******") >= 0);
        // The host echoes the password field only as one star per character, so searchString finds
        // no "secret" and returns -1.
        assertEquals(-1, ps.searchString("secret"));
        session.StopCommunication();
    }
}
