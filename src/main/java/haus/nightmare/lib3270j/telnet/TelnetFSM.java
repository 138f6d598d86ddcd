/*
 * Turns the raw byte stream of one host connection into NVT text or 3270 records, and drives
 * option negotiation until the session reaches CONNECTED_NVT, CONNECTED_3270 or CONNECTED_TN3270E.
 * receive runs each byte through a small mode machine (data, after IAC, option byte, inside a
 * subnegotiation, IAC inside a subnegotiation). Finished commands go to option or subnegotiation,
 * which reply through command, sendTn3270e and send on the stream given to start. Data bytes
 * collect in record until IAC EOR. start must come before anything is sent, because send throws
 * while out is null. The public parsing and sending methods are synchronized on the instance, and
 * every state change is reported to the handler.
 */
package haus.nightmare.lib3270j.telnet;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.ConnectionState;
import haus.nightmare.lib3270j.listener.ConnectionListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The Telnet, TN3270 (RFC 1576) and TN3270E (RFC 2355) negotiation state machine of one
 * connection. It answers the host's option requests, sends the terminal type or device type,
 * splits the incoming bytes into 3270 records at IAC EOR (stripping and checking the TN3270E
 * header) or NVT text, and frames the records that go to the host.
 */
public class TelnetFSM {

    /** Receives what the host sends once negotiation is done. */
    public interface Handler extends ConnectionListener {
        /** One 3270 record, without IAC doubling, EOR or TN3270E header. */
        void onRecord(byte[] record);

        /** NVT (line mode) text. */
        void onNvtData(byte[] data);
    }

    /**
     * Telnet command bytes as unsigned values: incoming bytes are masked with 0xFF before they are
     * compared with these, and the constants are cast to byte when written.
     */
    static final int IAC = 255;
    static final int DONT = 254;
    static final int DO = 253;
    static final int WONT = 252;
    static final int WILL = 251;
    static final int SB = 250;
    static final int IP = 244;
    static final int SE = 240;
    static final int EOR = 239;

    static final int OPT_BINARY = 0;
    static final int OPT_ECHO = 1;
    static final int OPT_TERMINAL_TYPE = 24;
    static final int OPT_EOR = 25;
    static final int OPT_TN3270E = 40;

    static final int TT_IS = 0;
    static final int TT_SEND = 1;

    // TN3270E subnegotiation codes
    static final int E_CONNECT = 1;
    static final int E_DEVICE_TYPE = 2;
    static final int E_FUNCTIONS = 3;
    static final int E_IS = 4;
    static final int E_REJECT = 6;
    static final int E_REQUEST = 7;
    static final int E_SEND = 8;

    /** TN3270E header data type of 3270 data. */
    static final int E_3270_DATA = 0;

    private final ConnectionConfig config;
    private final Handler handler;
    /**
     * Null until start is called; until then send throws IOException.
     */
    private OutputStream out;
    /**
     * Volatile, like the two fields below, so the getters can be read from another thread without
     * taking the instance lock.
     */
    private volatile ConnectionState state = ConnectionState.NOT_CONNECTED;
    private volatile String connectedType;
    private volatile String connectedLu;

    // Parser state
    private int mode;
    /**
     * The WILL, WONT, DO or DONT byte, kept while the option byte that follows it is awaited.
     */
    private int verb;
    /**
     * Bytes of the record in progress when not in NVT mode, emptied at each IAC EOR and by start.
     */
    private final ByteArrayOutputStream record = new ByteArrayOutputStream();
    /**
     * Body between IAC SB and IAC SE, without the option framing and with IAC IAC stored as one
     * byte.
     */
    private final ByteArrayOutputStream subnegotiation = new ByteArrayOutputStream();

    // Options agreed in TN3270 mode, and whether the host ever asked for a terminal type
    private boolean terminalTypeAsked;
    private boolean terminalTypeSent;
    private boolean binaryLocal;
    private boolean binaryRemote;
    private boolean eorLocal;
    private boolean eorRemote;
    private boolean remoteEcho;
    /**
     * TN3270E sequence number for the next outgoing record; it wraps at 16 bits.
     */
    private int sequence;

    private static final int M_DATA = 0;
    private static final int M_IAC = 1;
    private static final int M_OPTION = 2;
    private static final int M_SB = 3;
    private static final int M_SB_IAC = 4;

    public TelnetFSM(ConnectionConfig config, Handler handler) {
        this.config = config;
        this.handler = handler;
    }

