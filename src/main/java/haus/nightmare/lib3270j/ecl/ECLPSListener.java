package haus.nightmare.lib3270j.ecl;

/**
 * Listener for changes to the 3270 presentation space (screen buffer).
 */
public interface ECLPSListener {

    /**
     * Called after the screen buffer has been updated.
     *
     * @param e the PS event describing the change
     */
    void psChanged(ECLPSEvent e);

    /**
     * Called when the cursor has moved without any screen content changing.
     * Optional — the default implementation does nothing.
     *
     * @param e the PS event with old and new cursor addresses set
     */
    default void psCursorMoved(ECLPSEvent e) { }

    /**
     * Called when the emulator raises an alarm (audible bell / status bar flash).
     * Optional — the default implementation does nothing.
     *
     * @param e the PS event
     */
    default void psAlarm(ECLPSEvent e) { }

    /**
     * Called when the presentation space has been resized.
     * Optional — the default implementation does nothing.
     *
     * @param e the PS event with new row/col dimensions set
     */
    default void psResized(ECLPSEvent e) { }

    /**
     * Called when the connection to the host has been closed.
     * Optional — the default implementation does nothing.
     *
     * @param e the PS event
     */
    default void psClosed(ECLPSEvent e) { }
}
