/*
 * Runs sessions over TLS against two hosts, one serving TLS with a freshly made self-signed key
 * and one plain. The same PKCS12 file is the host's key store and, through the javax.net.ssl
 * system properties, the client's trust store. That lets the client accept the self-signed
 * certificate without further trust setup.
 */
package haus.nightmare.lib3270j.ecl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.TerminalModel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.StandInHost;

/** TLS sessions through the JDK's TLS, trusting a private certificate through the trust store. */
class TlsTest {

    private static StandInHost tlsHost;
    private static StandInHost plainHost;

    @BeforeAll
    static void startHosts() throws Exception {
        Path keystore = Files.createTempDirectory("lib3270j").resolve("host.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The JDK's default TLS context reads these properties when it is first created, so they
        // are set before any session connects.
        System.setProperty("javax.net.ssl.trustStore", keystore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        tlsHost = StandInHost.start("0", "--tls", keystore.toString(), "changeit");
        plainHost = StandInHost.start("0");
    }

    @AfterAll
    static void stopHosts() {
        tlsHost.close();
        plainHost.close();
    }

    @Test
    void logsOnOverTls() throws IOException {
        ECLSession session = new ECLSession("localhost", tlsHost.getPort(), TerminalModel.IBM_3279_2, true);
        ECLScreenDesc logon = new ECLScreenDesc();
        logon.AddString("USERID");
        assertTrue(session.StartCommunicationWithBlocking(10000, logon));
        assertTrue(session.GetConnection().IsSSL());
        session.SendKeys("ALICE[enter]");
        assertTrue(session.GetPS().WaitForScreen("FIELD ROW 4 COL 17: ALICE", 10000));
        session.StopCommunication();
    }

    @Test
    void tlsToAPlainPortFailsInTime() {
        // The plain host begins telnet negotiation instead of a TLS handshake, so connecting
        // fails. The test requires the IOException well inside twice the 2000 ms timeout and
        // exactly one commError event.
        ECLSession session = new ECLSession("localhost", plainHost.getPort(), TerminalModel.IBM_3279_2, true);
        List<ECLCommEvent> errors = new CopyOnWriteArrayList<>();
        session.GetConnection().RegisterCommEvent(new ECLCommListener() {
            public void commEvent(ECLCommEvent event) { }
            public void commError(ECLCommEvent event) { errors.add(event); }
        });
        long start = System.currentTimeMillis();
        assertThrows(IOException.class, () -> session.StartCommunicationWithBlocking(2000));
        assertTrue(System.currentTimeMillis() - start < 4000);
        assertEquals(1, errors.size());
    }
}
