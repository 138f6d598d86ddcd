/*
 * Builds one ScreenBuffer and, in the constructor, wires it to the Telnet state machine, the 3270
 * data stream processor, the keyboard and the ECL presentation space. Host records flow from
 * TelnetFSM through DataStreamProcessor into the screen, whose listener forwards changes to ECLPS;
 * AIDs and replies go back out through TelnetFSM. open() makes the socket, hands its output stream
 * to the FSM and starts a daemon reader thread that feeds received bytes to the FSM until the
 * stream ends. The socket field marks the current connection, and the reader closes only while it
 * still owns it. The timed connect methods poll the FSM state every 20 ms.
 */
package haus.nightmare.lib3270j;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.ecl.ECLFieldList;
import haus.nightmare.lib3270j.ecl.ECLOIA;
import haus.nightmare.lib3270j.ecl.ECLPS;
import haus.nightmare.lib3270j.ecl.ECLPSEvent;
import haus.nightmare.lib3270j.ecl.ECLScreenDesc;
import haus.nightmare.lib3270j.ecl.ECLXfer;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.listener.ConnectionListener;
import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.protocol.DataStreamProcessor;
import haus.nightmare.lib3270j.screen.ScreenBuffer;
import haus.nightmare.lib3270j.telnet.TelnetFSM;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A TN3270/TN3270E client for one host: it opens the connection (TLS when configured), reads what
 * the host sends on a thread of its own, and joins the screen, keyboard, negotiation and ECL parts.
 */
public class Telnet3270Client {

    /** How long opening the socket and the TLS handshake may take when no time is given. */
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;

    private final ConnectionConfig config;
    private final EbcdicTranslator translator;
    private final ScreenBuffer screen;
    private final TelnetFSM fsm;
    private final DataStreamProcessor dataStream;
    private final InputProcessor input;
    private final ECLPS ps;
    private final ECLOIA oia;
    private final ECLXfer xfer = new ECLXfer();
    /**
     * Copy-on-write, so the reader thread can iterate while other threads add listeners.
     */
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Socket socket;
    private volatile Thread reader;

    public Telnet3270Client(ConnectionConfig config) {
        this.config = config;
        translator = new EbcdicTranslator(config.getCodePage());
        screen = new ScreenBuffer(config.getModel());
        // The handler uses dataStream, input and ps, which are assigned further down, so the FSM
        // must not call it before the constructor finishes.
        fsm = new TelnetFSM(config, new TelnetFSM.Handler() {
            @Override
            public void onRecord(byte[] record) {
                // A negative result means the record carried no WCC to act on. A WCC with
                // WCC_KEYBOARD_RESTORE set undoes the lock that sending an AID put on the
                // keyboard.
                int wcc = dataStream.process(record);
                if (wcc >= 0 && (wcc & DS3270Constants.WCC_ALARM) != 0) {
                    ps.notifyAlarm();
                }
                if (wcc >= 0 && (wcc & DS3270Constants.WCC_KEYBOARD_RESTORE) != 0) {
                    input.setKeyboardLocked(false);
                }
            }

            @Override
            public void onNvtData(byte[] data) {
                // ISO-8859-1 maps each byte to exactly one char from 0 to 255, the same encoding
                // sendNvt uses outbound.
                screen.putNvtText(new String(data, StandardCharsets.ISO_8859_1));
                screen.updateDisplaySnapshot();
            }

            @Override
            public void onConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {
                for (ConnectionListener l : listeners) {
                    l.onConnectionStateChanged(oldState, newState);
                }
                // A failed connect goes from CONNECTING, where isConnected() is false, straight to
                // NOT_CONNECTED, so it raises no PS_CLOSE.
                if (newState == ConnectionState.NOT_CONNECTED && oldState.isConnected()) {
                    ps.notifyPSEvent(new ECLPSEvent(ps, ECLPSEvent.PS_CLOSE));
                }
            }

            @Override
            public void onConnectionError(String message) {
                fireError(message);
            }

            @Override
            public void onTN3270ENegotiated(String deviceType, String deviceName) {
                for (ConnectionListener l : listeners) {
                    l.onTN3270ENegotiated(deviceType, deviceName);
                }
            }
        });
        // Lets the data stream processor answer host read commands itself, through the FSM built
        // just above.
        dataStream = new DataStreamProcessor(screen, config.getModel(), record -> {
            try {
                fsm.send3270(record);
            } catch (IOException e) {
                // A broken connection is reported by the reader thread.
            }
        });
        // Construction order matters: input needs dataStream and fsm, and ps and oia need input.
        input = new InputProcessor(screen, translator, dataStream, fsm);
        ps = new ECLPS(screen, input, translator);
        oia = new ECLOIA(screen, input, fsm);
        screen.setListener(new ScreenBuffer.Listener() {
            @Override
            public void screenChanged(int startRow, int startCol, int endRow, int endCol, boolean fullScreen) {
                ps.notifyPSUpdate(startRow, startCol, endRow, endCol, fullScreen);
            }

            @Override
            public void cursorMoved(int oldAddress, int newAddress) {
                ps.notifyCursorMoved(oldAddress, newAddress);
            }

            @Override
            public void screenResized(int rows, int cols) {
                ps.notifyScreenResized(rows, cols);
            }
        });
    }

    public ConnectionConfig getConfig() {
        return config;
    }

    public String getCodePage() {
        return config.getCodePage();
    }

    public ECLPS getPS() {
        return ps;
    }

    public ECLOIA getOIA() {
        return oia;
    }

    public ECLXfer getXfer() {
        return xfer;
    }

    public ECLFieldList getFieldList() {
        return ps.getFieldList();
    }

