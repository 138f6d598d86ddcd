package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.ConnectionState;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.listener.ConnectionListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * HACL/HACLG-compatible connection representation
 */
public class ECLConnection {

	private final ECLSession session;
	private final Telnet3270Client client;

	/**
	 * Copy-on-write lists let listeners register or unregister from inside a callback. Dispatch
	 * iterates a snapshot, so a change takes effect from the next event.
	 */
	private final List<ECLCommListener> commListeners = new CopyOnWriteArrayList<>();
	private final List<ECLCommNotify> commNotifies = new CopyOnWriteArrayList<>();

	/**
	 * Create a new ECL connection
	 *
	 * @param session The parent ECLSession
	 * @param client  The underlying Telnet3270Client
	 */
	public ECLConnection(ECLSession session, Telnet3270Client client) {
		this.session = session;
		this.client = client;

		// Register listener to forward events
		if (client != null) {
			// Every state change, error and TN3270E negotiation reported by the client is turned
			// into an ECLCommEvent for both listener lists.
			client.addConnectionListener(new ConnectionListener() {
				@Override
				public void onConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {
					// Checks run in this order, so a full session wins over the other tests. A
					// state matching none of them keeps EVENT_STATE_CHANGED.
					int eventType = ECLCommEvent.EVENT_STATE_CHANGED;
					// newState is dereferenced here, so the client must not report a null new
					// state.
					if (newState.isFullSession()) {
						eventType = ECLCommEvent.EVENT_CONNECTED;
					} else if (newState == ConnectionState.NOT_CONNECTED) {
						eventType = ECLCommEvent.EVENT_DISCONNECTED;
					} else if (newState.isHalfConnected()) {
						eventType = ECLCommEvent.EVENT_CONNECTING;
					}

					// Device type and LU are read from the FSM when the event fires. They are null
					// when there is no FSM or nothing has been negotiated yet.
					String deviceType = client.getTelnetFSM() != null ? client.getTelnetFSM().getConnectedType() : null;
					String deviceName = client.getTelnetFSM() != null ? client.getTelnetFSM().getConnectedLu() : null;

					ECLCommEvent event = new ECLCommEvent(ECLConnection.this, eventType, oldState, newState,
							"State: " + newState, deviceType, deviceName);
					notifyCommEvent(event);
				}

				@Override
				public void onConnectionError(String message) {
					ConnectionState connectionState = client.getConnectionState();
					// Dispatch routes this to commError. Old and new state are both the current
					// state because no transition happened.
					ECLCommEvent event = new ECLCommEvent(ECLConnection.this, ECLCommEvent.EVENT_ERROR,
							connectionState, connectionState, message, null, null);
					notifyCommEvent(event);
				}

				@Override
				public void onTN3270ENegotiated(String deviceType, String deviceName) {
					ConnectionState connectionState = client.getConnectionState();
					// EVENT_BIND has no dedicated callback, so listeners see it only through
					// commEvent and CommNotify.
					ECLCommEvent event = new ECLCommEvent(ECLConnection.this, ECLCommEvent.EVENT_BIND,
							connectionState, connectionState, "TN3270E Negotiated", deviceType, deviceName);
					notifyCommEvent(event);
				}
			});
		}
	}

	/**
	 * Gets the parent session
	 *
	 * @return ECLSession
	 */
	public ECLSession GetSession() {
		return session;
	}

	/**
	 * Gets the parent session
	 *
	 * @return ECLSession
	 */
	public ECLSession getSession() {
		return session;
	}

	/**
	 * Gets the underlying Telnet3270Client
	 *
	 * @return Telnet3270Client
	 */
	public Telnet3270Client GetClient() {
		return client;
	}

	/**
	 * Gets the underlying Telnet3270Client
	 *
	 * @return Telnet3270Client
	 */
	public Telnet3270Client getClient() {
		return client;
	}