    public ConnectionState getConnectionState() {
        return state;
    }

    /** The device type that the host confirmed (TN3270E) or that was sent (TN3270), or null. */
    public String getConnectedType() {
        return connectedType;
    }

    /** The LU that the host assigned (TN3270E) or that was asked for (TN3270), or null. */
    public String getConnectedLu() {
        return connectedLu;
    }

    /** True when the host echoes what is typed in NVT mode. */
    public boolean isRemoteEcho() {
        return remoteEcho;
    }

    /**
     * The handler hears only real changes, so setting the same state twice is silent; when this is
     * reached from a synchronized method, the callback runs with the instance lock held.
     */
    public void setState(ConnectionState newState) {
        ConnectionState oldState = state;
        state = newState;
        if (oldState != newState) {
            handler.onConnectionStateChanged(oldState, newState);
        }
    }

    /** Starts negotiation on a new connection. */
    public synchronized void start(OutputStream out) {
        this.out = out;
        // Drops any half-parsed command left from an earlier connection; the subnegotiation buffer
        // is emptied later, whenever IAC SB is seen.
        mode = M_DATA;
        record.reset();
        terminalTypeAsked = terminalTypeSent = false;
        binaryLocal = binaryRemote = eorLocal = eorRemote = remoteEcho = false;
        sequence = 0;
        connectedType = connectedLu = null;
        setState(ConnectionState.TELNET_NEGOTIATING);
    }

    /** Takes bytes read from the host. */
    public synchronized void receive(byte[] buffer, int length) throws IOException {
        // NVT bytes from the whole buffer are gathered and handed over in one onNvtData call at
        // the end, not byte by byte.
        ByteArrayOutputStream nvt = new ByteArrayOutputStream();
        for (int i = 0; i < length; i++) {
            int b = buffer[i] & 0xFF;
            switch (mode) {
                case M_DATA:
                    if (b == IAC) {
                        mode = M_IAC;
                    } else {
                        data(b, nvt);
                    }
                    break;
                case M_IAC:
                    // Back to data by default, so command bytes other than IAC, the four verbs, SB
                    // and EOR (for example IP) are dropped silently.
                    mode = M_DATA;
                    if (b == IAC) {
                        data(b, nvt);
                    } else if (b >= WILL && b <= DONT) {
                        verb = b;
                        mode = M_OPTION;
                    } else if (b == SB) {
                        subnegotiation.reset();
                        mode = M_SB;
                    } else if (b == EOR) {
                        endOfRecord();
                    }
                    break;
                case M_OPTION:
                    mode = M_DATA;
                    option(verb, b);
                    break;
                case M_SB:
                    if (b == IAC) {
                        mode = M_SB_IAC;
                    } else {
                        subnegotiation.write(b);
                    }
                    break;
                // M_SB_IAC: IAC SE ends the subnegotiation, and any other byte (IAC included) is
                // stored as itself and parsing stays inside it.
                default:
                    if (b == SE) {
                        mode = M_DATA;
                        subnegotiation(subnegotiation.toByteArray());
                    } else {
                        subnegotiation.write(b);
                        mode = M_SB;
                    }
                    break;
            }
        }
        if (nvt.size() > 0) {
            handler.onNvtData(nvt.toByteArray());
        }
    }

    private void data(int b, ByteArrayOutputStream nvt) {
        // Text before the host ever asked for a terminal type means a line-mode (NVT) host.
        if (state == ConnectionState.TELNET_NEGOTIATING && !terminalTypeAsked) {
            setState(ConnectionState.CONNECTED_NVT);
        }
        if (state == ConnectionState.CONNECTED_NVT) {
            nvt.write(b);
        } else {
            record.write(b);
        }
    }

    /**
     * Records that arrive while negotiating or in NVT mode are thrown away here.
     */
    private void endOfRecord() {
        byte[] data = record.toByteArray();
        record.reset();
        if (state == ConnectionState.CONNECTED_TN3270E) {
            // The five-byte header: data type, request flag, response flag, sequence number
            if (data.length < 5 || data[0] != E_3270_DATA) {
                return;
            }
            byte[] payload = new byte[data.length - 5];
            System.arraycopy(data, 5, payload, 0, payload.length);
            handler.onRecord(payload);
        } else if (state == ConnectionState.CONNECTED_3270) {
            handler.onRecord(data);
        }
    }