    public TelnetFSM getTelnetFSM() {
        return fsm;
    }

    public ConnectionState getConnectionState() {
        return fsm.getConnectionState();
    }

    public boolean isConnected() {
        return fsm.getConnectionState().isConnected();
    }

    public void addConnectionListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    private void fireError(String message) {
        for (ConnectionListener l : listeners) {
            l.onConnectionError(message);
        }
    }

    /**
     * Opens the connection (TLS when configured) and starts reading from the host; negotiation goes
     * on in the background.
     *
     * @throws IOException when the host can't be reached or the TLS handshake fails
     */
    public void connect() throws IOException {
        open(CONNECT_TIMEOUT_MILLIS);
    }

    /** Opens the connection; the socket connect and the TLS handshake may take the given time. */
    private synchronized void open(int timeoutMillis) throws IOException {
        // open() is synchronized, so a second caller waits and then returns here once the first
        // has connected.
        if (isConnected()) {
            return;
        }
        fsm.setState(ConnectionState.CONNECTING);
        Socket s = null;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress(config.getHost(), config.getPort()), timeoutMillis);
            if (config.isUseTls()) {
                // Layers TLS over the already connected socket; autoClose true means closing the
                // TLS socket also closes the plain one.
                SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(s, config.getHost(), config.getPort(), true);
                SSLParameters parameters = tls.getSSLParameters();
                // With HTTPS endpoint identification, the handshake fails unless the certificate
                // matches the configured host name.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(parameters);
                // The timeout bounds only the handshake. It is reset to 0 afterwards so the reader
                // can block for as long as the host stays silent.
                tls.setSoTimeout(timeoutMillis);
                tls.startHandshake();
                tls.setSoTimeout(0);
                s = tls;
            }
        } catch (IOException e) {
            if (s != null) {
                s.close();
            }
            fsm.setState(ConnectionState.NOT_CONNECTED);
            fireError("Cannot connect to " + config.getHost() + ":" + config.getPort() + ": " + e.getMessage());
            throw e;
        }
        // Set before the reader starts, so read()'s socket == s checks see this connection.
        socket = s;
        // Each connection starts on the default-size screen with the keyboard unlocked, before
        // negotiation begins.
        screen.setSize(false);
        screen.updateDisplaySnapshot();
        input.setKeyboardLocked(false);
        fsm.start(s.getOutputStream());
        // An effectively final copy for the lambda; the reader keeps this socket even if the field
        // changes later.
        Socket connected = s;
        reader = new Thread(() -> read(connected), "tn3270-reader-" + config.getHost());
        reader.setDaemon(true);
        reader.start();
    }

    private void read(Socket s) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = s.getInputStream();
            int n;
            // read returns -1 when the host closes the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                fsm.receive(buffer, n);
            }
        } catch (IOException e) {
            // When disconnect() has already cleared the socket, the exception comes from that
            // close and is not reported.
            if (socket == s) {
                fireError(e.getMessage());
            }
        }
        synchronized (this) {
            // The host closed the connection, or disconnect() did.
            if (socket == s) {
                close();
            }
        }
    }

    /**
     * Connects and waits until a 3270 or NVT session is up.
     *
     * @return true when the session was up within the time
     */
    public boolean connect(long timeoutMillis) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // Clamped to 1..Integer.MAX_VALUE because Socket.connect treats 0 as no limit; for
        // example, 0 becomes 1 ms and 5,000,000,000 becomes Integer.MAX_VALUE.
        open((int) Math.max(1, Math.min(timeoutMillis, Integer.MAX_VALUE)));
        while (!getConnectionState().is3270() && !getConnectionState().isNvt()) {
            // A dropped connection (state back to NOT_CONNECTED) ends the wait early rather than
            // running out the time.
            if (System.currentTimeMillis() >= deadline || !isConnected()) {
                return false;
            }
            pause();
        }
        return true;
    }

    /**
     * Connects and waits until a 3270 or NVT session is up and the screen matches a description.
     *
     * @return true when both happened within the time
     */
    public boolean connect(long timeoutMillis, ECLScreenDesc desc) throws IOException {
        // The deadline is taken before the inner connect so both waits share one budget: with
        // 10000 ms and a session up after 3000 ms, about 7000 ms remain for the screen to match.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        if (!connect(timeoutMillis)) {
            return false;
        }
        // A null description returns true as soon as the session is up.
        while (desc != null && !desc.Matches(this)) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            pause();
        }
        return true;
    }

    private static void pause() throws IOException {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so callers further up still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while connecting", e);
        }
    }

    /** Closes the connection; the reader thread ends by itself. */
    public synchronized void disconnect() {
        close();
    }

    /** Closes the connection and waits up to the given time for the reader thread to end. */
    public void disconnect(long timeoutMillis) {
        // The thread is captured before disconnect() so it can still be joined after it ends. A
        // listener running on the reader thread is not joined, because joining itself would only
        // wait out the time.
        Thread r = reader;
        disconnect();
        if (r != null && r != Thread.currentThread()) {
            try {
                r.join(timeoutMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Called under the client's lock from disconnect() and read(). Clearing socket first makes the
     * reader treat the coming IOException as expected.
     */
    private void close() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // Closing anyway
            }
        }
        // Moving to NOT_CONNECTED after a session notifies listeners and makes the FSM handler
        // post PS_CLOSE.
        fsm.setState(ConnectionState.NOT_CONNECTED);
    }

    /**
     * Typed text and bracketed key tags such as [enter] are handled by InputProcessor.
     */
    public void sendKeys(String keys) {
        input.sendKeys(keys);
    }
}
