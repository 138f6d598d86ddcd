package haus.nightmare.lib3270j.ecl;

/**
 * Communication event listener for HACL/HACLG compatibility
 *
 * @see ECLConnection#RegisterCommEvent(ECLCommListener)
 */
public interface ECLCommListener {

	/**
	 * Method called on communication event
	 * 
	 * @param event The communication event
	 */
	void commEvent(ECLCommEvent event);

	/**
	 * Method called when connected
	 * 
	 * @param event The communication event
	 */
	default void commConnected(ECLCommEvent event) {
	}

	/**
	 * Method called when disconnected
	 * 
	 * @param event The communication event
	 */
	default void commDisconnected(ECLCommEvent event) {
	}

	/**
	 * Method called on error
	 * 
	 * @param event The communication event
	 */
	default void commError(ECLCommEvent event) {
	}
}
