package haus.nightmare.lib3270j;

import haus.nightmare.lib3270j.ecl.ECLCommEvent;

/**
 * The states a connection passes through, from the socket being opened to a 3270, TN3270E or NVT
 * session.
 */
public enum ConnectionState {
    NOT_CONNECTED,
    /** The socket (and TLS handshake) is being opened. */
    CONNECTING,
    /** The socket is open and Telnet options are being negotiated. */
    TELNET_NEGOTIATING,
    /** The host never asked for a terminal type: plain line-mode telnet. */
    CONNECTED_NVT,
    /** TN3270 (RFC 1576): 3270 records in binary mode, ended by IAC EOR. */
    CONNECTED_3270,
    /** TN3270E was agreed and the device type and functions are being negotiated. */
    TN3270E_NEGOTIATING,
    /** TN3270E (RFC 2355): 3270 records with a five-byte header. */
    CONNECTED_TN3270E;

    /** True while a socket to the host is open. */
    public boolean isConnected() {
        return this != NOT_CONNECTED && this != CONNECTING;
    }

    /** True while the session is being set up. */
    public boolean isHalfConnected() {
        return this == CONNECTING || this == TELNET_NEGOTIATING || this == TN3270E_NEGOTIATING;
    }

    /** True in a 3270 session, TN3270 or TN3270E. */
    public boolean isFullSession() {
        return this == CONNECTED_3270 || this == CONNECTED_TN3270E;
    }

    public boolean is3270() {
        return isFullSession();
    }

    public boolean isTn3270e() {
        return this == CONNECTED_TN3270E;
    }

    public boolean isNvt() {
        return this == CONNECTED_NVT;
    }

    /** The state as one of ECLCommEvent's COMM_CONNECTING, COMM_CONNECTED, COMM_DISCONNECTED. */
    public int toHoDStateCode() {
        if (this == NOT_CONNECTED) {
            return ECLCommEvent.COMM_DISCONNECTED;
        }
        return isHalfConnected() ? ECLCommEvent.COMM_CONNECTING : ECLCommEvent.COMM_CONNECTED;
    }
}