	/**
	 * Gets the connection state (uppercase version for HLLAPI compatibility)
	 *
	 * @return ConnectionState
	 */
	public ConnectionState GetState() {
		// Without a client, the state is always NOT_CONNECTED.
		return client != null ? client.getConnectionState() : ConnectionState.NOT_CONNECTED;
	}

	/**
	 * Gets the connection state
	 *
	 * @return ConnectionState
	 */
	public ConnectionState getState() {
		return GetState();
	}

	/**
	 * Gets the mainframe host
	 *
	 * @return Host IP or name
	 */
	public String GetHost() {
		// Returns an empty host when there is no client or config, never null.
		return client != null && client.getConfig() != null ? client.getConfig().getHost() : "";
	}

	/**
	 * Gets the mainframe host
	 *
	 * @return Host IP or name
	 */
	public String getHost() {
		return GetHost();
	}

	/**
	 * Gets the connection port
	 *
	 * @return Port number
	 */
	public int GetPort() {
		// Falls back to 23, the standard telnet port, when there is no client or config.
		return client != null && client.getConfig() != null ? client.getConfig().getPort() : 23;
	}

	/**
	 * Gets the connection port
	 *
	 * @return Port number
	 */
	public int getPort() {
		return GetPort();
	}

	/**
	 * Gets the code page (uppercase version for HLLAPI compatibility)
	 *
	 * @return Code page name
	 */
	public String GetCodePage() {
		// Without a client, the code page falls back to "037".
		return client != null ? client.getCodePage() : "037";
	}

	/**
	 * Gets the code page
	 *
	 * @return Code page name
	 */
	public String getCodePage() {
		return GetCodePage();
	}

	/**
	 * Gets the terminal model
	 *
	 * @return TerminalModel
	 */
	public TerminalModel GetModel() {
		// Without a client or config, the model falls back to IBM_3279_4.
		return client != null && client.getConfig() != null ? client.getConfig().getModel() : TerminalModel.IBM_3279_4;
	}

	/**
	 * Gets the terminal model
	 *
	 * @return TerminalModel
	 */
	public TerminalModel getModel() {
		return GetModel();
	}

	/**
	 * Gets the assigned LU name
	 *
	 * @return LU Name or null
	 */
	public String GetLUName() {
		// The LU negotiated with the server takes precedence. The configured LU is returned before
		// negotiation or when the FSM has none.
		if (client != null && client.getTelnetFSM() != null && client.getTelnetFSM().getConnectedLu() != null) {
			return client.getTelnetFSM().getConnectedLu();
		}
		return client != null && client.getConfig() != null ? client.getConfig().getLuName() : null;
	}

	/**
	 * Gets the assigned LU name
	 *
	 * @return LU Name or null
	 */
	public String getLUName() {
		return GetLUName();
	}

	/**
	 * Gets the device name
	 *
	 * @return Device name (same as LU Name)
	 */
	public String GetDevName() {
		return GetLUName();
	}

	/**
	 * Gets the device name
	 *
	 * @return Device name
	 */
	public String getDevName() {
		return GetLUName();
	}

	/**
	 * Checks if the communication has started
	 *
	 * @return true if connected
	 */
	public boolean IsStarted() {
		return IsConnected();
	}

	/**
	 * Checks if the communication has started
	 *
	 * @return true if connected
	 */
	public boolean isStarted() {
		return IsStarted();
	}

	/**
	 * Checks if the connection is ready (3270 session established)
	 *
	 * @return true if in 3270 mode
	 */
	public boolean IsReady() {
		// Assumes getConnectionState() never returns null when a client exists.
		return client != null && client.getConnectionState().isFullSession();
	}

	/**
	 * Checks if the connection is ready
	 *
	 * @return true if ready
	 */
	public boolean isReady() {
		return IsReady();
	}

	/**
	 * Checks if currently connecting
	 *
	 * @return true if connecting
	 */
	public boolean IsConnecting() {
		return client != null && client.getConnectionState().isHalfConnected();
	}

