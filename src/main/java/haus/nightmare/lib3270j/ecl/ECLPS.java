package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.input.InputProcessor;
import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>
 * An abstraction of the presentation space object.
 * </p>
 *
 * <p>
 * This object models the mainframe screen composed of characters and some
 * control attributes. Input is passed to the host through an instance of
 * {@code InputProcessor}.
 * </p>
 */
public class ECLPS implements ECLConstants {

	private final ScreenBuffer screen;
	private final InputProcessor inputProcessor;
	private final EbcdicTranslator translator;

	private final ECLFieldList fieldList;

	/**
	 * This is the default constructor for the PS object.
	 *
	 * @param screen
	 * @param inputProcessor
	 * @param translator
	 */
	public ECLPS(ScreenBuffer screen, InputProcessor inputProcessor,
			EbcdicTranslator translator) {
		this.screen = screen;
		this.inputProcessor = inputProcessor;
		this.translator = translator;
		this.fieldList = new ECLFieldList(this, screen);
	}

	public ScreenBuffer getScreenBuffer() {
		return screen;
	}

	public InputProcessor getInputProcessor() {
		return inputProcessor;
	}

	public EbcdicTranslator getTranslator() {
		return translator;
	}

	public ECLFieldList getFieldList() {
		// The same list instance is refreshed on every call, so a reference kept from an earlier
		// call sees the current screen's fields. All field lookups here go through this method.
		fieldList.refresh();
		return fieldList;
	}

	private boolean nvtMode = false;

	public boolean isNVTmode() {
		// Check whether the input processor is currently in Network Virtual
		// Terminal mode (line mode)
		// or the internal nvtMode flag is set
		if (inputProcessor != null && inputProcessor.isNvtMode()) {
			// NVT mode reported by the input processor takes precedence. setNVTmode(false) cannot
			// clear it while the processor reports that mode.
			return true;
		}
		return nvtMode;
	}

	public void setNVTmode(boolean nvtMode) {
		this.nvtMode = nvtMode;
	}

	// --- Screen properties ---

	public int getSize() {
		// The total cell count. Every linear address used in this class lies between 0 and this
		// value minus 1.
		return screen.getRows() * screen.getCols();
	}

	public int getRows() {
		return screen.getRows();
	}

	public int getCols() {
		return screen.getCols();
	}

	public int getCursorPos() {
		return screen.getCursorAddress();
	}

	public int getCursorRow() {
		return screen.getCursorRow();
	}

	public int getCursorCol() {
		return screen.getCursorCol();
	}

	/**
	 * Sets the cursor position.
	 *
	 * @param address
	 *            the new cursor position (0-based).
	 */
	public void setCursorPos(int address) {
		screen.setCursorAddress(address);
	}

	/**
	 * Sets the cursor position by row and column.
	 *
	 * @param row
	 *            the new cursor row position (0-based).
	 * @param col
	 *            the new cursor column position (0-based).
	 */
	public void setCursorPos(int row, int col) {
		// Row and column are 0-based here.
		int address = screen.rowColToAddress(row, col);
		screen.setCursorAddress(address);
	}

	// --- Data retrieval ---

	/**
	 * Retrieves data from the specified plane starting at the given address.
	 *
	 * @param plane
	 *            the plane to retrieve (1=text, 2=foreground color,
	 *            3=graphic rendition, 4=character set, 5=field attribute).
	 * @param chars
	 *            the char array for data.
	 * @param start
	 *            the starting address (0-based).
	 * @param count
	 *            the number of characters to retrieve.
	 * @return the number of characters retrieved.
	 */
	public synchronized int getPlane(int plane, char[] chars, int start,
			int count) {
		if (chars == null || screen == null || count <= 0)
			return 0;
		int size = screen.getRows() * screen.getCols();
		if (size <= 0)
			return 0;
		// Folds any start, including a negative one, into 0..size-1. For example, with size 1920,
		// start -1 becomes 1919 and start 1925 becomes 5.
		start = ((start % size) + size) % size;
		// Never writes past the caller's array. The return value is how many entries were filled,
		// which can be less than count.
		int limit = Math.min(count, chars.length);
		for (int i = 0; i < limit; i++) {
			// Reading past the last cell continues at cell 0. For example, start 1918 with count 4
			// reads cells 1918, 1919, 0 and 1.
			int addr = (start + i) % size;
			ExtendedAttribute ea = screen.getCell(addr);
			switch (plane) {
			case 1: // Text plane
				// Attribute cells show as blanks in the text plane. Otherwise a Unicode value
				// takes precedence over the EBCDIC code, and a cell with neither is a blank.
				if (ea.isFieldAttribute()) {
					chars[i] = ' ';
				} else if (ea.ucs4 != 0) {
					chars[i] = (char) ea.ucs4;
				} else if (ea.ec != 0) {
					chars[i] = translator.ebcdicToUnicode(ea.ec & 0xFF);
				} else {
					chars[i] = ' ';
				}
				break;
			case 2: // Foreground color plane
				chars[i] = (char) (ea.fg & 0xFF);
				break;
			case 3: // Graphic rendition plane
				chars[i] = (char) (ea.gr & 0xFF);
				break;
			case 4: // Character set plane
				chars[i] = (char) (ea.cs & 0xFF);
				break;
			case 5: // Field Attribute plane
				// Cells that are not field attributes give 0 in this plane. Unknown plane numbers
				// give blanks instead.
				chars[i] = ea.isFieldAttribute() ? (char) (ea.fa & 0xFF) : 0;
				break;
			default:
				chars[i] = ' ';
				break;
			}
		}
		return limit;
	}

	/**
	 * Retrieves a string from the screen starting at the given address.
	 *
	 * @param address
	 *            the starting address (0-based).
	 * @param length
	 *            the number of characters to retrieve.
	 * @return the string content.
	 */
	public synchronized String getString(int address, int length) {
		if (length <= 0)
			return "";
		// A length greater than the screen size wraps and repeats the screen from the start. On a
		// 1920-cell screen, length 2000 ends with the first 80 cells again.
		char[] buffer = new char[length];
		getPlane(1, buffer, address, length);
		return new String(buffer);
	}

	/**
	 * Retrieves a string from the screen by row and column.
	 *
	 * @param row
	 *            the starting row (0-based).
	 * @param col
	 *            the starting column (0-based).
	 * @param length
	 *            the number of characters to retrieve.
	 * @return the string content.
	 */
	public String getString(int row, int col, int length) {
		return getString(screen.rowColToAddress(row, col), length);
	}

	// --- Data setting ---

