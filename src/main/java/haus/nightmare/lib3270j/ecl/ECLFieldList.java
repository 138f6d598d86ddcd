/*
 * Splits a formatted screen buffer into one field per field attribute cell and answers lookups
 * over that list: by address or row and column, by neighbour, or by contained text. refresh
 * rebuilds the list and runs once from the constructor. Lookups only search the list that refresh
 * left, so they go stale until refresh is called again after the screen changes. Every method that
 * touches the list synchronises on this object, and each capitalised method delegates to its
 * lowercase form.
 */
package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ECLFieldList {
    private final ECLPS  ps;
    private final ScreenBuffer screen;
    /**
     * Kept in ascending attribute address, since refresh scans from cell 0 upward;
     * findField(String) depends on that order.
     */
    private final List<ECLField> fields = new ArrayList<>();

    public ECLFieldList(final ECLPS ps, final ScreenBuffer screen) {
        this.ps = ps;
        this.screen = screen;
        refresh();
    }

    /**
     * An unformatted, null or zero-sized screen, or one without attribute cells, leaves the list
     * empty, so lookups then return null, 0 or an empty list.
     */
    public synchronized void refresh() {
        fields.clear();

        if (screen == null || !screen.isFormatted()) {
            return;
        }

        final int totalCells = screen.getRows() * screen.getCols();
        if (totalCells <= 0) return;

        // Gather all absolute FA positions in order.
        final List<Integer> faPositions = new ArrayList<>();
        for (int i = 0; i < totalCells; i++) {
            if (screen.getCell(i).isFieldAttribute()) {
                faPositions.add(i);
            }
        }

        if (faPositions.isEmpty()) return;

        // Build fields from consecutive FA pairs (with wrap-around).
        final int n = faPositions.size();
        // Each attribute pairs with the next one, and the last pairs with the first, so the final
        // field wraps past the end of the buffer; a lone attribute pairs with itself.
        for (int i = 0; i < n; i++) {
            final int faAddr      = faPositions.get(i);
            // Example on 1920 cells with attributes at 0, 100 and 500: the field at 100 gets data
            // 101..499 and length 399, and the field at 500 gets data 501..1919 and length 1920 -
            // 500 - 1 + 0 = 1419. A lone attribute at 10 gets data from 11 round to 9 and length
            // 1919.
            final int nextFaAddr  = faPositions.get((i + 1) % n);

            // Data starts just after the FA cell.
            final int dataStart   = (faAddr + 1) % totalCells;
            // Data ends just before the next FA (or at the last cell when the next FA is at address 0).
            final int dataEnd     = (nextFaAddr == 0) ? totalCells - 1 : nextFaAddr - 1;
            // Compute length carefully, accounting for wrap-around.
            final int length      = (nextFaAddr > faAddr)
                    ? nextFaAddr - faAddr - 1
                    : totalCells - faAddr - 1 + nextFaAddr;

            // The start is the attribute cell itself, so each attribute cell lies in the field it
            // begins.
            final byte faByte = screen.getCell(faAddr).fa;
            fields.add(new ECLField(ps, faAddr, dataStart, dataEnd, length, faByte));
        }
    }

    public void Refresh() { refresh(); }

    public synchronized int getFieldCount() { return fields.size(); }
    public int GetFieldCount() { return getFieldCount(); }

    /**
     * A copy taken under the lock, so callers can iterate it while another thread refreshes.
     */
    public synchronized List<ECLField> getFields() {
        return Collections.unmodifiableList(new ArrayList<>(fields));
    }
    public List<ECLField> GetFields() { return getFields(); }

    public synchronized ECLField getFirstField() {
        return fields.isEmpty() ? null : fields.get(0);
    }
    public ECLField GetFirstField() { return getFirstField(); }

    /**
     * Does not wrap: the last field and an unmatched field yield null, and a null current yields
     * the first field. Matching on start address as well lets a field object from an earlier
     * refresh find its successor.
     */
    public synchronized ECLField getNextField(final ECLField current) {
        if (current == null || fields.isEmpty()) return getFirstField();

        for (int i = 0; i < fields.size(); i++) {
            final ECLField f = fields.get(i);
            // Match by equality or start address.
            if (f.equals(current) || f.getStart() == current.getStart()) {
                if (i + 1 < fields.size()) return fields.get(i + 1);
                return null;
            }
        }
        return null;
    }
    public ECLField GetNextField(final ECLField current) { return getNextField(current); }

    /**
     * Returns the first field in list order whose range holds the address; a start greater than
     * the end marks a range wrapping past the last cell, which matches at either end.
     */
    public synchronized ECLField findField(final int screenAddress) {
        if (fields.isEmpty() || screen == null) return null;
        final int total = screen.getRows() * screen.getCols();
        if (total <= 0) return null;

        // Example on 1920 cells: -1 becomes 1919 and 1920 becomes 0.
        final int normalised = ((screenAddress % total) + total) % total;
        for (final ECLField f : fields) {
            final int start = f.getStart();
            final int end   = f.getEnd();
            // An address on a field attribute cell matches the field that attribute begins.
            if (start <= end) {
                if (normalised >= start && normalised <= end) return f;
            } else {
                // Wrapping field.
                if (normalised >= start || normalised <= end) return f;
            }
        }
        return null;
    }
    public ECLField FindField(final int address) { return findField(address); }

    /**
     * There is no range check: row 0, column 85 on 80 columns is address 85, which is in row 1,
     * and addresses past the end wrap.
     */
    public ECLField findField(final int row, final int col) {
        if (screen == null) return null;
        return findField(row * screen.getCols() + col);
    }
    public ECLField FindField(final int row, final int col) { return findField(row, col); }

    /**
     * Unlike getNextField this wraps, giving the last field for the first; a null current, an
     * empty list or no match yields null.
     */
    public synchronized ECLField getPreviousField(final ECLField current) {
        if (current == null || fields.isEmpty()) return null;
        for (int i = 0; i < fields.size(); i++) {
            final ECLField f = fields.get(i);
            if (f.equals(current) || f.getStart() == current.getStart()) {
                if (i > 0) return fields.get(i - 1);
                return fields.get(fields.size() - 1);
            }
        }
        return null;
    }
    public ECLField GetPreviousField(final ECLField current) { return getPreviousField(current); }

    public ECLField findFieldAt(final int address) { return findField(address); }
    public ECLField FindFieldAt(final int address) { return findFieldAt(address); }

    public ECLField findFieldAt(final int row, final int col) { return findField(row, col); }
    public ECLField FindFieldAt(final int row, final int col) { return findFieldAt(row, col); }

    /**
     * Holding the lock across both lookups stops a refresh from running between them; the nested
     * synchronised calls re-enter the same monitor.
     */
    public synchronized ECLField findPrevField(final int address) {
        final ECLField current = findField(address);
        if (current == null) return null;
        return getPreviousField(current);
    }
    public ECLField FindPrevField(final int address) { return findPrevField(address); }

    public synchronized ECLField findNextField(final int address) {
        final ECLField current = findField(address);
        if (current == null) return null;
        return getNextField(current);
    }
    public ECLField FindNextField(final int address) { return findNextField(address); }

    /**
     * Find the first field whose text content contains the given string,
     * starting the search at startAddress (wrap-around search).
     */
    public synchronized ECLField findField(final String search, final int startAddress) {
        // A null screen leaves the list empty, so this return comes before screen is used.
        if (search == null || search.isEmpty() || fields.isEmpty()) return null;

        final int total = screen.getRows() * screen.getCols();
        if (total <= 0) return null;
        final int normalised = ((startAddress % total) + total) % total;

        // Find the index of first field at or after startAddress.
        int startIdx = 0;
        // Example with starts 0, 100 and 500 and address 300: the search begins at 500 and wraps
        // to 0 and 100, so the field holding the address is tried last. If every start is below
        // the address, startIdx stays 0.
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getStart() >= normalised) {
                startIdx = i;
                break;
            }
        }

        // Search forward from startIdx, then wrap.
        for (int i = startIdx; i < fields.size(); i++) {
            final ECLField f = fields.get(i);
            if (f.getText().contains(search)) return f;
        }
        // Matching is case-sensitive String.contains on each field's text, and each field is tried
        // once.
        for (int i = 0; i < startIdx; i++) {
            final ECLField f = fields.get(i);
            if (f.getText().contains(search)) return f;
        }
        return null;
    }
    public ECLField FindField(final String search, final int startAddress) { return findField(search, startAddress); }
}
