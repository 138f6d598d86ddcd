/*
 * Exercises ECLPS, ECLFieldList, ECLField and ECLScreenDesc against the host's logon screen, with
 * a freshly logged-on session for each test. Expected values follow the layout
 * StandInHost.sendLogon writes, counted one-based: labels at col 2, input attributes at col 16,
 * data from col 17, and USERID, PASSWORD, ACCOUNT and OPTION on rows 4 to 7.
 */
package haus.nightmare.lib3270j.ecl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.TerminalModel;

import java.io.IOException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Reading, searching, typing, pasting and fields on the stand-in host's logon screen. */
class ScreenJobsTest extends StandInHostTestBase {

    private ECLSession session;
    private ECLPS ps;

    @BeforeEach
    void connect() throws IOException {
        session = logOn(TerminalModel.IBM_3279_2);
        ps = session.GetPS();
    }

    @AfterEach
    void logOff() {
        session.StopCommunication();
    }

    @Test
    void readsTextPlanesAndRectangles() {
        assertEquals("STAND-IN 3270 HOST", ps.getString(0, 1, 18));
        // The two-argument form takes a zero-based address: 81 is the first text cell after the
        // row 2 attribute at 80.
        assertEquals("TERMINAL", ps.getString(81, 8));
        char[] plane = new char[1];
        // The title's SFE: turquoise, protected and intensified
        ps.getPlane(2, plane, 0, 1);
        assertEquals(0xF5, plane[0]);
        ps.getPlane(5, plane, 0, 1);
        assertEquals(0xE8, plane[0]);
        // "WELCOME" in red reverse (SA), then a GE character
        ps.getPlane(2, plane, 8 * 80 + 7, 1);
        assertEquals(0xF2, plane[0]);
        ps.getPlane(3, plane, 8 * 80 + 7, 1);
        assertEquals(0xF2, plane[0]);
        ps.getPlane(4, plane, 8 * 80 + 15, 1);
        assertEquals(1, plane[0]);
        assertEquals("USERID   ===> \nPASSWORD ===> \nACCOUNT  ===> ", ps.CopyString(3, 1, 5, 14));
        assertEquals(24, ps.getRows());
        assertEquals(3, ps.getCursorRow());
        assertEquals(16, ps.getCursorCol());
    }

    @Test
    void searchesEveryWay() {
        // searchString answers zero-based addresses and -1 when nothing is found, SearchPS
        // one-based ones and 0. "PASSWORD" starts at address 321, which SearchPS reports as 322.
        assertEquals(321, ps.searchString("PASSWORD"));
        assertEquals(321, ps.searchString("password", 0, 0, 1, true));
        // Direction 2 searches backward from the given start, so from the last row it finds the
        // last "===>", the OPTION row's at 490.
        assertEquals(490, ps.searchString("===>", 23, 0, 2, false));
        assertEquals(322, ps.SearchPS("PASSWORD"));
        assertEquals(322, ps.SearchPS("password", 1, 1, 1, true));
        assertEquals(251, ps.SearchPS("===>", 5, 1, 2));
        // The one-based rectangle of rows 6 to 7 and cols 1 to 80 holds the ACCOUNT line, whose
        // "===>" is at address 410, so 411 comes back; USERID lies outside it.
        assertEquals(411, ps.SearchPS("===>", 6, 1, 7, 80));
        assertEquals(0, ps.SearchPS("USERID", 6, 1, 7, 80));
        assertEquals(642, ps.SearchPSExt("note", 1, 1920, 1, true, false));
    }

    @Test
    void typedAndPastedTextReachesTheHost() {
        ps.setText("ALICE", 3, 16);
        // Protected cells and attributes are skipped: only the password field takes text
        assertEquals(8, ps.PasteString("XXXXXXXXXXXXXXXXXXXXXXXX", 4, 0));
        assertEquals(2, ps.PasteRectangular("1\n2", 5, 17));
        // [home] goes to the USERID field's first cell, so B replaces A and X replaces I: ALICE
        // becomes BLXCE.
        ps.SendCharacters("[home]B[right]X", 20);
        // One-based row 7 col 18 is address 497, where the rectangle paste just put "2". "YES"
        // overwrites it, so the OPTION field reads "?YES".
        ps.SendKeys("YES", 7, 18);
        ps.SendKeys("[enter]");
        assertTrue(ps.WaitForScreen("AID ENTER", 10000));
        assertTrue(ps.searchString("FIELD ROW 4 COL 17: BLXCE") > 0);
        assertTrue(ps.searchString("FIELD ROW 5 COL 17: ********") > 0);
        assertTrue(ps.searchString("FIELD ROW 6 COL 17: 1") > 0);
        assertTrue(ps.searchString("FIELD ROW 7 COL 17: ?YES") > 0);
    }

    @Test
    void fieldsFollowTheHostsAttributes() {
        ECLFieldList fields = session.GetFieldList();
        assertEquals(19, fields.getFieldCount());
        ECLField title = fields.getFirstField();
        assertTrue(title.isProtected() && title.isHighIntensity());
        title.SetText("HACK");
        assertEquals("STAND-IN", title.getText().substring(0, 8));
        ECLField user = fields.findField(3, 17);
        // getStart gives the field's attribute address, 255, one cell before the data the host
        // reports at row 4 col 17.
        assertEquals(255, user.getStart());
        assertEquals(240, fields.getPreviousField(user).getStart());
        // 336 is the first password data cell; the host gave that field a nondisplay attribute.
        assertTrue(fields.findField(336).isHidden());
        assertTrue(fields.findField(5, 17).isNumeric());
        user.SetText("BOB");
        assertTrue(user.isModified());
        assertEquals(user, fields.findField("BOB", 0));
        user.Erase();
        assertFalse(user.isModified());
        assertEquals("        ", user.getText());
        user.SetModified(true);
        assertTrue(user.isModified());
        ECLField option = fields.getNextField(fields.findField("OPTION", 0));
        assertEquals('?', option.getSelectorPenType());
        option.SelectField();
        assertEquals('>', option.getSelectorPenType());
        option.DeSelectField();
        assertEquals('?', option.getSelectorPenType());
    }

    @Test
    void screenDescriptionsAndWaits() throws IOException {
        ECLScreenDesc desc = new ECLScreenDesc();
        desc.AddString("STAND-IN", 1, 2);
        desc.AddString("stand-in", 1, 2, false);
        desc.AddString("STAND", 2, true);
        desc.AddStringInRect("welcome", 8, 1, 10, 30, false);
        // Both cursor forms are one-based: (4, 17) and 3*80+17 name address 256, where the host's
        // IC left the cursor.
        desc.AddCursorPos(4, 17);
        desc.AddCursorPos(3 * 80 + 17);
        desc.AddNumFields(19);
        desc.AddNumInputFields(4);
        desc.AddOIAStatus(0);
        assertTrue(desc.Matches(session));
        desc.AddCursorPos(1, 1);
        assertFalse(desc.Matches(session));
        assertFalse(session.WaitForScreen(desc, 100));
        ps.SendKeys("[tab]");
        // Tab moved the cursor to the password field, zero-based (4, 16); PF1's answer then
        // reports the same cell one-based as row 5 col 17.
        assertTrue(session.WaitForCursor(4, 16, 1000));
        ps.SendKeys("[pf1]");
        ECLScreenDesc answer = new ECLScreenDesc();
        answer.AddString("AID PF1", 1, 2);
        assertTrue(session.WaitForScreen(answer, 10000));
        assertTrue(ps.WaitForScreen("CURSOR ROW 5 COL 17", 1000));
    }
}