	/**
	 * Moves the cursor to the specified address and types the text there.
	 *
	 * @param text
	 *            the string to set.
	 * @param address
	 *            the address to set the text at; wrapped into the screen size.
	 */
	public synchronized void setText(String text, int address) {
		if (text == null || text.isEmpty() || screen == null)
			return;

		// The address is wrapped into the screen and the cursor is placed once. Where each
		// character then lands is left to the input processor.
		int size = screen.getRows() * screen.getCols();
		if (size <= 0)
			return;

		// Move cursor
		setCursorPos(((address % size) + size) % size);

		// Type characters
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (inputProcessor != null) {
				inputProcessor.typeCharacter(c);
			}
		}
	}

	public void setText(String text, int row, int col) {
		setText(text, screen.rowColToAddress(row, col));
	}

	// --- Search methods ---

	/**
	 * Searches for a string in the presentation space.
	 *
	 * @param text
	 *            the string to search for.
	 * @param startRow
	 *            the starting row (0-based). Search begins at this position.
	 * @param startCol
	 *            the starting column (0-based). Search begins from this position.
	 * @param direction
	 *            1 for forward, any other value for backward.
	 * @param ignoreCase
	 *            if true, case-insensitive search.
	 * @return the match address (0-based) or -1 if not found.
	 */
	public synchronized int searchString(String text, int startRow, int startCol,
			int direction, boolean ignoreCase) {
		if (text == null || text.isEmpty() || screen == null)
			return -1;

		int rows = screen.getRows();
		int cols = screen.getCols();
		int size = rows * cols;

		if (size <= 0)
			return -1;

		// Row and column here are 0-based, unlike the SearchPS overloads. The modulo only brings
		// addresses beyond the screen back onto it.
		int startAddr = startRow * cols + startCol;
		startAddr = startAddr % size; // Wrap around if needed

		// Get whole screen as string for easier searching
		char[] buffer = new char[size];
		getPlane(1, buffer, 0, size);
		String screenContent = new String(buffer);

		// Both sides are lowercased so the comparison ignores case. The same applies in
		// SearchPSExt.
		if (ignoreCase) {
			screenContent = screenContent.toLowerCase();
			text = text.toLowerCase();
		}

		if (direction == 1) {
			// Tries each of the size addresses once, beginning at startAddr and wrapping past the
			// end of the screen.
			for (int i = 0; i < size; i++) {
				int current = (startAddr + i) % size;

				// Matches may wrap around the end of the screen
				if (matchesAt(screenContent, text, current, size)) {
					return current;
				}
			}
		} else {
			// A backward scan tests the start address itself first, then each preceding cell,
			// wrapping from cell 0 to the last cell.
			for (int i = 0; i < size; i++) {
				int current = (startAddr - i + size) % size;

				if (matchesAt(screenContent, text, current, size)) {
					return current;
				}
			}
		}

		return -1;
	}

	/**
	 * Overload searching forward from the top-left, case-sensitive.
	 */
	public int searchString(String text) {
		return searchString(text, 0, 0, 1, false);
	}

	/**
	 * Overload with default direction=1 (forward) and ignoreCase=false.
	 */
	public int searchString(String text, int row, int col) {
		return searchString(text, row, col, 1, false);
	}

	// SearchPS method prototypes

	/**
	 * Searches for a string within the PS, returning the first position if found.
	 * Case-sensitive, search direction down, first position searched is
	 * top-left.
	 *
	 * @param szSearch
	 *            the string to be searched for
	 * @return The position of the string (expected cursor position), or 0 if the
	 *         string was not found.
	 */
	public int SearchPS(String szSearch) {
		// Searches the whole screen from position 1 to the last position, with wrapping on. A
		// match found anywhere is therefore returned no matter where the scan starts.
		return SearchPSExt(szSearch, 1, this.getSize(), 1, false, true);
	}

	/**
	 * Overload of {@link #SearchPS(String)}
	 */
	public int searchPS(String szSearch) {
		return this.SearchPS(szSearch);
	}

	/**
	 * Searches for a string within the PS, starting from a specific position.
	 *
	 * @param szSearch
	 *            the string to be searched for
	 * @param uiPos
	 *            non-zero position at which to start search
	 * @return The position of the string (expected cursor position), or 0 if the
	 *         string was not found.
	 */
	public int SearchPS(String szSearch, int uiPos) {
		return SearchPSExt(szSearch, uiPos, this.getSize(), 1, false, true);
	}

	/**
	 * Overload of {@link #SearchPS(String, int)}
	 */
	public int searchPS(String szSearch, int uiPos) {
		return this.SearchPS(szSearch, uiPos);
	}

	/**
	 * Searches for a string within the PS, starting from a specific row and
	 * column (1-based).
	 *
	 * @param szSearch
	 *            the string to be searched for
	 * @param uiRow
	 *            non-zero row at which to start search (1-based index)
	 * @param uiCol
	 *            non-zero column at which to start search (1-based index)
	 * @return The position of the string (expected cursor position), or 0 if the
	 *         string was not found.
	 */
	public int SearchPS(String szSearch, int uiRow, int uiCol) {
		// Builds a 1-based linear position from 1-based row and column. For example, row 2, column
		// 1 on an 80-column screen gives 81, which SearchPSExt turns into index 80.
		int start = (uiRow - 1) * this.getCols() + uiCol;
		return SearchPSExt(szSearch, start, this.getSize(), 1, false, true);
	}

	/**
	 * Overload of {@link #SearchPS(String, int, int)}
	 */
	public int searchPS(String szSearch, int uiRow, int uiCol) {
		return this.SearchPS(szSearch, uiRow, uiCol);
	}

	/**
	 * Searches for a string within the PS, starting from a specific row and
	 * column (1-based).
	 *
	 * @param szSearch
	 *            the string to be searched for
	 * @param uiRow
	 *            non-zero row at which to start search (1-based index)
	 * @param uiCol
	 *            non-zero column at which to start search (1-based index)
	 * @param uiDirection
	 *            the direction of the search (1 = forward, otherwise backwards)
	 * @return The position of the string (expected cursor position), or 0 if the
	 *         string was not found.
	 */
	public int SearchPS(String szSearch, int uiRow, int uiCol, int uiDirection) {
		int start = (uiRow - 1) * this.getCols() + uiCol;
		return SearchPSExt(szSearch, start, this.getSize(), uiDirection, false, true);
	}

	/**
	 * Overload of {@link #SearchPS(String, int, int, int)}
	 */
	public int searchPS(String szSearch, int uiRow, int uiCol, int uiDirection) {
		return this.SearchPS(szSearch, uiRow, uiCol, uiDirection);
	}

	/**
	 * Searches for a string within the PS, starting from a specific row and
	 * column (1-based).
	 *
	 * @param szSearch
	 *            the string to be searched for
	 * @param uiRow
	 *            non-zero row at which to start search (1-based index)
	 * @param uiCol
	 *            non-zero column at which to start search (1-based index)
	 * @param uiDirection
	 *            the direction of the search (1 = forward, otherwise backwards)
	 * @param bCaseInsens
	 *            true if the search is case-insensitive
	 * @return The position of the string (expected cursor position), or 0 if the
	 *         string was not found.
	 */
	public int SearchPS(String szSearch, int uiRow, int uiCol, int uiDirection, boolean bCaseInsens) {
		int start = (uiRow - 1) * this.getCols() + uiCol;
		return SearchPSExt(szSearch, start, this.getSize(), uiDirection, bCaseInsens, true);
	}

	/**
	 * Overload of {@link #SearchPS(String, int, int, int, boolean)}
	 */
	public int searchPS(String szSearch, int uiRow, int uiCol, int uiDirection, boolean bCaseInsens) {
		return this.SearchPS(szSearch, uiRow, uiCol, uiDirection, bCaseInsens);
	}

	/**
	 * Searches for a string within the PS, within a given area.
	 *
	 * @param szSearch
	 *            the string to be searched for
	 * @param uiStartRow
	 *            non-zero row where the area starts (1-based index)
	 * @param uiStartCol
	 *            non-zero column where the area starts (1-based index)
	 * @param uiEndRow
	 *            non-zero row where the area ends (1-based index)
	 * @param uiEndCol
	 *            non-zero column where the area ends (1-based index)
	 * @return The position of the string (expected cursor position), or 0 if the
	 *         string was not found.
	 */
	public int SearchPS(String szSearch, int uiStartRow, int uiStartCol, int uiEndRow, int uiEndCol) {
		int start = (uiStartRow - 1) * this.getCols() + uiStartCol;
		int end = (uiEndRow - 1) * this.getCols() + uiEndCol;
		// Area searches pass bWrap = false, so the scan stops at the end position instead of
		// covering the whole screen.
		return SearchPSExt(szSearch, start, end, 1, false, false);
	}

	/**
	 * Overload of {@link #SearchPS(String, int, int, int, int)}
	 */
	public int searchPS(String szSearch, int uiStartRow, int uiStartCol, int uiEndRow, int uiEndCol) {
		return this.SearchPS(szSearch, uiStartRow, uiStartCol, uiEndRow, uiEndCol);
	}

	/**
	 * Searches for a string within the PS, with specified direction.
	 *
	 * @param szSearch
	 *            the string to be searched for
	 * @param uiStartRow
	 *            non-zero row where the area starts (1-based index)
	 * @param uiStartCol
	 *            non-zero column where the area starts (1-based index)
	 * @param uiEndRow
	 *            non-zero row where the area ends (1-based index)
	 * @param uiEndCol
	 *            non-zero column where the area ends (1-based index)
	 * @param uiDirection
	 *            the direction of the search (1 = forward, otherwise backwards)
	 * @return The position of the string (expected cursor position), or 0 if the
	 *         string was not found.
	 */
	public int SearchPS(String szSearch, int uiStartRow, int uiStartCol, int uiEndRow, int uiEndCol, int uiDirection) {
		int start = (uiStartRow - 1) * this.getCols() + uiStartCol;
		int end = (uiEndRow - 1) * this.getCols() + uiEndCol;
		return SearchPSExt(szSearch, start, end, uiDirection, false, false);
	}

	/**
	 * Overload of {@link #SearchPS(String, int, int, int, int, int)}
	 */
	public int searchPS(String szSearch, int uiStartRow, int uiStartCol, int uiEndRow, int uiEndCol, int uiDirection) {
		return this.SearchPS(szSearch, uiStartRow, uiStartCol, uiEndRow, uiEndCol, uiDirection);
	}

	/**
	 * Searches for a string within the PS, with specified direction.
	 *
	 * @param szSearch
	 *            the string to be searched for
	 * @param uiStartRow
	 *            non-zero row where the area starts (1-based index)
	 * @param uiStartCol
	 *            non-zero column where the area starts (1-based index)
	 * @param uiEndRow
	 *            non-zero row where the area ends (1-based index)
	 * @param uiEndCol
	 *            non-zero column where the area ends (1-based index)
	 * @param uiDirection
	 *            the direction of the search (1 = forward, otherwise backwards)
	 * @param bCaseInsens
	 *            true if the search is case-insensitive
	 * @return The position of the string (expected cursor position), or 0 if the
	 *         string was not found.
	 */
	public int SearchPS(String szSearch, int uiStartRow, int uiStartCol, int uiEndRow, int uiEndCol, int uiDirection,
			boolean bCaseInsens) {
		int start = (uiStartRow - 1) * this.getCols() + uiStartCol;
		int end = (uiEndRow - 1) * this.getCols() + uiEndCol;
		return SearchPSExt(szSearch, start, end, uiDirection, bCaseInsens, false);
	}

	/**
	 * Overload of {@link #SearchPS(String, int, int, int, int, int, boolean)}
	 */
	public int searchPS(String szSearch, int uiStartRow, int uiStartCol, int uiEndRow, int uiEndCol, int uiDirection,
			boolean bCaseInsens) {
		return this.SearchPS(szSearch, uiStartRow, uiStartCol, uiEndRow, uiEndCol, uiDirection, bCaseInsens);
	}

	/**
	 * Searches for a string within the PS, with specified direction.
	 *
	 * @param szSearch
	 *            the string to be searched for
	 * @param uiStartPos
	 *            the starting position of the search (1-based)
	 * @param uiEndPos
	 *            the end position of the search (1-based)
	 * @param uiDirection
	 *            the direction of the search (1 = forward, otherwise backwards)
	 * @param bCaseInsens
	 *            true if the search is case-insensitive
	 * @param bWrap
	 *            true if the search should wrap when it reaches end of PS
	 * @return The position of the string (expected cursor position), or 0 if the
	 *         string was not found.
	 */
	public synchronized int SearchPSExt(String szSearch, int uiStartPos, int uiEndPos, int uiDirection,
			boolean bCaseInsens, boolean bWrap) {
		if (szSearch == null || szSearch.isEmpty() || screen == null)
			return 0;
		int size = screen.getRows() * screen.getCols();
		if (size <= 0)
			return 0;
		// Turns the 1-based positions into 0-based indexes and clamps them onto the screen. A
		// position of 0 or below becomes the first cell, and one past the screen becomes the last,
		// so out-of-range input never throws here.
		int start = Math.max(0, Math.min(uiStartPos - 1, size - 1));
		int end = Math.max(0, Math.min(uiEndPos - 1, size - 1));
		char[] buffer = new char[size];
		getPlane(1, buffer, 0, size);
		String screenText = new String(buffer);
		String searchText = szSearch;
		if (bCaseInsens) {
			screenText = screenText.toLowerCase();
			searchText = searchText.toLowerCase();
		}
		// Bounds the scan to the requested area. With wrap on, every cell is tried exactly once.
		// Without wrap, a forward scan whose end lies before its start runs past the last cell and
		// continues from cell 0. For example, with size 1920, start 1900 and end 10, it tries 20 +
		// 11 = 31 cells: 1900..1919, then 0..10. A backward scan mirrors this: start 5 and end
		// 1915 try 5 + 1920 - 1915 + 1 = 11 cells, 5 down to 0, then 1919 down to 1915.
		int maxIterations = bWrap ? size : (uiDirection == 1 ? (end >= start ? end - start + 1 : size - start + end + 1)
				: (start >= end ? start - end + 1 : start + size - end + 1));
		if (uiDirection == 1) {
			for (int i = 0; i < maxIterations; i++) {
				int current = (start + i) % size;
				if (!bWrap && end >= start && current > end)
					break;
				// Only the start of a match is held to the area. The matched text itself may run
				// past end, and past the last cell into cell 0.
				if (matchesAt(screenText, searchText, current, size))
					return current + 1;
			}
		} else {
			for (int i = 0; i < maxIterations; i++) {
				int current = (start - i + size) % size;
				if (!bWrap && start >= end && current < end)
					break;
				// Returns the 1-based position of the match's first cell. This method returns 0
				// for "not found", unlike searchString, which is 0-based and returns -1.
				if (matchesAt(screenText, searchText, current, size))
					return current + 1;
			}
		}
		return 0;
	}

	/**
	 * Overload of {@link #SearchPSExt(String, int, int, int, boolean, boolean)}
	 */
	public int searchPSExt(String szSearch, int uiStartPos, int uiEndPos, int uiDirection, boolean bCaseInsens,
			boolean bWrap) {
		return this.SearchPSExt(szSearch, uiStartPos, uiEndPos, uiDirection, bCaseInsens, bWrap);
	}

	/**
	 * Searches for a string within the PS, using row and column parameters.
	 *
	 * @param szSearch
	 *            the string to be searched for
	 * @param uiStartRow
	 *            the starting row for searching (1-based index)
	 * @param uiStartCol
	 *            the starting column for searching (1-based index)
	 * @param uiEndRow
	 *            the ending row for searching (if bWrap is false)
	 * @param uiEndCol
	 *            the ending column for searching (if bWrap is false)
	 * @param uiDirection
	 *            the direction of the search (1 = forward, otherwise backwards)
	 * @param bCaseInsensitive
	 *            true if the search is case-insensitive
	 * @param bWrap
	 *            true if the search should wrap
	 * @return The position of the string (expected cursor position), or 0 if the
	 *         string was not found.
	 */
	public int SearchPSExt(String szSearch, int uiStartRow, int uiStartCol, int uiEndRow, int uiEndCol, int uiDirection,
			boolean bCaseInsensitive, boolean bWrap) {
		int cols = this.getCols();
		int start = (uiStartRow - 1) * cols + uiStartCol;
		int end = (uiEndRow - 1) * cols + uiEndCol;
		return SearchPSExt(szSearch, start, end, uiDirection, bCaseInsensitive, bWrap);
	}

	/**
	 * Overload of
	 * {@link #SearchPSExt(String, int, int, int, int, int, boolean, boolean)}
	 */
	public int searchPSExt(String szSearch, int uiStartRow, int uiStartCol, int uiEndRow, int uiEndCol, int uiDirection,
			boolean bCaseInsensitive, boolean bWrap) {
		return this.SearchPSExt(szSearch, uiStartRow, uiStartCol, uiEndRow, uiEndCol, uiDirection, bCaseInsensitive,
				bWrap);
	}

	/**
	 * Helper method to check if text matches at a specific position in a circular
	 * buffer.
	 */
	private boolean matchesAt(String screenContent, String searchText, int startPos, int totalSize) {
		int len = searchText.length();
		// Handle circular wrapping comparison
		for (int i = 0; i < len; i++) {
			// The modulo lets a match span from the last screen cell into the first. The index
			// stays in range only while startPos is between 0 and totalSize - 1, which the callers
			// here supply.
			int p = (startPos + i) % totalSize;
			if (screenContent.charAt(p) != searchText.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	// --- Copy Operations ---

	/**
	 * Extracts a string from the screen within a rectangular marked area.
	 *
	 * @param startRow
	 *            top-left row (0-based)
	 * @param startCol
	 *            top-left column (0-based)
	 * @param endRow
	 *            bottom-right row (0-based)
	 * @param endCol
	 *            bottom-right column (0-based)
	 * @return the extracted string with newlines separating rows
	 */
	public synchronized String copyString(int startRow, int startCol, int endRow, int endCol) {
		if (screen == null)
			return "";
		int rows = screen.getRows();
		int cols = screen.getCols();
		if (rows <= 0 || cols <= 0)
			return "";

		// Normalize coordinates
		int r1 = Math.max(0, Math.min(startRow, endRow));
		// Corners may be given in either order. Rows and columns are clamped to the screen, and if
		// both rows fall outside it the result is an empty string.
		int r2 = Math.min(rows - 1, Math.max(startRow, endRow));
		int c1 = Math.max(0, Math.min(startCol, endCol));
		int c2 = Math.min(cols - 1, Math.max(startCol, endCol));

		int width = Math.max(0, c2 - c1 + 1);
		StringBuilder result = new StringBuilder();

		// Each row contributes width cells and rows are joined by "\n", with no newline after the
		// last one. For example, rows 0 to 1 and columns 0 to 2 give two 3-character lines.
		for (int row = r1; row <= r2; row++) {
			char[] buffer = new char[width];
			getPlane(1, buffer, row * cols + c1, width);
			result.append(buffer);
			if (row < r2) {
				result.append("\n");
			}
		}
		return result.toString();
	}

	/**
	 * Extracts a string from the screen within a rectangular marked area.
	 *
	 * @param row
	 *            starting row (0-based)
	 * @param col
	 *            starting column (0-based)
	 * @param endRow
	 *            ending row (0-based)
	 * @param endCol
	 *            ending column (0-based)
	 * @return the extracted string
	 */
	public String CopyString(int row, int col, int endRow, int endCol) {
		return copyString(row, col, endRow, endCol);
	}

	// --- Paste Operations ---

	/**
	 * Pastes a string to the host at the specified starting position.
	 *
	 * @param szString
	 *            the String to paste
	 * @param uiRow
	 *            starting row
	 * @param uiCol
	 *            starting column
	 * @return the number of characters pasted
	 */
	public synchronized int pasteString(String szString, int uiRow, int uiCol) {
		if (szString == null || szString.isEmpty() || screen == null)
			return 0;
		int rows = screen.getRows();
		int cols = screen.getCols();
		if (rows <= 0 || cols <= 0)
			return 0;

		// Both LF and CRLF separate lines. Trailing empty lines are dropped by String.split, so
		// they neither move the row nor count toward the total.
		String[] lines = szString.split("\r?\n");
		int totalChars = 0;
		for (int line = 0; line < lines.length; line++) {
			// Row and column here are 0-based. Lines beyond the bottom row wrap to row 0.
			int row = (uiRow + line) % rows;
			String lineStr = lines[line];
			for (int i = 0; i < lineStr.length(); i++) {
				int col = uiCol + i;
				// Characters past the right edge are dropped; they are not carried to the next
				// row.
				if (col >= cols)
					break;
				int pos = row * cols + col;
				// On formatted screens, skip protected fields and attribute cells
				if (screen.isFormatted() && (DS3270Constants.faIsProtected(screen.getFieldAttributeAt(pos) & 0xFF)
						|| screen.getCell(pos).isFieldAttribute())) {
					// A skipped character still uses up its column, so later characters stay
					// aligned with the source text instead of shifting left. It also does not
					// count toward the total.
					continue;
				}
				// The cursor is placed before every character, so each one lands at its own
				// computed cell regardless of where typing left the cursor.
				setCursorPos(pos);
				if (inputProcessor != null) {
					inputProcessor.typeCharacter(lineStr.charAt(i));
				}
				// Counts every character that was not skipped, even when there is no input
				// processor to receive it.
				totalChars++;
			}
		}
		return totalChars;
	}

	/**
	 * Pastes a String to the host at the specified starting position.
	 */
	public int PasteString(String szString, int uiRow, int uiCol) {
		return pasteString(szString, uiRow, uiCol);
	}

	/**
	 * Pastes a rectangular string to the host.
	 *
	 * @param szString
	 *            the String to paste
	 * @param uiRow
	 *            the starting row
	 * @param uiCol
	 *            the starting column
	 * @return the number of characters pasted
	 */
	public int pasteRectangular(String szString, int uiRow, int uiCol) {
		return pasteString(szString, uiRow, uiCol); // Same as simple paste
	}

	/**
	 * Pastes a rectangular string to the host.
	 */
	public int PasteRectangular(String szString, int uiRow, int uiCol) {
		return pasteString(szString, uiRow, uiCol);
	}

	/**
	 * Pastes a string to the host, supporting line wrapping and paragraphing.
	 *
	 * @param szString
	 *            the String to paste
	 * @param uiPos
	 *            the starting position
	 * @param uiLineWrap
	 *            0 for no wrap, otherwise column to wrap at
	 * @param bParaBreak
	 *            currently unused
	 * @return the number of characters pasted
	 */
	public synchronized int pasteLineWrap(String szString, int uiPos, int uiLineWrap, boolean bParaBreak) {
		if (szString == null || szString.isEmpty() || screen == null)
			return 0;
		int cols = screen.getCols();
		int rows = screen.getRows();
		int size = rows * cols;
		if (size <= 0)
			return 0;

		// Start from position (0-based)
		setCursorPos(uiPos);
		// uiPos is 0-based and is passed on unchanged. setText, by contrast, wraps its address
		// into the screen first.
		int totalChars = 0;

		String[] paragraphs = szString.split("\r?\n");
		for (int p = 0; p < paragraphs.length; p++) {
			String paragraph = paragraphs[p];
			for (int i = 0; i < paragraph.length(); i++) {
				// Check for line wrapping
				if (uiLineWrap > 0) {
					// Wrapping is judged from the cursor as typing left it, before each character.
					// For example, with 80 columns and uiLineWrap 72, a cursor at column 72 of row
					// 3 moves to the start of row 4.
					int currentPos = screen.getCursorAddress();
					int col = currentPos % cols;
					if (col >= uiLineWrap) {
						// Wrap to next line
						int row = currentPos / cols;
						// The bottom row wraps to row 0.
						int nextRow = (row + 1) % rows;
						setCursorPos(nextRow * cols);
					}
				}
				if (inputProcessor != null) {
					inputProcessor.typeCharacter(paragraph.charAt(i));
				}
				totalChars++;
			}
			// Add paragraph break if this is not the last paragraph
			if (p < paragraphs.length - 1 && inputProcessor != null) {
				// A newline is sent only between paragraphs, never after the last one, and it does
				// not count toward the total.
				inputProcessor.newline();
			}
		}
		return totalChars;
	}

	/**
	 * Pastes a string to the host, supporting line wrapping and paragraphing.
	 */
	public int PasteLineWrap(String szString, int uiPos, int uiLineWrap, boolean bParaBreak) {
		return pasteLineWrap(szString, uiPos, uiLineWrap, bParaBreak);
	}

	// --- Entry Assist Operations ---

	/**
	 * Gets the document mode for entry assist.
	 *
	 * @return boolean indicating status<br>
	 *         <i>false</i> - DOC mode disabled<br>
	 *         <i>true</i> - DOC mode enabled
	 */
	public boolean isEntryAssistDOCmode() {
		return screen != null && screen.isEntryAssistDOCmode();
	}

	/**
	 * Gets the document mode for entry assist.
	 *
	 * @return boolean indicating status<br>
	 *         <i>false</i> - DOC mode disabled<br>
	 *         <i>true</i> - DOC mode enabled
	 */
	public boolean IsEntryAssistDOCmode() {
		return isEntryAssistDOCmode();
	}

	/**
	 * Enables or disables entry assist document mode.
	 *
	 * @param flag
	 *            <i>false</i> - disable DOC mode<br>
	 *            <i>true</i> - enable DOC mode
	 */
	public void setEntryAssistDOCmode(boolean flag) {
		if (screen != null) {
			screen.setEntryAssistDOCmode(flag);
		}
	}

	/**
	 * Enables or disables entry assist document mode.
	 *
	 * @param flag
	 *            <i>false</i> - disable DOC mode<br>
	 *            <i>true</i> - enable DOC mode
	 */
	public void SetEntryAssistDOCmode(boolean flag) {
		setEntryAssistDOCmode(flag);
	}

	/**
	 * Gets the status of word wrap.
	 *
	 * @return boolean indicating entry assist word wrap status<br>
	 *         <i>false</i> - Word Wrap disabled<br>
	 *         <i>true</i> - Word Wrap enabled
	 */
	public boolean isEntryAssistWordWrap() {
		return screen != null && screen.isEntryAssistWordWrap();
	}

	/**
	 * Gets the status of word wrap.
	 *
	 * @return boolean indicating entry assist word wrap status<br>
	 *         <i>false</i> - Word Wrap disabled<br>
	 *         <i>true</i> - Word Wrap enabled
	 */
	public boolean IsEntryAssistWordWrap() {
		return isEntryAssistWordWrap();
	}

	/**
	 * Enables or disables document word wrap.
	 *
	 * @param flag
	 *            <i>false</i> - disable Word Wrap<br>
	 *            <i>true</i> - enable Word Wrap
	 */
	public void setEntryAssistWordWrap(boolean flag) {
		if (screen != null) {
			screen.setEntryAssistWordWrap(flag);
		}
	}

	/**
	 * Enables or disables document word wrap.
	 *
	 * @param flag
	 *            <i>false</i> - disable Word Wrap<br>
	 *            <i>true</i> - enable Word Wrap
	 */
	public void SetEntryAssistWordWrap(boolean flag) {
		setEntryAssistWordWrap(flag);
	}

	/**
	 * Gets the start column used for text boundary in entry assist DOC mode.
	 *
	 * @return int value specifying start column, or 0 without a screen
	 */
	public int getEntryAssistStartColumn() {
		return screen != null ? screen.getEntryAssistStartColumn() : 0;
	}

	/**
	 * Gets the start column used for text boundary in entry assist DOC mode.
	 *
	 * @return int value specifying start column, or 0 without a screen
	 */
	public int GetEntryAssistStartColumn() {
		return getEntryAssistStartColumn();
	}

	/**
	 * Sets the column designated as the entry assist start boundary for text.
	 *
	 * @param column
	 *            int value specifying start column
	 */
	public void setEntryAssistStartColumn(int column) {
		if (screen != null) {
			screen.setEntryAssistStartColumn(column);
		}
	}

	/**
	 * Sets the column designated as the entry assist start boundary for text.
	 *
	 * @param column
	 *            int value specifying start column
	 */
	public void SetEntryAssistStartColumn(int column) {
		setEntryAssistStartColumn(column);
	}

	/**
	 * Gets the end column used for text boundary in entry assist DOC mode.
	 *
	 * @return int value specifying end column, or 0 without a screen
	 */
	public int getEntryAssistEndColumn() {
		return screen != null ? screen.getEntryAssistEndColumn() : 0;
	}

	/**
	 * Gets the end column used for text boundary in entry assist DOC mode.
	 *
	 * @return int value specifying end column, or 0 without a screen
	 */
	public int GetEntryAssistEndColumn() {
		return getEntryAssistEndColumn();
	}

	/**
	 * Sets the column designated as the entry assist end boundary for text.
	 *
	 * @param column
	 *            int value specifying end column
	 */
	public void setEntryAssistEndColumn(int column) {
		if (screen != null) {
			screen.setEntryAssistEndColumn(column);
		}
	}

	/**
	 * Sets the column designated as the entry assist end boundary for text.
	 *
	 * @param column
	 *            int value specifying end column
	 */
	public void SetEntryAssistEndColumn(int column) {
		setEntryAssistEndColumn(column);
	}

	/**
	 * Gets the entry assist tab stops.
	 *
	 * @return integer array of tab stops, or null without a screen
	 */
	public int[] getEntryAssistTabStops() {
		return screen != null ? screen.getEntryAssistTabStops() : null;
	}

	/**
	 * Gets the entry assist tab stops.
	 *
	 * @return integer array of tab stops, or null without a screen
	 */
	public int[] GetEntryAssistTabStops() {
		return getEntryAssistTabStops();
	}

	/**
	 * Sets the entry assist tab stops.
	 *
	 * @param tabStops
	 *            integer array of tab stops
	 */
	public void setEntryAssistTabStops(int[] tabStops) {
		if (screen != null) {
			screen.setEntryAssistTabStops(tabStops);
		}
	}

	/**
	 * Sets the entry assist tab stops.
	 *
	 * @param tabStops
	 *            integer array of tab stops
	 */
	public void SetEntryAssistTabStops(int[] tabStops) {
		setEntryAssistTabStops(tabStops);
	}

	/**
	 * Processes TAB to the next word, optionally stopping at start column.
	 *
	 * @param bStopAtStartCol
	 *            true to stop at start column
	 */
	public void processWordTab(boolean bStopAtStartCol) {
		// The input processor is preferred. The screen is used only when there is no input
		// processor.
		if (inputProcessor != null) {
			inputProcessor.processWordTab(bStopAtStartCol);
		} else if (screen != null) {
			screen.processWordTab(bStopAtStartCol);
		}
	}

	/**
	 * Processes TAB to the next word, optionally stopping at start column.
	 *
	 * @param bStopAtStartCol
	 *            true to stop at start column
	 */
	public void ProcessWordTab(boolean bStopAtStartCol) {
		processWordTab(bStopAtStartCol);
	}

	/**
	 * Common overload for wordTab
	 */
	public void wordTab(boolean bStopAtStartCol) {
		processWordTab(bStopAtStartCol);
	}

	/**
	 * Common overload for wordTab
	 */
	public void WordTab(boolean bStopAtStartCol) {
		processWordTab(bStopAtStartCol);
	}

	/**
	 * Processes delete word.
	 */
	public void processDeleteWord() {
		if (inputProcessor != null) {
			inputProcessor.processDeleteWord();
		} else if (screen != null) {
			screen.processDeleteWord();
		}
	}

	/**
	 * Processes delete word.
	 */
	public void ProcessDeleteWord() {
		processDeleteWord();
	}

	/**
	 * Common overload for deleteWord
	 */
	public void deleteWord() {
		processDeleteWord();
	}

	/**
	 * Common overload for deleteWord
	 */
	public void DeleteWord() {
		processDeleteWord();
	}

	/**
	 * Processes word left.
	 */
	public void processWordLeft() {
		// Without an input processor, this does nothing. The same holds for word right and field
		// end.
		if (inputProcessor != null) {
			inputProcessor.processWordLeft();
		}
	}

	/**
	 * Processes word left.
	 */
	public void ProcessWordLeft() {
		processWordLeft();
	}

	/**
	 * Common overload for wordLeft
	 */
	public void wordLeft() {
		processWordLeft();
	}

	/**
	 * Common overload for wordLeft
	 */
	public void WordLeft() {
		processWordLeft();
	}

	/**
	 * Processes word right.
	 */
	public void processWordRight() {
		if (inputProcessor != null) {
			inputProcessor.processWordRight();
		}
	}

	/**
	 * Processes word right.
	 */
	public void ProcessWordRight() {
		processWordRight();
	}

	/**
	 * Common overload for wordRight
	 */
	public void wordRight() {
		processWordRight();
	}

	/**
	 * Common overload for wordRight
	 */
	public void WordRight() {
		processWordRight();
	}

	/**
	 * Processes field end.
	 */
	public void processFieldEnd() {
		if (inputProcessor != null) {
			inputProcessor.processFieldEnd();
		}
	}

	/**
	 * Processes field end.
	 */
	public void ProcessFieldEnd() {
		processFieldEnd();
	}

	/**
	 * Common overload for fieldEnd
	 */
	public void fieldEnd() {
		processFieldEnd();
	}

	/**
	 * Common overload for fieldEnd
	 */
	public void FieldEnd() {
		processFieldEnd();
	}

	// --- Field Management Operations ---

	/**
	 * Finds and retrieves field based on a screen address.
	 *
	 * @param address
	 *            int value specifying the screen address (0-based)
	 * @return ECLField object containing information on the field
	 */
	public ECLField getField(int address) {
		return getFieldList().findField(address);
	}

	/**
	 * Finds and retrieves field based on a screen address.
	 *
	 * @param address
	 *            int value specifying the screen address (0-based)
	 * @return ECLField object containing information on the field
	 */
	public ECLField GetField(int address) {
		return getField(address);
	}

	/**
	 * Finds and retrieves field based on a cursor row and column position.
	 *
	 * @param row
	 *            int value indicating cursor row
	 * @param col
	 *            int value indicating cursor column
	 * @return ECLField object containing information on the field
	 */
	public ECLField getField(int row, int col) {
		return getFieldList().findField(row, col);
	}

	/**
	 * Finds and retrieves field based on a cursor row and column position.
	 *
	 * @param row
	 *            int value indicating cursor row
	 * @param col
	 *            int value indicating cursor column
	 * @return ECLField object containing information on the field
	 */
	public ECLField GetField(int row, int col) {
		return getField(row, col);
	}

	/**
	 * Gets the first field.
	 *
	 * @return ECLField object containing information on the field
	 */
	public ECLField getFirstField() {
		return getFieldList().getFirstField();
	}

	/**
	 * Gets the first field.
	 *
	 * @return ECLField object containing information on the field
	 */
	public ECLField GetFirstField() {
		return getFirstField();
	}

	/**
	 * Gets the next field.
	 *
	 * @param currentField
	 *            the current ECLField object
	 * @return ECLField object containing information on the next field
	 */
	public ECLField getNextField(ECLField currentField) {
		return getFieldList().getNextField(currentField);
	}

	/**
	 * Gets the next field.
	 *
	 * @param currentField
	 *            the current ECLField object
	 * @return ECLField object containing information on the next field
	 */
	public ECLField GetNextField(ECLField currentField) {
		return getNextField(currentField);
	}

	/**
	 * Gets the previous field.
	 *
	 * @param currentField
	 *            the current ECLField object
	 * @return ECLField object containing information on the preceding field
	 */
	public ECLField getPreviousField(ECLField currentField) {
		return getFieldList().getPreviousField(currentField);
	}

	/**
	 * Gets the previous field.
	 *
	 * @param currentField
	 *            the current ECLField object
	 * @return ECLField object containing information on the preceding field
	 */
	public ECLField GetPreviousField(ECLField currentField) {
		return getPreviousField(currentField);
	}

	/**
	 * Gets the field list.
	 *
	 * @return ECLFieldList object containing list of fields in the PS
	 */
	public ECLFieldList GetFieldList() {
		return getFieldList();
	}

	// --- Event Notification Operations ---

	private final List<ECLPSListener> psListeners = new CopyOnWriteArrayList<>();

	/**
	 * Registers ECLPS event listener.
	 *
	 * @param listener
	 *            the ECLPSListener to register
	 */
	public void RegisterPSEvent(ECLPSListener listener) {
		// Null listeners and listeners already registered, by equals, are ignored, so a listener
		// is called at most once per event.
		if (listener != null && !psListeners.contains(listener)) {
			psListeners.add(listener);
		}
	}

	/**
	 * Registers ECLPS event listener.
	 *
	 * @param listener
	 *            the ECLPSListener to register.
	 */
	public void registerPSEvent(ECLPSListener listener) {
		RegisterPSEvent(listener);
	}

	/**
	 * Unregisters ECLPS event listener.
	 *
	 * @param listener
	 *            the ECLPSListener to unregister
	 */
	public void UnregisterPSEvent(ECLPSListener listener) {
		psListeners.remove(listener);
	}

	/**
	 * Unregisters ECLPS event listener.
	 *
	 * @param listener
	 *            the ECLPSListener to unregister.
	 */
	public void unregisterPSEvent(ECLPSListener listener) {
		UnregisterPSEvent(listener);
	}

	/**
	 * Notifies registered listeners of an ECLPS event.
	 *
	 * @param event
	 *            the ECLPSEvent to notify
	 */
	public void notifyPSEvent(ECLPSEvent event) {
		// The list is copy-on-write, so this loop iterates over a snapshot. Listeners may register
		// or unregister during notification without disturbing it.
		for (ECLPSListener listener : psListeners) {
			// Every event reaches psChanged first. Cursor, alarm, resize and close events then also
			// reach their specific handler, while a content update gets psChanged only. An
			// exception from one listener is swallowed so the remaining listeners are still
			// notified.
			try {
				// Call general psChanged first
				listener.psChanged(event);
				// Then call specific handler based on event type
				if (event.getEventType() == ECLPSEvent.EVENT_CURSOR) {
					listener.psCursorMoved(event);
				} else if (event.getEventType() == ECLPSEvent.EVENT_ALARM) {
					listener.psAlarm(event);
				} else if (event.getEventType() == ECLPSEvent.EVENT_RESIZE) {
					listener.psResized(event);
				} else if (event.getEventType() == ECLPSEvent.EVENT_CLOSE) {
					listener.psClosed(event);
				}
			} catch (Exception e) {
				// Ignore listener errors
			}
		}
	}

	/**
	 * Notifies listeners of a PS update (content changed).
	 *
	 * @param startRow
	 *            top-left row
	 * @param startCol
	 *            top-left column
	 * @param endRow
	 *            bottom-right row
	 * @param endCol
	 *            bottom-right column
	 * @param fullScreen
	 *            true if whole screen
	 */
	public void notifyPSUpdate(int startRow, int startCol, int endRow, int endCol, boolean fullScreen) {
		int rows = screen != null ? screen.getRows() : 0;
		int cols = screen != null ? screen.getCols() : 0;
		// An update event carries the current cursor as both its old and its new position.
		int cursorPos = screen != null ? screen.getCursorAddress() : 0;
		ECLPSEvent event = new ECLPSEvent(this, ECLPSEvent.EVENT_UPDATE, startRow, startCol, endRow, endCol,
				cursorPos, cursorPos, rows, cols, fullScreen);
		notifyPSEvent(event);
	}

	/**
	 * Notifies listeners of cursor movement.
	 *
	 * @param oldPos
	 *            old cursor position
	 * @param newPos
	 *            new cursor position
	 */
	public void notifyCursorMoved(int oldPos, int newPos) {
		int rows = screen != null ? screen.getRows() : 0;
		int cols = screen != null ? screen.getCols() : 0;
		// The row and column reported are 0-based and derived from the new position. For example,
		// newPos 165 on 80 columns gives row 2, column 5. Without columns, both are 0.
		int row = cols > 0 ? newPos / cols : 0;
		int col = cols > 0 ? newPos % cols : 0;
		ECLPSEvent event = new ECLPSEvent(this, ECLPSEvent.EVENT_CURSOR, row, col, row, col, oldPos, newPos,
				rows, cols, false);
		notifyPSEvent(event);
	}

	/**
	 * Notifies listeners of an alarm.
	 */
	public void notifyAlarm() {
		ECLPSEvent event = new ECLPSEvent(this, ECLPSEvent.EVENT_ALARM);
		notifyPSEvent(event);
	}

	/**
	 * Notifies listeners of screen resize.
	 *
	 * @param newRows
	 *            new row count
	 * @param newCols
	 *            new column count
	 */
	public void notifyScreenResized(int newRows, int newCols) {
		int cursorPos = screen != null ? screen.getCursorAddress() : 0;
		// The event area is the whole new screen, from 0,0 to newRows - 1, newCols - 1, and is
		// flagged as full screen.
		ECLPSEvent event = new ECLPSEvent(this, ECLPSEvent.EVENT_RESIZE, 0, 0, newRows - 1, newCols - 1,
				cursorPos, cursorPos, newRows, newCols, true);
		notifyPSEvent(event);
	}

	// --- Keyboard/Input Operations ---

	/**
	 * Sends keys to the host at the current cursor position.
	 * <p>
	 * Special keys can be specified using ECL key tags in square brackets.
	 * </p>
	 *
	 * @param keys
	 *            the key sequence including ECL key tags
	 */
	public void sendKeys(String keys) {
		if (inputProcessor != null) {
			inputProcessor.sendKeys(keys);
		}
	}

	/**
	 * Sends keys to the host.
	 *
	 * @param keys
	 *            the key sequence including ECL key tags
	 */
	public void SendKeys(String keys) {
		sendKeys(keys);
	}

	/**
	 * Sends keys to the host at a specific position.
	 *
	 * @param keys
	 *            the key sequence including ECL key tags
	 * @param row
	 *            the row position (1-based; ignored unless both are positive)
	 * @param col
	 *            the column position (1-based; ignored unless both are positive)
	 */
	public void SendKeys(String keys, int row, int col) {
		sendKeys(keys, row, col);
	}

	/**
	 * Common overload for sendKeys with position.
	 */
	public void sendKeys(String keys, int row, int col) {
		// Position cursor first, then send keys
		if (row > 0 && col > 0) {
			// The 1-based row and column are converted to 0-based. When either one is 0 or
			// negative, the cursor stays where it is.
			setCursorPos(row - 1, col - 1);
		}
		sendKeys(keys);
	}

	/**
	 * Sends character data to the host without pausing between each character.
	 *
	 * @param characterData
	 *            the character data to send
	 */
	public void sendCharacters(String characterData) {
		sendCharacters(characterData, 0);
	}

	/**
	 * Sends character data to the host.
	 *
	 * @param characterData
	 *            the character data to send
	 */
	public void SendCharacters(String characterData) {
		sendCharacters(characterData, 0);
	}

	/**
	 * Sends character data to the host with a configurable pause between keys.
	 *
	 * @param characterData
	 *            the character data to send
	 * @param pause
	 *            pause time in milliseconds between keys
	 */
	public void SendCharacters(String characterData, int pause) {
		sendCharacters(characterData, pause);
	}

	/**
	 * Common overload for sendCharacters with position (1-based).
	 */
	public void sendCharacters(String characterData, int row, int col, int pause) {
		// Position cursor first
		if (row > 0 && col > 0) {
			setCursorPos(row - 1, col - 1);
		}
		sendCharacters(characterData, pause);
	}

	/**
	 * Common overload for sendCharacters with position (1-based).
	 */
	public void SendCharacters(String characterData, int row, int col, int pause) {
		sendCharacters(characterData, row, col, pause);
	}

	/**
	 * Sends character data to the host with a configurable pause between keys.
	 *
	 * @param characterData
	 *            the character data to send
	 * @param pause
	 *            pause time in milliseconds between keys; without a pause the
	 *            data is sent at once
	 */
	public void sendCharacters(String characterData, int pause) {
		if (characterData == null || characterData.isEmpty()) {
			return;
		}
		if (pause <= 0) {
			// Without a pause, the whole string, key tags included, goes to the input processor in
			// one call.
			sendKeys(characterData);
			return;
		}
		// Send each character or key tag with a pause in between
		int i = 0;
		int len = characterData.length();
		while (i < len) {
			char c = characterData.charAt(i);
			// Check for ECL key tag
			if (c == '[' && i + 1 < len && characterData.charAt(i + 1) == '[') {
				// A doubled bracket "[[" stands for one literal "[" and is consumed as two
				// characters.
				sendKeys("[");
				i += 2;
			} else {
				int closeIndex = c == '[' ? characterData.indexOf(']', i) : -1;
				// A bracket with a later "]" sends everything through that "]" as one key tag in a
				// single call. A bracket with no closing "]" is sent as a plain character.
				if (closeIndex > i) {
					String keyTag = characterData.substring(i, closeIndex + 1);
					sendKeys(keyTag);
					i = closeIndex + 1;
				} else {
					// Send single character
					String singleChar = characterData.substring(i, i + 1);
					sendKeys(singleChar);
					i++;
				}
			}
			// The pause falls only between units, not after the last one. A key tag counts as one
			// unit.
			if (pause > 0 && i < len) {
				try {
					Thread.sleep(pause);
				} catch (InterruptedException e) {
					// An interrupt stops the remaining characters from being sent and restores the
					// interrupt flag for the caller.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}

	// --- Wait/Synchronization Operations ---

	/**
	 * Waits for a screen to match the specified pattern, or a timeout to occur.
	 *
	 * @param screenDesc
	 *            the screen description to wait for
	 * @param timeoutMillis
	 *            the timeout in milliseconds (0 = immediate check)
	 * @return true if the screen matched, false if timeout occurred
	 */
	public boolean waitForScreen(ECLScreenDesc screenDesc, long timeoutMillis) {
		// A null description counts as matched immediately, without waiting.
		if (screenDesc == null) {
			return true;
		}
		long startTime = System.currentTimeMillis();
		// Polls every 25 ms until the timeout. A timeout of 0 or less skips the loop and leaves
		// only the final check. The synchronized readers are entered once per poll, so the lock is
		// not held across the sleeps.
		while (System.currentTimeMillis() - startTime < timeoutMillis) {
			// Check if current screen matches
			if (screenDesc.Matches(this, null)) {
				return true;
			}
			// Small sleep to avoid busy-waiting
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				// An interrupt returns false without a final check and restores the interrupt
				// flag.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		// Final check after timeout
		return screenDesc.Matches(this, null);
	}

	/**
	 * Waits for a screen to match the specified pattern.
	 *
	 * @param screenDesc
	 *            the screen description to wait for
	 * @param timeoutMillis
	 *            the timeout in milliseconds
	 * @return true if the screen matched, false if timeout occurred
	 */
	public boolean WaitForScreen(ECLScreenDesc screenDesc, long timeoutMillis) {
		return waitForScreen(screenDesc, timeoutMillis);
	}

	/**
	 * Waits for a specific string to appear anywhere on the screen.
	 *
	 * @param str
	 *            the string to look for
	 * @param timeoutMillis
	 *            the timeout in milliseconds
	 * @return true if the string was found, false if timeout occurred
	 */
	public boolean waitForScreen(String str, long timeoutMillis) {
		long startTime = System.currentTimeMillis();
		while (System.currentTimeMillis() - startTime < timeoutMillis) {
			// searchString returns -1 for a null or empty string, so such input waits out the
			// whole timeout and then returns false.
			int pos = searchString(str);
			if (pos >= 0) {
				return true;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		// A final check after the timeout still catches a screen that changed during the last
		// sleep.
		return searchString(str) >= 0;
	}

	/**
	 * Waits for a specific string to appear anywhere on the screen.
	 *
	 * @param str
	 *            the string to look for
	 * @param timeoutMillis
	 *            the timeout in milliseconds
	 * @return true if the string was found, false if timeout occurred
	 */
	public boolean WaitForScreen(String str, long timeoutMillis) {
		return waitForScreen(str, timeoutMillis);
	}

	/**
	 * Waits for a specific string to appear at a specific row and column.
	 *
	 * @param str
	 *            the string to look for
	 * @param row
	 *            the row position (0-based)
	 * @param col
	 *            the column position (0-based)
	 * @param timeoutMillis
	 *            the timeout in milliseconds
	 * @return true if the string was found, false if timeout occurred
	 */
	public boolean waitForScreen(String str, int row, int col, long timeoutMillis) {
		long startTime = System.currentTimeMillis();
		while (System.currentTimeMillis() - startTime < timeoutMillis) {
			// Requires an exact, case-sensitive match at the 0-based row and column.
			String text = getString(row, col, str.length());
			if (str.equals(text)) {
				return true;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		String text = getString(row, col, str.length());
		return str.equals(text);
	}

	/**
	 * Waits for a specific string to appear at a specific row and column.
	 *
	 * @param str
	 *            the string to look for
	 * @param row
	 *            the row position (0-based)
	 * @param col
	 *            the column position (0-based)
	 * @param timeoutMillis
	 *            the timeout in milliseconds
	 * @return true if the string was found, false if timeout occurred
	 */
	public boolean WaitForScreen(String str, int row, int col, long timeoutMillis) {
		return waitForScreen(str, row, col, timeoutMillis);
	}

	/**
	 * Waits for the cursor to move to a specific position.
	 *
	 * @param row
	 *            the target row (0-based)
	 * @param col
	 *            the target column (0-based)
	 * @param timeoutMillis
	 *            the timeout in milliseconds
	 * @return true if cursor reached position, false if timeout occurred
	 */
	public boolean waitForCursor(int row, int col, long timeoutMillis) {
		long startTime = System.currentTimeMillis();
		while (System.currentTimeMillis() - startTime < timeoutMillis) {
			// Row and column are 0-based here, unlike SendKeys with a position.
			if (getCursorRow() == row && getCursorCol() == col) {
				return true;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return getCursorRow() == row && getCursorCol() == col;
	}

	/**
	 * Waits for the cursor to move to a specific position.
	 *
	 * @param row
	 *            the target row (0-based)
	 * @param col
	 *            the target column (0-based)
	 * @param timeoutMillis
	 *            the timeout in milliseconds
	 * @return true if cursor reached position, false if timeout occurred
	 */
	public boolean WaitForCursor(int row, int col, long timeoutMillis) {
		return waitForCursor(row, col, timeoutMillis);
	}
}
