package haus.nightmare.lib3270j.screen;

import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.protocol.DS3270Constants;

/**
 * The 3270 presentation space: rows x columns of cells, the cursor, the fields that the attribute
 * cells make, and the entry-assist (document mode) settings. Changes are collected and reported to
 * a {@link Listener} by {@link #updateDisplaySnapshot()}.
 */
public class ScreenBuffer {

    /** Hears what {@link #updateDisplaySnapshot()} finds changed since the last report. */
    public interface Listener {
        void screenChanged(int startRow, int startCol, int endRow, int endCol, boolean fullScreen);

        void cursorMoved(int oldAddress, int newAddress);

        void screenResized(int rows, int cols);
    }

    private final TerminalModel model;
    /** Sized for the larger of the two screen sizes, so a resize never reallocates. */
    private final ExtendedAttribute[] cells;
    private int rows = TerminalModel.DEFAULT_ROWS;
    private int cols = TerminalModel.DEFAULT_COLS;
    private int cursor;
    private Listener listener;

    // What the listener was last told, and the changed range since then (-1 = none)
    private int shownRows = rows;
    private int shownCols = cols;
    private int shownCursor;
    private int changedFrom = -1;
    private int changedTo = -1;

    private boolean entryAssistDOCmode;
    private boolean entryAssistWordWrap;
    private int entryAssistStartColumn = 1;
    private int entryAssistEndColumn = TerminalModel.DEFAULT_COLS;
    private int[] entryAssistTabStops = new int[0];

