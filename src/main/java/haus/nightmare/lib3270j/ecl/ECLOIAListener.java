package haus.nightmare.lib3270j.ecl;

/**
 * Listener for changes to the Operator Information Area (OIA).
 *
 * Register via {@link ECLOIA#registerOIAListener(ECLOIAListener)} and deregister
 * via {@link ECLOIA#unregisterOIAListener(ECLOIAListener)}.
 */
public interface ECLOIAListener {

    /**
     * Called when any aspect of the OIA changes (lock state, comm state,
     * insert mode, input-inhibited reason, etc.).
     *
     * @param e the OIA event describing the change
     */
    void oiaChanged(ECLOIAEvent e);

    /**
     * Called when input-inhibited state changes specifically.
     * Optional — the default implementation does nothing.
     *
     * @param e the OIA event with the new inhibit reason in {@link ECLOIAEvent#getInputInhibited()}
     */
    default void oiaInhibited(ECLOIAEvent e) { }

    /**
     * Called when the keyboard locked/unlocked state changes specifically.
     * Optional — the default implementation does nothing.
     *
     * @param e the OIA event with the new lock state
     */
    default void oiaLockStateChanged(ECLOIAEvent e) { }
}
