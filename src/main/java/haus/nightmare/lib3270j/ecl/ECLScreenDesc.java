package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.Telnet3270Client;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen Description for {@code ECLSession}.
 *
 * <p>Describes screen matching criteria for ECL commands such as
 * {@code waitForScreen()}. Allows specifying conditions like:
 * <ul>
 *   <li>Specific text at specific positions</li>
 *   <li>Cursor position</li>
 *   <li>Field counts</li>
 *   <li>OIA (Operator Information Area) status</li>
 * </ul>
 *
 * @see ECLSession
 * @see ECLPS
 */
public class ECLScreenDesc {

    /** Screen condition functional interface */
    private interface ScreenCondition {
        /**
         * Either argument may be null, and each condition decides whether a missing PS or OIA
         * counts as a match.
         */
        boolean matches(ECLPS ps, ECLOIA oia);
    }

    /** List of conditions that must match */
    private final List<ScreenCondition> conditions;

    /**
     * Creates an empty ScreenDesc.
     */
    public ECLScreenDesc() {
        this.conditions = new ArrayList<>();
    }

    /**
     * Clears all conditions.
     */
    public synchronized void Clear() {
        conditions.clear();
    }

    /**
     * Clears all conditions.
     *
     * @see #Clear()
     */
    public synchronized void clear() {
        Clear();
    }

    /**
     * Adds a condition requiring specific text anywhere on the screen.
     *
     * @param text the text to find
     */
    public synchronized void AddString(final String text) {
        // Null or empty text adds nothing and returns silently. A desc built only from such calls
        // stays empty and therefore matches every screen.
        if (text == null || text.isEmpty()) {
            return;
        }
        // The text may sit anywhere on the screen, and a missing PS fails the condition.
        conditions.add((ps, oia) -> {
            if (ps == null) return false;
            return ps.searchString(text) >= 0;
        });
    }

    /**
     * Adds a condition requiring specific text anywhere on the screen.
     *
     * @param text the text to find
     * @see #AddString(String)
     */
    public synchronized void addString(String text) {
        AddString(text);
    }

    /**
     * Adds a condition requiring specific text at a specific position.
     *
     * @param text the text to match
     * @param row row (1-based)
     * @param col column (1-based)
     */
    public synchronized void AddString(final String text, final int row, final int col) {
        AddString(text, row, col, true);
    }

    /**
     * Adds a condition requiring specific text at a specific position.
     *
     * @param text the text to match
     * @param row row (1-based)
     * @param col column (1-based)
     * @see #AddString(String, int, int)
     */
    public synchronized void addString(String text, int row, int col) {
        AddString(text, row, col);
    }

    /**
     * Adds a condition requiring specific text at a specific position.
     *
     * @param text the text to match
     * @param row row (1-based)
     * @param col column (1-based)
     * @param caseSensitive whether the match is case-sensitive
     */
    public synchronized void AddString(final String text, final int row, final int col,
                                       final boolean caseSensitive) {
        if (text == null || text.isEmpty()) {
            return;
        }
        conditions.add((ps, oia) -> {
            if (ps == null) return false;
            // Converts 1-based to 0-based and clamps zero or negative values to 0. For example,
            // "READY" at row 3, col 10 reads getString(2, 9, 5).
            int startRow = row > 0 ? row - 1 : 0;
            int startCol = col > 0 ? col - 1 : 0;
            String screenText = ps.getString(startRow, startCol, text.length());
            if (caseSensitive) {
                return text.equals(screenText);
            }
            // If getString returns null, both equals and equalsIgnoreCase return false, so the
            // condition fails instead of throwing.
            return text.equalsIgnoreCase(screenText);
        });
    }

    /**
     * Adds a condition requiring specific text at a specific position.
     *
     * @param text the text to match
     * @param row row (1-based)
     * @param col column (1-based)
     * @param caseSensitive whether the match is case-sensitive
     * @see #AddString(String, int, int, boolean)
     */
    public synchronized void addString(String text, int row, int col, boolean caseSensitive) {
        AddString(text, row, col, caseSensitive);
    }

    /**
     * Adds a condition requiring text at a specific screen position.
     *
     * @param text the text to match
     * @param pos screen position (1-based)
     * @param caseSensitive whether the match is case-sensitive
     */
    public synchronized void AddString(final String text, final int pos, final boolean caseSensitive) {
        if (text == null || text.isEmpty()) {
            return;
        }
        conditions.add((ps, oia) -> {
            if (ps == null) return false;
            // Position is linear and 1-based. For example, pos 81 reads text.length() characters
            // from offset 80, and pos 0 or below is treated as 1.
            String screenText = ps.getString(pos > 0 ? pos - 1 : 0, text.length());
            if (caseSensitive) {
                return text.equals(screenText);
            }
            return text.equalsIgnoreCase(screenText);
        });
    }