    public ScreenBuffer(TerminalModel model) {
        this.model = model;
        cells = new ExtendedAttribute[Math.max(rows * cols, model.getAlternateRows() * model.getAlternateCols())];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new ExtendedAttribute();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized int getRows() {
        return rows;
    }

    public synchronized int getCols() {
        return cols;
    }

    public synchronized int getSize() {
        return rows * cols;
    }

    /** The cell at an address, wrapped into the screen. */
    public synchronized ExtendedAttribute getCell(int address) {
        return cells[Math.floorMod(address, rows * cols)];
    }

    public synchronized int getCursorAddress() {
        return cursor;
    }

    public synchronized int getCursorRow() {
        return cursor / cols;
    }

    public synchronized int getCursorCol() {
        return cursor % cols;
    }

    public void setCursorAddress(int address) {
        moveCursor(address);
        updateDisplaySnapshot();
    }

    /** Moves the cursor; the move is reported by the next {@link #updateDisplaySnapshot()}. */
    public synchronized void moveCursor(int address) {
        cursor = Math.floorMod(address, rows * cols);
    }

    public synchronized int rowColToAddress(int row, int col) {
        return row * cols + col;
    }

    /** Switches to the default (24x80) or the model's alternate size, clearing the screen. */
    public synchronized void setSize(boolean alternate) {
        rows = alternate ? model.getAlternateRows() : TerminalModel.DEFAULT_ROWS;
        cols = alternate ? model.getAlternateCols() : TerminalModel.DEFAULT_COLS;
        clear();
    }

    /** Empties every cell and puts the cursor at 0. */
    public synchronized void clear() {
        for (ExtendedAttribute cell : cells) {
            cell.clear();
        }
        cursor = 0;
        markAllChanged();
    }

    /** True when the screen holds at least one field attribute. */
    public synchronized boolean isFormatted() {
        return fieldAttributeAddress(0) >= 0;
    }

    /** The attribute of the field holding an address (the address's own, on an attribute cell). */
    public synchronized byte getFieldAttributeAt(int address) {
        int fa = fieldAttributeAddress(address);
        return fa < 0 ? 0 : cells[fa].fa;
    }

    /** The address of the attribute cell of the field holding an address, or -1 when unformatted. */
    public synchronized int fieldAttributeAddress(int address) {
        int size = rows * cols;
        for (int i = 0; i < size; i++) {
            int a = Math.floorMod(address - i, size);
            if (cells[a].isFieldAttribute()) {
                return a;
            }
        }
        return -1;
    }

    /** The first data address of the field holding an address (0 on an unformatted screen). */
    public synchronized int fieldStart(int address) {
        return (fieldAttributeAddress(address) + 1) % (rows * cols);
    }

    /** The number of data cells of the field holding an address. */
    public synchronized int fieldLength(int address) {
        int size = rows * cols;
        int start = fieldStart(address);
        int length = 0;
        while (length < size && !cells[(start + length) % size].isFieldAttribute()) {
            length++;
        }
        return length;
    }

    /** True for an attribute cell or a cell of a protected field. */
    public synchronized boolean isProtected(int address) {
        return getCell(address).isFieldAttribute()
                || DS3270Constants.faIsProtected(getFieldAttributeAt(address) & 0xFF);
    }

    /** True for an attribute cell, a null or a space. */
    public synchronized boolean isBlank(int address) {
        ExtendedAttribute cell = getCell(address);
        return cell.isFieldAttribute() || cell.ucs4 == ' '
                || (cell.ucs4 == 0 && (cell.ec == 0 || cell.ec == 0x40));
    }

    /** Sets the MDT of the field holding an address. */
    public synchronized void setModified(int address) {
        int fa = fieldAttributeAddress(address);
        if (fa >= 0) {
            cells[fa].fa |= DS3270Constants.FA_MODIFY;
        }
    }

    /**
     * The first data address of the next unprotected field after an address, or -1 when there is
     * none.
     */
    public synchronized int nextUnprotectedField(int address) {
        int size = rows * cols;
        for (int i = 1; i <= size; i++) {
            int a = (address + i) % size;
            int next = (a + 1) % size;
            if (cells[a].isFieldAttribute() && !DS3270Constants.faIsProtected(cells[a].fa)
                    && !cells[next].isFieldAttribute()) {
                return next;
            }
        }
        return -1;
    }

    public synchronized void markChanged(int address) {
        int a = Math.floorMod(address, rows * cols);
        changedFrom = changedFrom < 0 ? a : Math.min(changedFrom, a);
        changedTo = Math.max(changedTo, a);
    }

    public synchronized void markAllChanged() {
        changedFrom = 0;
        changedTo = rows * cols - 1;
    }

    /**
     * Reports to the listener what changed since the last report: the size, the changed area and
     * the cursor. The listener is called without this buffer's lock held.
     */
    public void updateDisplaySnapshot() {
        int oldCursor;
        int newCursor;
        int from;
        int to;
        int r;
        int c;
        boolean resized;
        synchronized (this) {
            resized = rows != shownRows || cols != shownCols;
            r = shownRows = rows;
            c = shownCols = cols;
            from = changedFrom;
            to = changedTo;
            changedFrom = changedTo = -1;
            oldCursor = shownCursor;
            newCursor = shownCursor = cursor;
        }
        Listener l = listener;
        if (l == null) {
            return;
        }
        if (resized) {
            l.screenResized(r, c);
        }
        if (from >= 0) {
            l.screenChanged(from / c, from % c, to / c, to % c, from == 0 && to == r * c - 1);
        }
        if (oldCursor != newCursor) {
            l.cursorMoved(oldCursor, newCursor);
        }
    }

    /**
     * Shows NVT (line mode) text at the cursor: CR goes to column 0, LF to the next row, and the
     * screen scrolls up at the bottom.
     */
    public synchronized void putNvtText(String text) {
        for (char c : text.toCharArray()) {
            putNvtChar(c);
        }
    }

    private void putNvtChar(char c) {
        int size = rows * cols;
        if (c == '\r') {
            cursor -= cursor % cols;
        } else if (c == '\n') {
            lineFeed();
        } else if (c == '\b') {
            cursor -= cursor % cols > 0 ? 1 : 0;
        } else if (c >= ' ') {
            cells[cursor].clear();
            cells[cursor].ucs4 = c;
            markChanged(cursor);
            if (cursor % cols == cols - 1) {
                cursor -= cols - 1;
                lineFeed();
            } else {
                cursor = (cursor + 1) % size;
            }
        }
    }

    private void lineFeed() {
        if (cursor / cols < rows - 1) {
            cursor += cols;
            return;
        }
        int size = rows * cols;
        for (int i = 0; i < size - cols; i++) {
            cells[i].copyFrom(cells[i + cols]);
        }
        for (int i = size - cols; i < size; i++) {
            cells[i].clear();
        }
        markAllChanged();
    }

    // --- Entry assist (document mode); columns are 1-based ---

    public synchronized boolean isEntryAssistDOCmode() {
        return entryAssistDOCmode;
    }

    public synchronized void setEntryAssistDOCmode(boolean flag) {
        entryAssistDOCmode = flag;
    }

    public synchronized boolean isEntryAssistWordWrap() {
        return entryAssistWordWrap;
    }

    public synchronized void setEntryAssistWordWrap(boolean flag) {
        entryAssistWordWrap = flag;
    }

    public synchronized int getEntryAssistStartColumn() {
        return entryAssistStartColumn;
    }

    public synchronized void setEntryAssistStartColumn(int column) {
        entryAssistStartColumn = column;
    }

    public synchronized int getEntryAssistEndColumn() {
        return entryAssistEndColumn;
    }

    public synchronized void setEntryAssistEndColumn(int column) {
        entryAssistEndColumn = column;
    }

    public synchronized int[] getEntryAssistTabStops() {
        return entryAssistTabStops.clone();
    }

    public synchronized void setEntryAssistTabStops(int[] tabStops) {
        entryAssistTabStops = tabStops != null ? tabStops.clone() : new int[0];
    }

    /** The address of the entry-assist start column on the row after an address. */
    public synchronized int nextRowStart(int address) {
        return ((address / cols + 1) % rows) * cols + entryAssistStartColumn - 1;
    }

    /**
     * Moves the cursor to the start of the next word in an unprotected field; when asked, it stops
     * at the entry-assist start column of the next row instead.
     */
    public void processWordTab(boolean stopAtStartCol) {
        synchronized (this) {
            int size = rows * cols;
            for (int i = 1; i < size; i++) {
                int a = (cursor + i) % size;
                boolean rowStart = stopAtStartCol && a / cols != cursor / cols
                        && a % cols == entryAssistStartColumn - 1;
                if (!isProtected(a) && (rowStart || (!isBlank(a) && isBlank(a - 1)))) {
                    cursor = a;
                    break;
                }
            }
        }
        updateDisplaySnapshot();
    }

    /**
     * Deletes the word at the cursor and the blanks after it, shifting the rest of the field left,
     * and sets the field's MDT.
     */
    public void processDeleteWord() {
        synchronized (this) {
            if (isProtected(cursor)) {
                return;
            }
            int size = rows * cols;
            int start = fieldStart(cursor);
            int length = fieldLength(cursor);
            int from = Math.floorMod(cursor - start, size);
            while (from > 0 && !isBlank(start + from) && !isBlank(start + from - 1)) {
                from--;
            }
            int to = from;
            while (to < length && !isBlank(start + to)) {
                to++;
            }
            while (to < length && isBlank(start + to)) {
                to++;
            }
            for (int i = from; i < length; i++) {
                ExtendedAttribute cell = getCell(start + i);
                if (i + to - from < length) {
                    cell.copyFrom(getCell(start + i + to - from));
                } else {
                    cell.clear();
                }
                markChanged(start + i);
            }
            setModified(start);
            cursor = (start + from) % size;
        }
        updateDisplaySnapshot();
    }
}
