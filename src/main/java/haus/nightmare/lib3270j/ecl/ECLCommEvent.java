package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.ConnectionState;

import java.util.EventObject;

/**
 * Communication event for HACL/HACLG compatible event handling
 */
public class ECLCommEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/** State: Connecting */
	public static final int COMM_CONNECTING = 1;

	/** State: Connected */
	public static final int COMM_CONNECTED = 2;

	/** State: Disconnected */
	public static final int COMM_DISCONNECTED = 3;

	/** State: State changed */
	public static final int COMM_STATE_CHANGED = 4;

	/** State: Error */
	public static final int COMM_ERROR = 5;

	/** State: Unbound */
	public static final int COMM_UNBOUND = 6;

	/** State: Bound */
	public static final int COMM_BIND = 7;

	/** Event: Connecting */
	public static final int EVENT_CONNECTING = 1;

	/** Event: Connected */
	public static final int EVENT_CONNECTED = 2;

	/** Event: Disconnected */
	public static final int EVENT_DISCONNECTED = 3;

	/** Event: State changed */
	public static final int EVENT_STATE_CHANGED = 4;

	/** Event: Error */
	public static final int EVENT_ERROR = 5;

	/** Event: Unbound */
	public static final int EVENT_UNBOUND = 6;

	/** Event: Bind */
	public static final int EVENT_BIND = 7;

	/**
	 * Holds an EVENT_* value. COMM_* constants share the same numbers 1 to 7, so events built with
	 * COMM_ERROR or COMM_BIND compare equal to EVENT_ERROR and EVENT_BIND.
	 */
	private final int eventType;
	private final ConnectionState oldState;
	private final ConnectionState newState;
	private final String message;
	private final String deviceType;
	private final String deviceName;

	/**
	 * Create a new communication event
	 *
	 * @param source     The event source (usually the ECLConnection)
	 * @param eventType  Event type (EVENT_CONNECTED, etc.)
	 * @param oldState   Previous connection state
	 * @param newState   New connection state
	 * @param message    Descriptive message
	 * @param deviceType Connected device type (TN3270E)
	 * @param deviceName Assigned LU name
	 */
	public ECLCommEvent(Object source, int eventType, ConnectionState oldState, ConnectionState newState,
			String message, String deviceType, String deviceName) {
		super(source);
		this.eventType = eventType;
		this.oldState = oldState;
		this.newState = newState;
		this.message = message;
		this.deviceType = deviceType;
		this.deviceName = deviceName;
	}

	/**
	 * Gets the event type
	 *
	 * @return One of the EVENT_* constants
	 */
	public int getEventType() {
		return eventType;
	}

	/**
	 * Gets the previous connection state
	 *
	 * @return Previous state
	 */
	public ConnectionState getOldState() {
		return oldState;
	}

	/**
	 * Gets the new connection state
	 *
	 * @return New state
	 */
	public ConnectionState getNewState() {
		return newState;
	}

	/**
	 * Gets the event message
	 *
	 * @return Descriptive message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Gets the error message (if eventType == EVENT_ERROR)
	 *
	 * @return Error message
	 */
	public String getErrorMessage() {
		// Returns the same field as getMessage(). There is no separate error text, so for
		// non-error events this is just the descriptive message.
		return message;
	}

	/**
	 * Gets the connected device type (TN3270E DEVICE-TYPE)
	 *
	 * @return Device type (e.g.: "IBM-3278-2-E")
	 */
	public String getDeviceType() {
		return deviceType;
	}

	/**
	 * Gets the assigned device name (LU Name)
	 *
	 * @return LU Name assigned by the server
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Gets the assigned LU Name
	 *
	 * @return LU Name
	 */
	public String getLUName() {
		// Same value as getDeviceName().
		return deviceName;
	}

	/**
	 * Indicates if the new state is a connected state
	 *
	 * @return true if the new state is connected
	 */
	public boolean isConnected() {
		// A null newState yields false instead of throwing, so events built without states count
		// as not connected.
		return newState != null && newState.isConnected();
	}

	/**
	 * Indicates if this is a full 3270 session
	 *
	 * @return true if full session (3270 or TN3270E)
	 */
	public boolean isFullSession() {
		// Also null-tolerant: a null newState yields false.
		return newState != null && newState.isFullSession();
	}

	/**
	 * Gets the ECLConnection associated with the event
	 *
	 * @return ECLConnection or null
	 */
	public ECLConnection getConnection() {
		// source is declared as Object, so this is null whenever the event was raised by anything
		// other than an ECLConnection.
		return source instanceof ECLConnection ? (ECLConnection) source : null;
	}

	@Override
	public String toString() {
		// Null fields are rendered as the text "null" by %s.
		return String.format("ECLCommEvent[type=%d, oldState=%s, newState=%s, msg='%s', dev='%s', lu='%s']",
				eventType, oldState, newState, message, deviceType, deviceName);
	}

}
