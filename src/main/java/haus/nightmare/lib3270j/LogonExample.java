package haus.nightmare.lib3270j;

import haus.nightmare.lib3270j.ecl.ECLField;
import haus.nightmare.lib3270j.ecl.ECLFieldList;
import haus.nightmare.lib3270j.ecl.ECLPS;
import haus.nightmare.lib3270j.ecl.ECLScreenDesc;
import haus.nightmare.lib3270j.ecl.ECLSession;

import java.io.IOException;

/**
 * Logs on to a 3270 host through an {@link ECLSession}: waits for the logon screen, types the
 * user ID and the password into their fields, presses Enter and prints the host's answer.
 *
 * <pre>
 * java -cp target/classes haus.nightmare.lib3270j.LogonExample HOST PORT USERID PASSWORD [--tls]
 * </pre>
 */
public final class LogonExample {

    private LogonExample() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("Usage: LogonExample HOST PORT USERID PASSWORD [--tls]");
            System.exit(2);
        }
        boolean tls = args.length > 4 && args[4].equals("--tls");
        ECLSession session = new ECLSession(args[0], Integer.parseInt(args[1]), TerminalModel.IBM_3279_2, tls);
        ECLScreenDesc logonScreen = new ECLScreenDesc();
        logonScreen.AddString("USERID");
        logonScreen.AddOIAStatus(0);
        if (!session.StartCommunicationWithBlocking(10000, logonScreen)) {
            System.err.println("No logon screen from " + args[0] + ":" + args[1]);
            session.StopCommunication();
            System.exit(1);
        }
        inputFieldAfter(session, "USERID").SetText(args[2]);
        inputFieldAfter(session, "PASSWORD").SetText(args[3]);
        session.SendKeys("[enter]");
        session.GetOIA().WaitForInput(10000);

        ECLPS ps = session.GetPS();
        for (int row = 0; row < ps.getRows(); row++) {
            System.out.println(ps.getString(row, 0, ps.getCols()).stripTrailing());
        }
        System.out.println("Status: " + session.GetOIA().getStatusString());
        session.StopCommunication();
    }

    /** The first unprotected field after the field that holds a label. */
    private static ECLField inputFieldAfter(ECLSession session, String label) {
        ECLFieldList fields = session.GetFieldList();
        ECLField field = fields.findField(session.GetPS().searchString(label));
        do {
            field = fields.getNextField(field);
        } while (field != null && field.isProtected());
        return field;
    }
}