	/**
	 * Checks if currently connecting
	 *
	 * @return true if connecting
	 */
	public boolean isConnecting() {
		return IsConnecting();
	}

	/**
	 * Checks if currently disconnecting
	 *
	 * @return true if disconnecting (or not connected)
	 */
	public boolean IsDisconnecting() {
		// There is no distinct disconnecting phase. This is true whenever the state is
		// NOT_CONNECTED, including before the first connect.
		return client == null || client.getConnectionState() == ConnectionState.NOT_CONNECTED;
	}

	/**
	 * Checks if currently disconnecting
	 *
	 * @return true if disconnecting
	 */
	public boolean isDisconnecting() {
		return IsDisconnecting();
	}

	/**
	 * Checks if the connection uses SSL/TLS
	 *
	 * @return true if using SSL
	 */
	public boolean IsSSL() {
		return client != null && client.getConfig() != null && client.getConfig().isUseTls();
	}

	/**
	 * Checks if the connection uses SSL/TLS
	 *
	 * @return true if using SSL
	 */
	public boolean isSSL() {
		return IsSSL();
	}

	/**
	 * Checks if the connection uses TLS
	 *
	 * @return true if using TLS
	 */
	public boolean IsTLS() {
		return IsSSL();
	}

	/**
	 * Checks if the connection uses TLS
	 *
	 * @return true if using TLS
	 */
	public boolean isTLS() {
		return IsSSL();
	}

	/**
	 * Gets the connection type
	 *
	 * @return "TN3270", "TN3270E", "NVT", etc.
	 */
	public String GetConnType() {
		// The live session type wins. When the state is none of TN3270E, 3270 or NVT, the
		// configured intent is reported. Example: NOT_CONNECTED with TN3270E enabled gives
		// "TN3270E".
		if (client == null)
			return "UNKNOWN";
		ConnectionState state = client.getConnectionState();
		if (state.isTn3270e())
			return "TN3270E";
		if (state.is3270())
			return "TN3270";
		if (state.isNvt())
			return "NVT";
		return client.getConfig() != null
				? (client.getConfig().isTn3270eEnabled() ? "TN3270E" : "TN3270")
				: "UNKNOWN";
	}

	/**
	 * Gets the connection type
	 *
	 * @return Connection type
	 */
	public String getConnType() {
		return GetConnType();
	}

	/**
	 * Gets the numeric state code (HLLAPI compatibility)
	 *
	 * @return State code
	 */
	public int GetStateCode() {
		return GetState().toHoDStateCode();
	}

	/**
	 * Gets the numeric state code (HLLAPI compatibility)
	 *
	 * @return State code
	 */
	public int getStateCode() {
		return GetStateCode();
	}

	/**
	 * Checks if connected
	 *
	 * @return true if connected
	 */
	public boolean IsConnected() {
		return client != null && client.isConnected();
	}

	/**
	 * Checks if connected
	 *
	 * @return true if connected
	 */
	public boolean isConnected() {
		return IsConnected();
	}

	/**
	 * Connects to the mainframe
	 *
	 * @throws IOException If connection fails
	 */
	public void Connect() throws IOException {
		if (client != null) {
			client.connect();
		}
	}

	/**
	 * Connects to the mainframe
	 * 
	 * @throws IOException If connection fails
	 */
	public void connect() throws IOException {
		Connect();
	}

	/**
	 * Disconnects from the mainframe
	 */
	public void Disconnect() {
		if (client != null) {
			client.disconnect();
		}
	}

	/**
	 * Disconnects from the mainframe
	 */
	public void disconnect() {
		Disconnect();
	}

	/**
	 * Starts communication (equivalent to Connect)
	 *
	 * @throws IOException IOException
	 */
	public void StartCommunication() throws IOException {
		Connect();
	}

	/**
	 * Starts communication (equivalent to Connect)
	 * 
	 * @throws IOException If connection fails
	 */
	public void startCommunication() throws IOException {
		Connect();
	}

