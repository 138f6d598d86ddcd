package haus.nightmare.lib3270j.ecl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.lib3270j.TerminalModel;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import stubs.StandInHost;

/** Starts the stand-in host in-process for a test class, and logs sessions on to it. */
abstract class StandInHostTestBase {

    static StandInHost host;

    @BeforeAll
    static void startHost() throws IOException {
        host = StandInHost.start("0");
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /** A session connected to the host and showing its logon screen. */
    static ECLSession logOn(TerminalModel model) throws IOException {
        ECLSession session = new ECLSession("localhost", host.getPort(), model);
        assertTrue(session.StartCommunicationWithBlocking(10000, logonScreen()));
        return session;
    }

    static ECLScreenDesc logonScreen() {
        ECLScreenDesc desc = new ECLScreenDesc();
        desc.AddString("USERID");
        return desc;
    }

    /** Waits up to ten seconds for a condition that another thread makes true. */
    static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.onSpinWait();
        }
    }
}