    /**
     * Each host request gets at most one reply, so repeated requests cannot start a loop. DONT and
     * WONT draw no reply, except the two cases that change state, and check3270 runs after every
     * option because this one may be the last one that was missing.
     */
    private void option(int verb, int option) throws IOException {
        if (verb == DO) {
            if (option == OPT_TN3270E) {
                // Marked as asked even when refused, so later data is not taken for NVT text.
                terminalTypeAsked = true;
                if (config.isTn3270eEnabled()) {
                    command(WILL, option);
                    setState(ConnectionState.TN3270E_NEGOTIATING);
                } else {
                    command(WONT, option);
                }
            } else if (option == OPT_TERMINAL_TYPE) {
                terminalTypeAsked = true;
                command(WILL, option);
            } else if (option == OPT_BINARY || option == OPT_EOR) {
                // Only the first DO is answered; for example, two DO BINARY produce a single WILL
                // BINARY, because the flag is set right after the reply.
                if (option == OPT_BINARY ? !binaryLocal : !eorLocal) {
                    command(WILL, option);
                }
                binaryLocal |= option == OPT_BINARY;
                eorLocal |= option == OPT_EOR;
            } else {
                command(WONT, option);
            }
        } else if (verb == WILL) {
            if (option == OPT_BINARY || option == OPT_EOR || option == OPT_ECHO) {
                // The nested conditional picks the flag that belongs to the option, so a WILL is
                // answered only while that flag is still false.
                if (option == OPT_BINARY ? !binaryRemote : option == OPT_EOR ? !eorRemote : !remoteEcho) {
                    command(DO, option);
                }
                binaryRemote |= option == OPT_BINARY;
                eorRemote |= option == OPT_EOR;
                remoteEcho |= option == OPT_ECHO;
            } else {
                command(DONT, option);
            }
        } else if (verb == DONT && option == OPT_TN3270E && state == ConnectionState.TN3270E_NEGOTIATING) {
            // Refusal of TN3270E falls back to plain negotiation, where the TERMINAL-TYPE path can
            // still complete.
            setState(ConnectionState.TELNET_NEGOTIATING);
        } else if (verb == WONT && option == OPT_ECHO) {
            remoteEcho = false;
        }
        check3270();
    }

    private void subnegotiation(byte[] sb) throws IOException {
        // A subnegotiation needs at least an option byte and a code byte; shorter ones are
        // ignored.
        if (sb.length < 2) {
            return;
        }
        int option = sb[0] & 0xFF;
        // The reply is TERMINAL-TYPE IS with the model's type, and "@" plus the LU name when one
        // is configured, so type T with LU L is sent as "T@L".
        if (option == OPT_TERMINAL_TYPE && sb[1] == TT_SEND) {
            String type = config.getModel().getTerminalType();
            // connectedType keeps the bare type, without the LU suffix.
            connectedType = type;
            connectedLu = config.getLuName();
            if (connectedLu != null) {
                type += "@" + connectedLu;
            }
            send(concat(new byte[] {(byte) IAC, (byte) SB, OPT_TERMINAL_TYPE, TT_IS}, ascii(type),
                    new byte[] {(byte) IAC, (byte) SE}));
            terminalTypeSent = true;
            // Sending the terminal type may be the last condition for TN3270 mode.
            check3270();
        } else if (option == OPT_TN3270E) {
            tn3270e(sb);
        }
    }

