package haus.nightmare.lib3270j.ecl;

import java.util.EventObject;

/**
 * An event fired by ECLPS when the presentation space changes.
 * Extends java.util.EventObject; delivered to {@link ECLPSListener}s.
 */
public class ECLPSEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /** General display update — any aspect of the presentation space may have changed. */
    public static final int PS_UPDATE   = 1;
    /** The cursor moved without any screen content changing. */
    public static final int PS_CURSOR   = 2;
    /** The emulator raised an audible alarm / bell character. */
    public static final int PS_ALARM    = 3;
    /** The screen was resized (rows/cols changed). */
    public static final int PS_RESIZE   = 4;
    /** The connection was closed. */
    public static final int PS_CLOSE    = 5;
    /**
     * Same values as the PS_* constants, so either naming matches.
     */
    public static final int EVENT_UPDATE = 1;
    public static final int EVENT_CURSOR = 2;
    public static final int EVENT_ALARM = 3;
    public static final int EVENT_RESIZE = 4;
    public static final int EVENT_CLOSE = 5;

    private final int eventType;

    // Dirty region encoded as (startRow, startCol) .. (endRow, endCol) inclusive.
    private final int startRow;
    private final int startCol;
    private final int endRow;
    private final int endCol;

    // Cursor before and after the event (absolute char addresses, row*cols+col).
    private final int oldCursorAddress;
    /**
     * With 80 columns, row 2 column 5 is 2*80+5 = 165. The cols field gives the width needed to
     * split it back.
     */
    private final int newCursorAddress;

    // Geometry at the time of the event.
    private final int rows;
    private final int cols;

    // When true, startRow/startCol/endRow/endCol are ignored and the whole screen is dirty.
    private final boolean fullUpdate;

    /**
     * No argument is validated. Coordinates, addresses and geometry are stored exactly as given.
     */
    public ECLPSEvent(final Object source,
            final int eventType,
            final int startRow, final int startCol,
            final int endRow, final int endCol,
            final int oldCursorAddress, final int newCursorAddress,
            final int rows, final int cols,
            final boolean fullUpdate) {
        super(source);
        this.eventType = eventType;
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        this.endCol = endCol;
        this.oldCursorAddress = oldCursorAddress;
        this.newCursorAddress = newCursorAddress;
        this.rows = rows;
        this.cols = cols;
        this.fullUpdate = fullUpdate;
    }

    /**
     * Marks the whole screen dirty. All coordinates, cursor addresses, rows and cols are zero, so
     * check isFullUpdate first and do not derive rows or columns from a zero width.
     */
    public ECLPSEvent(final Object source, final int eventType) {
        this(source,
                eventType,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                true);
    }

    /**
     * Returns the type of change that generated this event.
     */
    public int getEventType() {
        return eventType;
    }

    /**
     * Returns the row of the top-left corner of the dirty region.
     */
    public int getStartRow() {
        return startRow;
    }

    /**
     * Returns the column of the top-left corner of the dirty region.
     */
    public int getStartCol() {
        return startCol;
    }

    /**
     * Returns the row of the bottom-right corner of the dirty region.
     */
    public int getEndRow() {
        return endRow;
    }

    /**
     * Returns the column of the bottom-right corner of the dirty region.
     */
    public int getEndCol() {
        return endCol;
    }

    /**
     * Returns the absolute character address of the cursor before this event.
     */
    public int getOldCursorAddress() {
        return oldCursorAddress;
    }

    /**
     * Returns the absolute character address of the cursor after this event.
     */
    public int getNewCursorAddress() {
        return newCursorAddress;
    }

    /**
     * Returns the number of rows in the presentation space at the time of the event.
     */
    public int getRows() {
        return rows;
    }

    /**
     * Returns the number of columns in the presentation space at the time of the event.
     */
    public int getCols() {
        return cols;
    }

    /**
     * Returns {@code true} if the whole screen is considered dirty; if so,
     * {@link #getStartRow()}, {@link #getStartCol()}, {@link #getEndRow()},
     * and {@link #getEndCol()} should be ignored.
     */
    public boolean isFullUpdate() {
        return fullUpdate;
    }

    /**
     * Returns the source {@link ECLPS} as the concrete type.
     * Equivalent to {@code (ECLPS) getSource()} but safer at API boundaries.
     */
    public ECLPS getPS() {
        // Returns null rather than throwing when the source is not an ECLPS.
        return (getSource() instanceof ECLPS) ? (ECLPS) getSource() : null;
    }

    @Override
    public String toString() {
        // Cursor addresses and geometry are left out of the text.
        return String.format(
                "ECLPSEvent[type=%d, start=(%d,%d), end=(%d,%d), full=%b]",
                eventType, startRow, startCol, endRow, endCol, fullUpdate);
    }
}
