/*
 * Stand-in host: a small TN3270/TN3270E server that plays the mainframe for the example,
 * the tests and anyone trying lib3270j; not a real host.
 *
 * It negotiates TN3270E (RFC 2355) or falls back to TN3270 (RFC 1576: TERMINAL-TYPE, EOR,
 * BINARY), asks extended terminals for their size with a Read Partition Query, shows a
 * logon screen and answers the keys the user presses. With --nvt it is a line-mode telnet
 * host instead.
 *
 *     java stubs/StandInHost.java PORT [--tls KEYSTORE PASSWORD] [--nvt]
 */
package stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in host: a small TN3270/TN3270E server that plays the mainframe for the example,
 * the tests and anyone trying lib3270j; not a real host.
 */
public final class StandInHost implements AutoCloseable {

    private static final Charset EBCDIC = Charset.forName("IBM037");
    private static final String USAGE = "usage: java stubs/StandInHost.java PORT [--tls KEYSTORE PASSWORD] [--nvt]";

    // Telnet commands and options (RFC 854, 856, 885, 1091, 2355)
    private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240, EOR = 239;
    private static final int OPT_BINARY = 0, OPT_TTYPE = 24, OPT_EOR = 25, OPT_TN3270E = 40;
    private static final int TTYPE_IS = 0, TTYPE_SEND = 1;
    // TN3270E subnegotiation words, function and data type (RFC 2355)
    private static final int E_ASSOCIATE = 0, E_CONNECT = 1, E_DEVICE_TYPE = 2, E_FUNCTIONS = 3, E_IS = 4,
            E_REQUEST = 7, E_SEND = 8;
    private static final int FN_RESPONSES = 2, DT_3270_DATA = 0;

    // 3270 commands (local codes), orders, WCCs, field attributes (already through the code table), AIDs
    private static final int CMD_W = 0xF1, CMD_EW = 0xF5, CMD_EWA = 0x7E, CMD_EAU = 0x6F, CMD_RB = 0xF2,
            CMD_RM = 0xF6, CMD_RMA = 0x6E, CMD_WSF = 0xF3;
    private static final int SF = 0x1D, SFE = 0x29, SBA = 0x11, SA = 0x28, IC = 0x13, RA = 0x3C, GE = 0x08;
    private static final int WCC_RESTORE = 0xC2, WCC_RESET = 0xC3, WCC_ALARM = 0x04;
    private static final int FA_PROT = 0x60, FA_PROT_INT = 0xE8, FA_UNPROT = 0x40, FA_NUMERIC = 0x50,
            FA_PEN = 0xC4, FA_NONDISPLAY = 0x4C;
    private static final int AID_ENTER = 0x7D, AID_CLEAR = 0x6D, AID_PF3 = 0xF3, AID_PF4 = 0xF4,
            AID_PF5 = 0xF5, AID_PF6 = 0xF6, AID_PF7 = 0xF7, AID_SF = 0x88;

    /** The 6-bit code table: a 12-bit address puts each of its 6-bit halves through it. */
    private static final int[] CODES = {
        0x40, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
        0x50, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F,
        0x60, 0x61, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F,
        0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F,
    };

    private static final int QUERY_TIMEOUT_MS = 10_000;
    private static final int LOGON = 1, ANSWER = 2, OTHER = 3;
    private static final int EV_COMMAND = 0, EV_SUB = 1, EV_RECORD = 2, EV_DATA = 3;

    private final ServerSocket server;
    private final boolean nvt;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final AtomicInteger luCounter = new AtomicInteger();
    private final Thread acceptor = new Thread(this::acceptLoop, "stand-in-host");

    private StandInHost(ServerSocket server, boolean nvt) {
        this.server = server;
        this.nvt = nvt;
        acceptor.setDaemon(true);
    }

