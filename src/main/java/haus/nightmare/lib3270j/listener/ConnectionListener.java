package haus.nightmare.lib3270j.listener;

import haus.nightmare.lib3270j.ConnectionState;

/**
 * Hears what happens to a {@link haus.nightmare.lib3270j.Telnet3270Client}'s connection.
 */
public interface ConnectionListener {

    void onConnectionStateChanged(ConnectionState oldState, ConnectionState newState);

    void onConnectionError(String message);

    /**
     * The host confirmed the TN3270E device type and the LU (device name) of the session.
     */
    void onTN3270ENegotiated(String deviceType, String deviceName);
}