    private void tn3270e(byte[] sb) throws IOException {
        int code = sb[1] & 0xFF;
        // -1 when the subnegotiation carries only an option and a code.
        int operation = sb.length > 2 ? sb[2] & 0xFF : -1;
        if (code == E_SEND && operation == E_DEVICE_TYPE) {
            // DEVICE-TYPE REQUEST followed by the type, and then CONNECT and the LU name when one
            // is configured.
            byte[] request = concat(new byte[] {E_DEVICE_TYPE, E_REQUEST}, ascii(config.getModel().getTerminalType()));
            if (config.getLuName() != null) {
                request = concat(request, new byte[] {E_CONNECT}, ascii(config.getLuName()));
            }
            sendTn3270e(request);
        } else if (code == E_DEVICE_TYPE && operation == E_IS) {
            // DEVICE-TYPE IS <type> CONNECT <lu>
            int connect = 3;
            while (connect < sb.length && sb[connect] != E_CONNECT) {
                connect++;
            }
            connectedType = new String(sb, 3, connect - 3, StandardCharsets.US_ASCII);
            connectedLu = connect < sb.length
                    ? new String(sb, connect + 1, sb.length - connect - 1, StandardCharsets.US_ASCII) : null;
            // No optional functions are asked for.
            sendTn3270e(new byte[] {E_FUNCTIONS, E_REQUEST});
        } else if (code == E_DEVICE_TYPE && operation == E_REJECT) {
            handler.onConnectionError("TN3270E device type rejected by the host");
            // Refusing TN3270E in turn lets the host go on with TERMINAL-TYPE negotiation.
            command(WONT, OPT_TN3270E);
            setState(ConnectionState.TELNET_NEGOTIATING);
        } else if (code == E_FUNCTIONS && operation == E_REQUEST && sb.length > 3) {
            // The host proposes functions: this client supports none, so it asks for none.
            sendTn3270e(new byte[] {E_FUNCTIONS, E_REQUEST});
        } else if (code == E_FUNCTIONS && (operation == E_IS || operation == E_REQUEST)) {
            // An empty host REQUEST is confirmed with FUNCTIONS IS, while a host IS is simply
            // accepted; both end TN3270E negotiation.
            if (operation == E_REQUEST) {
                sendTn3270e(new byte[] {E_FUNCTIONS, E_IS});
            }
            setState(ConnectionState.CONNECTED_TN3270E);
            // Type and LU come from the earlier DEVICE-TYPE IS and are still null if that message
            // never arrived.
            handler.onTN3270ENegotiated(connectedType, connectedLu);
        }
    }

    /** Enters TN3270 mode once the terminal type is sent and BINARY and EOR are on both ways. */
    private void check3270() {
        // Only reachable from TELNET_NEGOTIATING, so a session in TN3270E or NVT mode never
        // switches into it.
        if (state == ConnectionState.TELNET_NEGOTIATING && terminalTypeSent
                && binaryLocal && binaryRemote && eorLocal && eorRemote) {
            setState(ConnectionState.CONNECTED_3270);
        }
    }

    /** Sends one 3270 record: TN3270E header when in TN3270E, IAC doubled, ended by IAC EOR. */
    public synchronized void send3270(byte[] data) throws IOException {
        if (state == ConnectionState.CONNECTED_TN3270E) {
            // Header: 3270 data, request flag 0, response flag 0, then the sequence number, high
            // byte first; sequence 0x0102 is written as 01 02. The header is added before
            // doubling, so an FF in the sequence number is doubled too.
            data = concat(new byte[] {E_3270_DATA, 0, 0, (byte) (sequence >> 8), (byte) sequence}, data);
            // 0xFFFF plus one wraps to 0.
            sequence = (sequence + 1) & 0xFFFF;
        }
        // Doubling happens before IAC EOR is appended, so the terminator itself is never doubled.
        send(concat(doubleIac(data), new byte[] {(byte) IAC, (byte) EOR}));
    }

    /** Sends NVT text with IAC doubled. */
    public synchronized void sendNvt(byte[] data) throws IOException {
        send(doubleIac(data));
    }

    /** Sends Telnet Interrupt Process, which the ATTN key maps to. */
    public synchronized void sendInterrupt() throws IOException {
        // Sent on its own, outside any record framing.
        send(new byte[] {(byte) IAC, (byte) IP});
    }

    private void sendTn3270e(byte[] body) throws IOException {
        send(concat(new byte[] {(byte) IAC, (byte) SB, OPT_TN3270E}, body, new byte[] {(byte) IAC, (byte) SE}));
    }

    private void command(int verb, int option) throws IOException {
        send(new byte[] {(byte) IAC, (byte) verb, (byte) option});
    }

    /**
     * Flushed after each write so that negotiation replies reach the host at once.
     */
    private void send(byte[] bytes) throws IOException {
        if (out == null) {
            throw new IOException("Not connected");
        }
        out.write(bytes);
        out.flush();
    }

    private static byte[] doubleIac(byte[] data) {
        // The extra 8 bytes only size the buffer; it grows if there are more IAC bytes.
        ByteArrayOutputStream doubled = new ByteArrayOutputStream(data.length + 8);
        for (byte b : data) {
            doubled.write(b);
            if ((b & 0xFF) == IAC) {
                doubled.write(b);
            }
        }
        return doubled.toByteArray();
    }

    private static byte[] ascii(String s) {
        // String.getBytes replaces characters outside US-ASCII with '?' rather than failing.
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // writeBytes on ByteArrayOutputStream throws no IOException, so concat needs no throws
            // clause.
            joined.writeBytes(part);
        }
        return joined.toByteArray();
    }
}