    /**
     * Adds a condition requiring text at a specific position.
     *
     * @param text the text to match
     * @param pos screen position (1-based)
     * @param caseSensitive whether the match is case-sensitive
     * @see #AddString(String, int, boolean)
     */
    public synchronized void addString(String text, int pos, boolean caseSensitive) {
        AddString(text, pos, caseSensitive);
    }

    /**
     * Adds a condition requiring text in a rectangular area.
     *
     * @param text the text to match
     * @param startRow start row (1-based)
     * @param startCol start column (1-based)
     * @param endRow end row (1-based)
     * @param endCol end column (1-based)
     * @param caseSensitive whether the match is case-sensitive
     */
    public synchronized void AddStringInRect(final String text, final int startRow, final int startCol,
                                            final int endRow, final int endCol, final boolean caseSensitive) {
        if (text == null || text.isEmpty()) {
            return;
        }
        conditions.add((ps, oia) -> {
            if (ps == null) return false;
            int sRow = startRow > 0 ? startRow - 1 : 0;
            int sCol = startCol > 0 ? startCol - 1 : 0;
            int eRow = endRow > 0 ? endRow - 1 : 0;
            int eCol = endCol > 0 ? endCol - 1 : 0;
            // Both corners go through the same 1-based to 0-based clamp. The text may appear
            // anywhere inside the copied rectangle, not only at its start.
            String rectText = ps.copyString(sRow, sCol, eRow, eCol);
            if (rectText == null) return false;
            if (caseSensitive) {
                return rectText.contains(text);
            }
            // Both sides are lowercased with the default locale, so case folding follows that
            // locale.
            return rectText.toLowerCase().contains(text.toLowerCase());
        });
    }

    /**
     * Adds a condition requiring text in a rectangular area.
     *
     * @param text the text to match
     * @param startRow start row (1-based)
     * @param startCol start column (1-based)
     * @param endRow end row (1-based)
     * @param endCol end column (1-based)
     * @param caseSensitive whether the match is case-sensitive
     * @see #AddStringInRect(String, int, int, int, int, boolean)
     */
    public synchronized void addStringInRect(String text, int startRow, int startCol, int endRow, int endCol,
                                            boolean caseSensitive) {
        AddStringInRect(text, startRow, startCol, endRow, endCol, caseSensitive);
    }

    /**
     * Adds a condition requiring the cursor at a specific position.
     *
     * @param row row (1-based)
     * @param col column (1-based)
     */
    public synchronized void AddCursorPos(final int row, final int col) {
        conditions.add((ps, oia) -> {
            if (ps == null) return false;
            int expectedRow = row > 0 ? row - 1 : 0;
            int expectedCol = col > 0 ? col - 1 : 0;
            int cursorRow = ps.getCursorRow();
            int cursorCol = ps.getCursorCol();
            // Both sides are 0-based. Row 1 col 1, or any value below 1, expects cursor row 0 col
            // 0.
            return cursorRow == expectedRow && cursorCol == expectedCol;
        });
    }

    /**
     * Adds a condition requiring the cursor at a specific position.
     *
     * @param row row (1-based)
     * @param col column (1-based)
     * @see #AddCursorPos(int, int)
     */
    public synchronized void addCursorPos(int row, int col) {
        AddCursorPos(row, col);
    }

    /**
     * Adds a condition requiring the cursor at a specific position.
     *
     * @param pos cursor position (1-based)
     */
    public synchronized void AddCursorPos(final int pos) {
        conditions.add((ps, oia) -> {
            if (ps == null) return false;
            int expectedPos = pos > 0 ? pos - 1 : 0;
            // A pos of 1 or below expects cursor position 0.
            return ps.getCursorPos() == expectedPos;
        });
    }

    /**
     * Adds a condition requiring the cursor at a specific position.
     *
     * @param pos cursor position (1-based)
     * @see #AddCursorPos(int)
     */
    public synchronized void addCursorPos(int pos) {
        AddCursorPos(pos);
    }