    /**
     * Command-line entry: starts the host, prints {@code Stand-in host listening on port N}
     * and serves until killed.
     *
     * @param args {@code PORT [--tls KEYSTORE PASSWORD] [--nvt]}
     * @throws Exception if the port or the keystore cannot be used
     */
    public static void main(String[] args) throws Exception {
        StandInHost host;
        try {
            host = start(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(2);
            return;
        }
        System.out.println("Stand-in host listening on port " + host.getPort());
        host.acceptor.join();
    }

    /**
     * Starts a host in this process. Returns once it listens; it serves on a daemon thread,
     * with one daemon thread per connection.
     *
     * @param args the same arguments as {@link #main}; PORT 0 picks a free port
     * @return the running host
     * @throws IOException if the port cannot be bound or the keystore cannot be used
     * @throws IllegalArgumentException if the arguments are wrong
     */
    public static StandInHost start(String... args) throws IOException {
        int port = -1;
        String keystore = null, password = null;
        boolean nvt = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--nvt")) {
                nvt = true;
            } else if (args[i].equals("--tls") && i + 2 < args.length) {
                keystore = args[++i];
                password = args[++i];
            } else if (port < 0 && args[i].matches("\\d{1,5}") && Integer.parseInt(args[i]) < 65536) {
                port = Integer.parseInt(args[i]);
            } else {
                throw new IllegalArgumentException(USAGE);
            }
        }
        if (port < 0) {
            throw new IllegalArgumentException(USAGE);
        }
        ServerSocket ss = keystore == null ? new ServerSocket()
                : tlsContext(keystore, password).getServerSocketFactory().createServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(port));
        StandInHost host = new StandInHost(ss, nvt);
        host.acceptor.start();
        return host;
    }

    /**
     * The port this host listens on.
     *
     * @return the local port (the one picked when started with port 0)
     */
    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops listening and closes every open connection. */
    @Override
    public void close() {
        closeQuietly(server);
        open.forEach(StandInHost::closeQuietly);
    }

    private static SSLContext tlsContext(String keystore, String password) throws IOException {
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, password.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot use keystore " + keystore + ": " + e.getMessage(), e);
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                open.add(s);
                if (server.isClosed()) {
                    closeQuietly(s);    // close() ran while this one was being accepted
                }
                Thread t = new Thread(() -> serve(s), "stand-in-session-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed, or one failed accept: go on while the server socket is open
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            s.setTcpNoDelay(true);
            Session session = new Session(s);
            if (nvt) {
                session.serveNvt();
            } else {
                session.serve3270();
            }
        } catch (IOException e) {
            // the client went away or broke the protocol: this connection ends
        } finally {
            open.remove(s);
        }
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // nothing left to do
        }
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Arrays.stream(parts).forEach(b::writeBytes);
        return b.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static String ascii(byte[] b, int from, int to) {
        return new String(b, from, Math.max(0, to - from), StandardCharsets.US_ASCII);
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    /** Decodes a buffer address: top two bits 00 in the first byte mean 14-bit, else 12-bit. */
    private static int decodeAddress(int b1, int b2) {
        return (b1 & 0xC0) == 0 ? (b1 & 0x3F) << 8 | b2 : (b1 & 0x3F) << 6 | (b2 & 0x3F);
    }

    private static String aidName(int aid) {
        switch (aid) {
            case AID_ENTER: return "ENTER";
            case AID_CLEAR: return "CLEAR";
            case 0x6C: return "PA1";
            case 0x6E: return "PA2";
            case 0x6B: return "PA3";
            case 0xF0: return "SYSREQ";
            default: break;
        }
        if (aid >= 0xF1 && aid <= 0xF9) {
            return "PF" + (aid - 0xF0);     // PF1-PF9
        } else if (aid >= 0x7A && aid <= 0x7C) {
            return "PF" + (aid - 0x70);     // PF10-PF12
        } else if (aid >= 0xC1 && aid <= 0xC9) {
            return "PF" + (aid - 0xB4);     // PF13-PF21
        } else if (aid >= 0x4A && aid <= 0x4C) {
            return "PF" + (aid - 0x34);     // PF22-PF24
        }
        return String.format("X'%02X'", aid);
    }

    private static String fit(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }

    /** One thing read from the client: a negotiation command, a subnegotiation, a record or an NVT byte. */
    private record Event(int kind, int verb, int value, byte[] data) {
    }

    /** One field of an inbound record: the address of its first data cell and its text. */
    private record Field(int address, String text) {
    }

    /** One client connection. */
    private final class Session {
        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private final Set<Integer> sent = new HashSet<>(), agreed = new HashSet<>();
        private boolean tn3270e, useAlternate;
        private int seq, screen;
        private String type, lu;
        private int altRows = 24, altCols = 80, rows = 24, cols = 80;
        private int userAddress = -1, passwordAddress = -1;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new BufferedInputStream(socket.getInputStream());
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        // ---- telnet input and output ----

        private int read() throws IOException {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            return b;
        }

        /**
         * Reads the next telnet event. Data bytes gather into a record until IAC EOR
         * (in NVT mode they come one at a time); IAC IAC is one data byte 0xFF.
         */
        private Event next() throws IOException {
            while (true) {
                int b = read();
                if (b == IAC) {
                    b = read();
                    if (b == DO || b == DONT || b == WILL || b == WONT) {
                        return new Event(EV_COMMAND, b, read(), null);
                    } else if (b == SB) {
                        return new Event(EV_SUB, 0, 0, readSub());
                    } else if (b == EOR) {
                        byte[] record = pending.toByteArray();
                        pending.reset();
                        return new Event(EV_RECORD, 0, 0, record);
                    } else if (b != IAC) {
                        continue;   // NOP, GA, AYT and the like: nothing to do
                    }
                }
                if (nvt) {
                    return new Event(EV_DATA, 0, b, null);
                }
                pending.write(b);
            }
        }

        /** Reads a subnegotiation up to IAC SE; the first byte returned is the option. */
        private byte[] readSub() throws IOException {
            ByteArrayOutputStream sub = new ByteArrayOutputStream();
            for (int b = read(); ; b = read()) {
                if (b == IAC && (b = read()) == SE) {
                    return sub.toByteArray();
                }
                sub.write(b);
            }
        }

        private void sendRaw(int... values) throws IOException {
            out.write(bytes(values));
            out.flush();
        }

        /** Sends a negotiation command once; telnet never answers a state already in force (RFC 854). */
        private void ask(int verb, int option) throws IOException {
            if (sent.add(verb << 8 | option)) {
                sendRaw(IAC, verb, option);
            }
        }

        /** Says no to an option this host does not know: DONT to a WILL, WONT to a DO. */
        private void refuse(Event e) throws IOException {
            if (e.verb() == WILL || e.verb() == DO) {
                ask(e.verb() == WILL ? DONT : WONT, e.value());
            }
        }

        /** Writes data with every IAC doubled, as telnet requires inside data and subnegotiations. */
        private void writeEscaped(byte[] data) throws IOException {
            for (byte b : data) {
                out.write(b);
                if ((b & 0xFF) == IAC) {
                    out.write(IAC);
                }
            }
        }

        private void sendSub(byte[] payload) throws IOException {
            out.write(bytes(IAC, SB));
            writeEscaped(payload);
            sendRaw(IAC, SE);
        }

        /** Sends one 3270 record: the TN3270E header if negotiated, the data, IAC EOR. */
        private void send3270(byte[] data) throws IOException {
            if (tn3270e) {
                // data-type 3270-DATA, request-flag 0, response-flag 0 (no response wanted), sequence number
                writeEscaped(bytes(DT_3270_DATA, 0, 0, seq >> 8, seq & 0xFF));
                seq = (seq + 1) & 0xFFFF;
            }
            writeEscaped(data);
            sendRaw(IAC, EOR);
        }

        /** Waits for the next 3270 record; refuses unknown options; strips the TN3270E header. */
        private byte[] readRecord() throws IOException {
            while (true) {
                Event e = next();
                int o = e.value();
                if (e.kind() == EV_COMMAND && o != OPT_BINARY && o != OPT_EOR && o != OPT_TTYPE && o != OPT_TN3270E) {
                    refuse(e);
                } else if (e.kind() == EV_RECORD && !tn3270e) {
                    return e.data();
                } else if (e.kind() == EV_RECORD && e.data().length >= 5 && e.data()[0] == DT_3270_DATA) {
                    // TN3270E header of 5 bytes; only 3270-DATA carries a screen, RESPONSE and others are ignored
                    return Arrays.copyOfRange(e.data(), 5, e.data().length);
                }
            }
        }

        // ---- NVT mode ----

        private void sendText(String s) throws IOException {
            writeEscaped(s.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        /** Line-mode host: answers each line; asks for nothing and refuses every option. */
        void serveNvt() throws IOException {
            System.out.println("connection from " + socket.getRemoteSocketAddress() + ": NVT");
            sendText("STAND-IN NVT HOST\r\nREADY> ");
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            boolean afterCr = false;
            while (true) {
                Event e = next();
                if (e.kind() == EV_COMMAND) {
                    refuse(e);
                }
                if (e.kind() != EV_DATA) {
                    continue;   // subnegotiations are ignored
                }
                int b = e.value();
                // a line ends with CR LF, CR NUL or a bare LF
                if (b == '\r' || (b == '\n' && !afterCr)) {
                    String text = line.toString(StandardCharsets.ISO_8859_1);
                    line.reset();
                    if (text.trim().equalsIgnoreCase("BYE")) {
                        sendText("GOODBYE\r\n");
                        return;
                    }
                    sendText("YOU SAID: " + text + "\r\nREADY> ");
                } else if (b != '\n' && b != 0) {
                    line.write(b);
                }
                afterCr = b == '\r';
            }
        }

        // ---- TN3270E / TN3270 negotiation ----

        void serve3270() throws IOException {
            negotiate();
            querySize();
            System.out.println("connection from " + socket.getRemoteSocketAddress() + ": "
                    + (tn3270e ? "TN3270E " : "TN3270 ") + type + " LU " + lu + " " + altRows + "x" + altCols);
            sendLogon("");
            while (true) {
                byte[] r = readRecord();
                if (r.length == 0 || (r[0] & 0xFF) == AID_SF) {
                    continue;   // structured-field replies only matter when this host asked for them
                }
                if (!answer(r)) {
                    return;
                }
            }
        }

        private String newLu() {
            return String.format("STUB%04d", luCounter.incrementAndGet());
        }

        private void negotiate() throws IOException {
            ask(DO, OPT_TN3270E);
            boolean haveType = false;
            while (!haveType || agreed.size() < 4) {    // TN3270: WILL and DO of both EOR and BINARY
                Event e = next();
                int o = e.value(), verb = e.verb();
                if (e.kind() == EV_COMMAND) {
                    if (o == OPT_TN3270E && verb == WILL) {
                        sendSub(bytes(OPT_TN3270E, E_SEND, E_DEVICE_TYPE));
                    } else if (o == OPT_TN3270E && verb == WONT) {
                        ask(DO, OPT_TTYPE);     // RFC 1576 fallback
                    } else if (o == OPT_TTYPE && verb == WILL) {
                        sendSub(bytes(OPT_TTYPE, TTYPE_SEND));
                    } else if (o == OPT_EOR || o == OPT_BINARY) {
                        // agree to the client's offers, asking in turn only what was not asked yet
                        if (verb == WILL || verb == DO) {
                            agreed.add(verb << 8 | o);
                            ask(verb == WILL ? DO : WILL, o);
                        } else {
                            throw new IOException("client refuses option " + o);
                        }
                    } else if (o == OPT_TTYPE && verb == WONT) {
                        throw new IOException("client will not tell its terminal type");
                    } else {
                        refuse(e);
                    }
                } else if (e.kind() == EV_SUB && e.data().length >= 3) {
                    byte[] d = e.data();
                    if (d[0] == OPT_TTYPE && d[1] == TTYPE_IS) {
                        setTerminalType(ascii(d, 2, d.length));
                        haveType = true;
                        ask(DO, OPT_EOR);
                        ask(WILL, OPT_EOR);
                        ask(DO, OPT_BINARY);
                        ask(WILL, OPT_BINARY);
                    } else if (d[0] == OPT_TN3270E && tn3270eSub(d)) {
                        tn3270e = true;
                        return;
                    }
                }
            }
        }

        /** A TN3270 terminal type may carry {@code @LUNAME}; without it the host makes an LU name up. */
        private void setTerminalType(String t) {
            int at = t.indexOf('@');
            type = at < 0 ? t : t.substring(0, at);
            lu = at < 0 || at == t.length() - 1 ? newLu() : t.substring(at + 1);
        }

        /** Handles one TN3270E subnegotiation; returns true once the functions are agreed. */
        private boolean tn3270eSub(byte[] d) throws IOException {
            if (d[1] == E_DEVICE_TYPE && d[2] == E_REQUEST) {
                // REQUEST <device-type> [CONNECT <resource> | ASSOCIATE <device-name>]
                int i = 3;
                while (i < d.length && d[i] != E_CONNECT && d[i] != E_ASSOCIATE) {
                    i++;
                }
                type = ascii(d, 3, i);
                lu = i + 1 < d.length && d[i] == E_CONNECT ? ascii(d, i + 1, d.length) : newLu();
                sendSub(concat(bytes(OPT_TN3270E, E_DEVICE_TYPE, E_IS), ascii(type), bytes(E_CONNECT), ascii(lu)));
            } else if (d[1] == E_FUNCTIONS && d[2] == E_IS) {
                return true;    // the client took the list this host proposed
            } else if (d[1] == E_FUNCTIONS && d[2] == E_REQUEST) {
                // only RESPONSES is supported: agree to a subset of it, else propose the intersection
                byte[] asked = Arrays.copyOfRange(d, 3, d.length);
                ByteArrayOutputStream both = new ByteArrayOutputStream();
                for (byte f : asked) {
                    if (f == FN_RESPONSES) {
                        both.write(f);
                    }
                }
                boolean subset = both.size() == asked.length;
                sendSub(concat(bytes(OPT_TN3270E, E_FUNCTIONS, subset ? E_IS : E_REQUEST), both.toByteArray()));
                return subset;
            }
            return false;
        }

        /** For extended terminals: Read Partition Query, then the size from the Usable Area reply. */
        private void querySize() throws IOException {
            String t = type.toUpperCase(Locale.ROOT);
            if (!t.endsWith("-E") && !t.equals("IBM-DYNAMIC")) {
                return;     // a basic terminal gets no query: Erase/Write and 24x80
            }
            // WSF; structured field of length 5: Read Partition (0x01), partition 0xFF, type Query (0x02)
            send3270(bytes(CMD_WSF, 0x00, 0x05, 0x01, 0xFF, 0x02));
            socket.setSoTimeout(QUERY_TIMEOUT_MS);
            try {
                byte[] r;
                do {
                    r = readRecord();
                } while (r.length == 0 || (r[0] & 0xFF) != AID_SF);
                // after the AID: structured fields of 2-byte length, 0x81 (query reply), QCODE, data
                for (int i = 1, len; i + 4 <= r.length && (len = u16(r, i)) >= 4; i += len) {
                    // Usable Area (QCODE 0x81): flags, flags, width (2 bytes), height (2 bytes), ...
                    if ((r[i + 2] & 0xFF) == 0x81 && (r[i + 3] & 0xFF) == 0x81 && len >= 10 && i + 10 <= r.length) {
                        int width = u16(r, i + 6), height = u16(r, i + 8);
                        useAlternate = width >= 80 && height >= 24 && (width > 80 || height > 24);
                        altCols = useAlternate ? width : 80;
                        altRows = useAlternate ? height : 24;
                    }
                }
            } catch (SocketTimeoutException e) {
                // no query reply: keep Erase/Write and 24x80
            } finally {
                socket.setSoTimeout(0);
            }
        }

        // ---- screens ----

        /** Builds one outbound 3270 record; addresses use the screen size now in use. */
        private final class Out {
            private final ByteArrayOutputStream b = new ByteArrayOutputStream();

            Out(int... start) {
                put(start);
            }

            Out put(int... values) {
                for (int v : values) {
                    b.write(v);
                }
                return this;
            }

            Out sba(int row, int col) {
                return put(SBA).address((row - 1) * cols + col - 1);
            }

            Out sf(int attribute) {
                return put(SF, attribute);
            }

            /** Start Field Extended: pairs of attribute type and value (type 0xC0 = the field attribute). */
            Out sfe(int... pairs) {
                return put(SFE, pairs.length / 2).put(pairs);
            }

            /** Repeat to Address: fills from the current address up to, not including, row/col. */
            Out ra(int row, int col, char c) {
                return put(RA).address((row - 1) * cols + col - 1).text(String.valueOf(c));
            }

            Out text(String s) {
                b.writeBytes(s.getBytes(EBCDIC));
                return this;
            }

            private Out address(int a) {
                if (rows * cols <= 4096) {
                    return put(CODES[(a >> 6) & 0x3F], CODES[a & 0x3F]);   // 12-bit: two 6-bit halves, coded
                }
                return put((a >> 8) & 0x3F, a & 0xFF);                      // 14-bit: top two bits 00
            }

            byte[] bytes() {
                return b.toByteArray();
            }
        }

        /** Erase/Write sets the default 24x80; Erase/Write Alternate the size from the query reply. */
        private int eraseWrite(boolean alternate) {
            rows = alternate ? altRows : 24;
            cols = alternate ? altCols : 80;
            return alternate ? CMD_EWA : CMD_EW;
        }

        private void setScreen(int kind, int user, int password) {
            screen = kind;
            userAddress = user;
            passwordAddress = password;
        }

        /** A protected label at col 2, an input field with its attribute at col 16, closed after length cells. */
        private void input(Out o, int row, String label, int attribute, int length, String initial) {
            o.sba(row, 1).sf(FA_PROT).text(label).sba(row, 16).sf(attribute).text(initial);
            o.sba(row, 17 + length).sf(FA_PROT);
        }

        private void sendLogon(String message) throws IOException {
            Out o = new Out(eraseWrite(useAlternate), message.isEmpty() ? WCC_RESET : WCC_RESET | WCC_ALARM);
            o.sba(1, 1).sfe(0xC0, FA_PROT_INT, 0x42, 0xF5).text("STAND-IN 3270 HOST");
            o.sba(2, 1).sf(FA_PROT).text(fit("TERMINAL " + type + "  LU " + lu, cols - 1));
            input(o, 4, "USERID   ===>", FA_UNPROT, 8, "");
            input(o, 5, "PASSWORD ===>", FA_NONDISPLAY, 8, "");
            input(o, 6, "ACCOUNT  ===>", FA_NUMERIC, 6, "");
            input(o, 7, "OPTION   ===>", FA_PEN, 8, "?");
            // SA highlighting reverse and colour red, SA 00 00 back to the field's own; GE for one graphic char
            o.sba(9, 1).sf(FA_PROT).text("NOTE: ").put(SA, 0x41, 0xF2, SA, 0x42, 0xF2).text("WELCOME")
                    .put(SA, 0x00, 0x00).text(" ").put(GE, 0xC5);
            o.sba(10, 1).sf(FA_PROT).ra(10, 42, '-');
            o.sba(22, 1).sf(FA_PROT_INT).text(message).sba(22, 62).sf(FA_PROT);
            o.sba(24, 1).sf(FA_PROT).text("ENTER=LOGON PF3=EXIT PF4=ERASE PF5=RDBUF PF6=RDMOD PF7=RDMODALL CLEAR");
            send3270(o.sba(4, 17).put(IC).bytes());
            setScreen(LOGON, 3 * cols + 16, 4 * cols + 16);
        }

        private void sendAnswer(int aid, byte[] r, List<Field> fields) throws IOException {
            // the positions came in with the size the client shows now: turn them into rows/cols first
            List<String> lines = new ArrayList<>(List.of("AID " + aidName(aid)));
            if (r.length >= 3) {
                int cursor = decodeAddress(r[1] & 0xFF, r[2] & 0xFF);
                lines.add("CURSOR ROW " + (cursor / cols + 1) + " COL " + (cursor % cols + 1));
            } else {
                lines.add("NO CURSOR (SHORT READ)");
            }
            lines.add("");
            for (Field f : fields) {
                lines.add("FIELD ROW " + (f.address() / cols + 1) + " COL " + (f.address() % cols + 1) + ": " + shown(f));
            }
            Out o = new Out(eraseWrite(useAlternate), WCC_RESET);
            for (int i = 0; i < lines.size() && i < 21; i++) {
                if (!lines.get(i).isEmpty()) {
                    o.sba(i + 1, 1).sf(FA_PROT).text(fit(lines.get(i), cols - 1));
                }
            }
            o.sba(22, 1).sf(FA_PROT).text("COMMAND ===>").sba(22, 14).sf(FA_UNPROT).sba(22, 41).sf(FA_PROT);
            send3270(o.sba(22, 15).put(IC).bytes());
            setScreen(ANSWER, -1, -1);
        }

        /** The text of an inbound field as shown back: the password only as stars. */
        private String shown(Field f) {
            return f.address() == passwordAddress ? "*".repeat(f.text().length()) : f.text();
        }

        /** Plain Write of a message at row 22 col 2 (row 23 on the answer screen); the rest stays. */
        private void writeMessage(String message) throws IOException {
            String text = screen == LOGON ? String.format("%-60.60s", message) : fit(message, cols - 1);
            // on the answer screen row 22 holds the COMMAND field, which the message must not overwrite
            send3270(new Out(CMD_W, WCC_RESTORE).sba(screen == ANSWER ? 23 : 22, 2).text(text).bytes());
        }

        /** Sends a read command and returns the reply the client owes. */
        private byte[] readReply(int command) throws IOException {
            send3270(bytes(command));
            byte[] r;
            do {
                r = readRecord();
            } while (r.length == 0);
            return r;
        }

        /** Inbound AID record: AID, cursor address, then SBA + data for each field; nulls are dropped. */
        private List<Field> fields(byte[] r) {
            List<Field> list = new ArrayList<>();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int address = -1;
            for (int i = 3; i <= r.length; i++) {
                if (i == r.length || (r[i] == SBA && i + 2 < r.length)) {
                    if (address >= 0) {
                        list.add(new Field(address, data.toString(EBCDIC)));
                    }
                    if (i < r.length) {
                        address = decodeAddress(r[i + 1] & 0xFF, r[i + 2] & 0xFF);
                        data.reset();
                        i += 2;
                    }
                } else if (r[i] != 0) {
                    data.write(r[i]);
                }
            }
            return list;
        }

        /** Answers one AID record; returns false when the connection is to be closed. */
        private boolean answer(byte[] r) throws IOException {
            int aid = r[0] & 0xFF;
            List<Field> fields = fields(r);
            if (aid == AID_PF3) {
                send3270(new Out(eraseWrite(false), WCC_RESET).sf(FA_PROT).text("GOODBYE").bytes());
                return false;
            } else if (aid == AID_PF4) {
                send3270(bytes(CMD_EAU));   // Erase All Unprotected restores the keyboard by itself
            } else if (aid == AID_PF5) {
                readBuffer();
            } else if (aid == AID_PF6 || aid == AID_PF7) {
                List<Field> read = fields(readReply(aid == AID_PF6 ? CMD_RM : CMD_RMA));
                String texts = read.stream().map(this::shown).collect(Collectors.joining(","));
                writeMessage((aid == AID_PF6 ? "READ MODIFIED: " : "READ MODIFIED ALL: ") + read.size() + " FIELDS"
                        + (texts.isEmpty() ? "" : " " + texts));
            } else if (aid == AID_CLEAR) {
                // CLEAR put the terminal back to 24x80; one unprotected field from address 0 to the end
                send3270(new Out(eraseWrite(false), WCC_RESTORE).sf(FA_UNPROT).sba(1, 2).put(IC).bytes());
                setScreen(OTHER, -1, -1);
            } else if (aid == AID_ENTER && screen == LOGON
                    && fields.stream().noneMatch(f -> f.address() == userAddress && !f.text().isBlank())) {
                sendLogon("USERID IS REQUIRED");
            } else {
                sendAnswer(aid, r, fields);
            }
            return true;
        }

        /** Read Buffer: after AID and cursor come all cells; an attribute is SF + byte or SFE + pairs. */
        private void readBuffer() throws IOException {
            byte[] r = readReply(CMD_RB);
            int fieldCount = 0, cells = 0;
            for (int i = 3; i < r.length; cells++) {
                int b = r[i] & 0xFF;
                if (b == SF || b == SFE) {
                    fieldCount++;
                    i += b == SF ? 2 : 2 + 2 * (i + 1 < r.length ? r[i + 1] & 0xFF : 0);
                } else if (b == SA) {
                    i += 3;
                    cells--;            // a character attribute takes no cell
                } else {
                    i += b == GE ? 2 : 1;
                }
            }
            writeMessage("READ BUFFER: " + fieldCount + " FIELDS, " + cells + " CELLS");
        }
    }
}
