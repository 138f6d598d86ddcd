package haus.nightmare.lib3270j.ecl;

import java.util.EventObject;

/**
 * An event fired by ECLOIA when the state of the Operator Information Area changes.
 */
public class ECLOIAEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /** General OIA update — any aspect of the OIA may have changed. */
    public static final int OIA_UPDATE         = 1;
    /** The keyboard locked/unlocked state changed. */
    public static final int OIA_LOCK_CHANGE    = 2;
    /** The communications connection state changed. */
    public static final int OIA_COMM_CHANGE    = 3;
    /** The reason that input is inhibited changed. */
    public static final int OIA_INPUT_INHIBITED = 4;

    /**
     * These share values with the OIA_* constants, so either name compares equal.
     */
    public static final int EVENT_UPDATE = 1;
    public static final int EVENT_LOCK_CHANGE = 2;
    public static final int EVENT_COMM_CHANGE = 3;
    public static final int EVENT_INPUT_INHIBITED  = 4;

    // Indicator snapshots at the time the event was created.
    private final int     eventType;
    private final int     inputInhibited;
    private final int     alphanumericType;
    private final boolean insertMode;
    private final String  statusString;

    /**
     * EventObject rejects a null source with IllegalArgumentException.
     */
    public ECLOIAEvent(final Object source,
                       final int eventType,
                       final int inputInhibited,
                       final int alphanumericType,
                       final boolean insertMode,
                       final String statusString) {
        super(source);
        this.eventType        = eventType;
        this.inputInhibited   = inputInhibited;
        this.alphanumericType = alphanumericType;
        this.insertMode       = insertMode;
        this.statusString     = statusString;
    }

    /** Returns the type of OIA change that generated this event. */
    public int getEventType() { return eventType; }

    /** Returns the input-inhibited value at the time of the event. */
    public int getInputInhibited() { return inputInhibited; }

    /** Returns the alphanumeric keyboard shift type at the time of the event. */
    public int getAlphanumericType() { return alphanumericType; }

    /** Returns whether insert mode was active at the time of the event. */
    public boolean isInsertMode() { return insertMode; }

    /** Returns the status string at the time of the event. */
    public String getStatusString() { return statusString; }

    /** Convenience: true if input was inhibited at the time of the event. */
    public boolean isInputInhibited() { return inputInhibited != 0; }

    /**
     * Returns the source {@link ECLOIA} as the concrete type.
     * Equivalent to {@code (ECLOIA) getSource()} but safer at API boundaries.
     */
    public ECLOIA getOIA() {
        // Returns null rather than throwing when the source is not an ECLOIA.
        return (getSource() instanceof ECLOIA) ? (ECLOIA) getSource() : null;
    }

    @Override
    public String toString() {
        return String.format(
            "ECLOIAEvent[type=%d, status='%s', inhibited=%d, insert=%b]",
            eventType, statusString, inputInhibited, insertMode);
    }

    /**
     * Same value as getInputInhibited, using the codes listed in ECLOIA.getStatusString.
     */
    public int getInhibitedReason() {
        return inputInhibited;
    }
}