    /**
     * Adds a condition requiring a specific number of fields.
     *
     * @param count expected field count
     */
    public synchronized void AddNumFields(final int count) {
        conditions.add((ps, oia) -> {
            if (ps == null) return false;
            // Counts every field, protected or not. AddNumInputFields counts only unprotected
            // fields.
            return ps.getFieldList().getFieldCount() == count;
        });
    }

    /**
     * Adds a condition requiring a specific number of fields.
     *
     * @param count expected field count
     * @see #AddNumFields(int)
     */
    public synchronized void addNumFields(int count) {
        AddNumFields(count);
    }

    /**
     * Adds a condition requiring a specific number of input fields.
     *
     * @param count expected input field count
     */
    public synchronized void AddNumInputFields(final int count) {
        conditions.add((ps, oia) -> {
            if (ps == null) return false;
            int inputCount = 0;
            for (ECLField field : ps.getFieldList().getFields()) {
                // Only unprotected fields are counted as input fields.
                if (!field.isProtected()) {
                    inputCount++;
                }
            }
            return inputCount == count;
        });
    }

    /**
     * Adds a condition requiring a specific number of input fields.
     *
     * @param count expected input field count
     * @see #AddNumInputFields(int)
     */
    public synchronized void addNumInputFields(int count) {
        AddNumInputFields(count);
    }

    /**
     * Adds a condition requiring a specific OIA status.
     *
     * @param status expected status (use ECLOIA inhibit flags)
     */
    public synchronized void AddOIAStatus(final int status) {
        conditions.add((ps, oia) -> {
            // A missing OIA counts as a match, while every PS-based condition fails on a missing
            // PS. A desc holding only OIA conditions therefore matches when no OIA is available.
            if (oia == null) return true; // No OIA means no condition
            // This compares the whole inhibit value for exact equality rather than testing a bit,
            // so a status with extra flags set does not match.
            return oia.getInputInhibited() == status;
        });
    }

    /**
     * Adds a condition requiring a specific OIA status.
     *
     * @param status expected status (use ECLOIA inhibit flags)
     * @see #AddOIAStatus(int)
     */
    public synchronized void addOIAStatus(int status) {
        AddOIAStatus(status);
    }

    /**
     * Checks if the screen matches all conditions.
     *
     * @param ps presentation space
     * @param oia operator information area
     * @return true if all conditions match
     */
    public synchronized boolean Matches(final ECLPS ps, final ECLOIA oia) {
        // An empty desc matches anything, including a null PS and OIA. The loop below would give
        // the same result.
        if (conditions.isEmpty()) {
            return true;
        }
        // Conditions run in the order they were added and stop at the first failure. All of this
        // runs under this desc's lock, so no condition can be added or cleared mid-check.
        for (ScreenCondition condition : conditions) {
            if (!condition.matches(ps, oia)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if the screen matches all conditions.
     *
     * @param ps presentation space
     * @param oia operator information area
     * @return true if all conditions match
     * @see #Matches(ECLPS, ECLOIA)
     */
    public boolean matches(ECLPS ps, ECLOIA oia) {
        // This method is not synchronized itself; the lock is taken inside Matches.
        return Matches(ps, oia);
    }

    /**
     * Checks if the screen matches all conditions.
     *
     * @param session ECL session
     * @return true if all conditions match
     */
    public boolean Matches(final ECLSession session) {
        // A null session never matches, even when the desc is empty and would otherwise match
        // anything.
        if (session == null) {
            return false;
        }
        // PS and OIA are read from the session before this desc's lock is taken.
        return Matches(session.GetPS(), session.GetOIA());
    }

    /**
     * Checks if the screen matches all conditions.
     *
     * @param session ECL session
     * @return true if all conditions match
     * @see #Matches(ECLSession)
     */
    public boolean matches(ECLSession session) {
        return Matches(session);
    }

    /**
     * Checks if the screen matches all conditions.
     *
     * @param client Telnet3270 client
     * @return true if all conditions match
     */
    public boolean Matches(final Telnet3270Client client) {
        if (client == null) {
            return false;
        }
        // A null client never matches. PS and OIA are taken from the client before the lock is
        // taken.
        return Matches(client.getPS(), client.getOIA());
    }

    /**
     * Checks if the screen matches all conditions.
     *
     * @param client Telnet3270 client
     * @return true if all conditions match
     * @see #Matches(Telnet3270Client)
     */
    public boolean matches(Telnet3270Client client) {
        return Matches(client);
    }

    /**
     * Returns the number of conditions.
     *
     * @return condition count
     */
    public synchronized int getConditionCount() {
        return conditions.size();
    }
}
