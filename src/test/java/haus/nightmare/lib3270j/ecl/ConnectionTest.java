/*
 * Checks how ECLSession turns properties into connection settings, and runs live connections
 * against the host supplied by the base class. It covers TN3270E and TN3270 logons that ask for an
 * LU, state codes and comm events through a host disconnect and a restart, and how a refused
 * connection and an unmet screen are reported. Each live test logs on with
 * StartCommunicationWithBlocking and stops the session at the end.
 */
package haus.nightmare.lib3270j.ecl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.TerminalModel;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

/** Session settings, TN3270E and TN3270, states, events and connection errors. */
class ConnectionTest extends StandInHostTestBase {


    @Test
    void propertiesPickTheSettings() {
        // The keys come in mixed spellings ("luname", "TN3270E", "Port"), and the assertions
        // expect each of them to be honoured.
        Properties p = new Properties();
        p.setProperty("hostname", "example.invalid");
        p.setProperty("use_ssl", "yes");
        p.setProperty("luname", "LU01");
        p.setProperty("codepage", "1047");
        p.setProperty("TN3270E", "no");
        p.setProperty("model", "3279-5");
        ECLSession session = new ECLSession(p);
        ECLConnection connection = session.GetConnection();
        // No port was given and SSL is on, so the expected default is 992; the port also has to be
        // written back into the session properties.
        assertEquals(992, connection.GetPort());
        assertTrue(connection.IsSSL());
        assertEquals("LU01", connection.GetLUName());
        assertEquals("1047", connection.GetCodePage());
        assertEquals(TerminalModel.IBM_3279_5, connection.GetModel());
        assertEquals("TN3270", connection.GetConnType());
        assertEquals("992", session.GetProperties().getProperty(ECLSession.SESSION_PORT));
        // An explicit port takes the place of the SSL default.
        p.setProperty("Port", "3023");
        assertEquals(3023, new ECLSession(p).GetConnection().GetPort());
    }

    @Test
    void tn3270eGrantsTheAskedLu() throws IOException {
        Properties p = new Properties();
        p.setProperty(ECLSession.SESSION_PORT, String.valueOf(host.getPort()));
        p.setProperty(ECLSession.SESSION_LU_NAME, "LUA1");
        ECLSession session = new ECLSession(p);
        List<ECLCommEvent> events = new CopyOnWriteArrayList<>();
        session.GetConnection().RegisterCommEvent(events::add);
        // Waits up to 10 seconds for the logon screen the base class describes.
        assertTrue(session.StartCommunicationWithBlocking(10000, logonScreen()));
        assertEquals("TN3270E", session.GetConnection().GetConnType());
        assertEquals("LUA1", session.GetConnection().GetLUName());
        // The test expects the screen to show the device type and LU as the host saw them, so this
        // checks the LU really reached the host.
        assertTrue(session.GetPS().searchString("TERMINAL IBM-3279-4-E  LU LUA1") >= 0);
        // The COMM_BIND event has to carry the same device type and LU name.
        ECLCommEvent bind = events.stream().filter(e -> e.getEventType() == ECLCommEvent.COMM_BIND)
                .findFirst().orElseThrow();
        assertEquals("IBM-3279-4-E", bind.getDeviceType());
        assertEquals("LUA1", bind.getDeviceName());
        session.StopCommunication();
    }

    @Test
    void tn3270SendsTheLuWithTheTerminalType() throws IOException {
        Properties p = new Properties();
        p.setProperty("port", String.valueOf(host.getPort()));
        // With TN3270E off, the LU can only travel as the "@LU" suffix of the terminal type.
        p.setProperty("tn3270e", "false");
        p.setProperty("lu_name", "LUB2");
        ECLSession session = new ECLSession(p);
        assertTrue(session.StartCommunicationWithBlocking(10000, logonScreen()));
        assertEquals("TN3270", session.GetConnection().GetConnType());
        assertTrue(session.GetPS().searchString("LU LUB2") >= 0);
        session.StopCommunication();
    }

    @Test
    void statesAndEventsFollowTheSession() throws IOException {
        ECLSession session = new ECLSession("localhost", host.getPort(), TerminalModel.IBM_3279_2);
        ECLConnection connection = session.GetConnection();
        List<String> heard = new CopyOnWriteArrayList<>();
        connection.RegisterCommEvent(new ECLCommListener() {
            public void commEvent(ECLCommEvent event) { }
            public void commConnected(ECLCommEvent event) { heard.add("connected"); }
            public void commDisconnected(ECLCommEvent event) { heard.add("disconnected"); }
        });
        List<Boolean> notified = new CopyOnWriteArrayList<>();
        // Second registration, with the flag set to true; the last value it receives after the
        // host closes has to be false.
        connection.RegisterCommEvent(notified::add, true);
        assertEquals(ECLCommEvent.COMM_DISCONNECTED, connection.GetStateCode());
        assertTrue(session.StartCommunicationWithBlocking(10000, logonScreen()));
        assertTrue(connection.IsReady() && connection.IsConnected() && !connection.IsConnecting());
        assertEquals(ECLCommEvent.COMM_CONNECTED, connection.GetStateCode());
        // PF3: the host says goodbye and closes the connection
        session.SendKeys("[pf3]");
        waitUntil(() -> heard.size() == 2);
        assertFalse(session.IsConnected());
        assertEquals(List.of("connected", "disconnected"), heard);
        assertEquals(false, notified.get(notified.size() - 1));
        // Restart reuses the same session and listeners, so the second connect and disconnect are
        // added to the same list.
        assertTrue(session.RestartCommunicationWithBlocking(10000));
        assertTrue(connection.IsReady());
        session.StopCommunicationWithBlocking(1000);
        assertEquals(List.of("connected", "disconnected", "connected", "disconnected"), heard);
        assertEquals(ECLCommEvent.COMM_DISCONNECTED, connection.GetStateCode());
    }

    @Test
    void failuresAreReportedInTime() throws IOException {
        int closedPort;
        // Opening and closing a socket on port 0 yields a free port on which nothing is listening
        // any more.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        ECLSession refused = new ECLSession("localhost", closedPort, TerminalModel.IBM_3279_2);
        List<ECLCommEvent> errors = new CopyOnWriteArrayList<>();
        refused.GetConnection().RegisterCommEvent(new ECLCommListener() {
            public void commEvent(ECLCommEvent event) { }
            public void commError(ECLCommEvent event) { errors.add(event); }
        });
        assertThrows(IOException.class, refused::StartCommunication);
        // The refusal must both throw and reach commError exactly once.
        assertEquals(1, errors.size());

        ECLSession session = new ECLSession("localhost", host.getPort(), TerminalModel.IBM_3279_2);
        ECLScreenDesc never = new ECLScreenDesc();
        never.AddString("NO SUCH SCREEN");
        long start = System.currentTimeMillis();
        // The screen never appears: the call has to return false when the 1500 ms timeout ends,
        // and 3000 ms leaves room for scheduling delays.
        assertFalse(session.StartCommunicationWithBlocking(1500, never));
        assertTrue(System.currentTimeMillis() - start < 3000);
        session.StopCommunication();
    }
}