	/**
	 * Stops communication (equivalent to Disconnect)
	 */
	public void StopCommunication() {
		Disconnect();
	}

	/**
	 * Stops communication (equivalent to Disconnect)
	 */
	public void stopCommunication() {
		Disconnect();
	}

	/**
	 * Registers a communication event listener
	 *
	 * @param listener The listener to register
	 */
	public void RegisterCommEvent(ECLCommListener listener) {
		// The contains() check makes registration idempotent, judged by the listener's equals().
		// Null is ignored.
		if (listener != null && !commListeners.contains(listener)) {
			commListeners.add(listener);
		}
	}

	/**
	 * Registers a communication event listener
	 *
	 * @param listener ECLCommListener
	 */
	public void registerCommEvent(ECLCommListener listener) {
		RegisterCommEvent(listener);
	}

	/**
	 * Unregisters a communication event listener
	 *
	 * @param listener The listener to unregister
	 */
	public void UnregisterCommEvent(ECLCommListener listener) {
		// Removing a listener that was never registered is a no-op.
		commListeners.remove(listener);
	}

	/**
	 * Unregisters a communication event listener
	 *
	 * @param listener ECLCommListener
	 */
	public void unregisterCommEvent(ECLCommListener listener) {
		UnregisterCommEvent(listener);
	}

	/**
	 * Registers a communication notification (HLLAPI compatible)
	 *
	 * @param notify        The notification
	 * @param startStopMode Currently unused
	 */
	public void RegisterCommEvent(ECLCommNotify notify, boolean startStopMode) {
		// startStopMode has no effect. Duplicate and null notifies are ignored.
		if (notify != null && !commNotifies.contains(notify)) {
			commNotifies.add(notify);
		}
	}

	/**
	 * Registers a communication notification (HLLAPI compatible)
	 *
	 * @param notify        ECLCommNotify
	 * @param startStopMode Currently unused
	 */
	public void registerCommEvent(ECLCommNotify notify, boolean startStopMode) {
		RegisterCommEvent(notify, startStopMode);
	}

	/**
	 * Unregisters a communication notification
	 *
	 * @param notify The notification to remove
	 */
	public void UnregisterCommEvent(ECLCommNotify notify) {
		commNotifies.remove(notify);
	}

	/**
	 * Unregisters a communication notification
	 *
	 * @param notify ECLCommNotify
	 */
	public void unregisterCommEvent(ECLCommNotify notify) {
		UnregisterCommEvent(notify);
	}

	/**
	 * Notifies all communication listeners
	 *
	 * @param event ECLCommEvent
	 */
	private void notifyCommEvent(ECLCommEvent event) {
		// Each listener receives commEvent first, then at most one type-specific callback. An
		// exception skips that listener's remaining callback but not the other listeners.
		for (ECLCommListener l : commListeners) {
			try {
				l.commEvent(event);

				// Type-specific callbacks
				if (event.getEventType() == ECLCommEvent.EVENT_CONNECTED) {
					l.commConnected(event);
				} else if (event.getEventType() == ECLCommEvent.EVENT_DISCONNECTED) {
					l.commDisconnected(event);
				} else if (event.getEventType() == ECLCommEvent.EVENT_ERROR) {
					l.commError(event);
				}
			} catch (Exception e) {
				// Ignore listener exceptions
			}
		}

		// Simple connected/disconnected notifications
		for (ECLCommNotify n : commNotifies) {
			try {
				// Every event type is reported as a boolean, including state changes, errors and
				// binds. The same value can therefore arrive several times in a row.
				n.CommNotify(event.isConnected());
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	@Override
	public String toString() {
		// Reads live client and FSM state on every call.
		return String.format("ECLConnection[host=%s, port=%d, state=%s, lu=%s, ssl=%b]",
				GetHost(), GetPort(), GetState(), GetLUName(), IsSSL());
	}
}
