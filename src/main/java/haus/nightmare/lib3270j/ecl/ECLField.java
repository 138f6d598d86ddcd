package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.protocol.DS3270Constants;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.util.Objects;

/**
 * 3270 field class for HACL/HACLG compatibility
 *
 * Represents a field on the 3270 screen with its properties and content.
 */
public class ECLField {

	/**
	 * These values are captured when the screen is parsed. Only the attribute is re-read live, so
	 * positions and length can go stale if the host redraws the screen.
	 */
	private final ECLPS ps;
	private final int startPos;
	/**
	 * Stored as given; nothing here checks it against startPos.
	 */
	private final int dataStart;
	private final int endPos;
	private final int length;
	private final byte attribute;

	/**
	 * Creates a new ECLField (used internally by ECLPS)
	 *
	 * @param ps        The parent ECLPS
	 * @param startPos  The field attribute position
	 * @param dataStart The first data position (startPos + 1)
	 * @param endPos    The data end position
	 * @param length    The data length
	 * @param attribute The field attribute byte
	 */
	public ECLField(ECLPS ps, int startPos, int dataStart, int endPos, int length, byte attribute) {
		this.ps = ps;
		this.startPos = startPos;
		this.dataStart = dataStart;
		this.endPos = endPos;
		this.length = length;
		this.attribute = attribute;
	}

	/**
	 * Gets the 0-based start position (linear address)
	 *
	 * @return Start address
	 */
	public int getStart() {
		return startPos;
	}

	/**
	 * Gets the 0-based start position (uppercase compatibility)
	 *
	 * @return Start address
	 */
	public int GetStart() {
		return getStart();
	}

	/**
	 * Gets the data start position (after field attribute)
	 *
	 * @return Data start
	 */
	public int getDataStart() {
		return dataStart;
	}

	/**
	 * Gets the data start position
	 *
	 * @return Data start
	 */
	public int GetDataStart() {
		return getDataStart();
	}

	/**
	 * Gets the 0-based end position (linear address)
	 *
	 * @return End address
	 */
	public int getEnd() {
		return endPos;
	}

	/**
	 * Gets the 0-based end position (uppercase compatibility)
	 *
	 * @return End address
	 */
	public int GetEnd() {
		return getEnd();
	}

	/**
	 * Gets the field data length
	 *
	 * @return Field length
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Gets the field data length (uppercase compatibility)
	 *
	 * @return Field length
	 */
	public int GetLength() {
		return getLength();
	}

	/**
	 * Gets the 0-based row position
	 *
	 * @return Row (0-based)
	 */
	public int getStartRow() {
		int cols = ps.getCols();
		// A column count of 0 yields 0 instead of dividing by zero. Example: 80 columns, startPos
		// 165 gives row 2, column 5.
		return cols > 0 ? startPos / cols : 0;
	}

	/**
	 * Gets the 0-based start row
	 *
	 * @return Start row
	 */
	public int GetStartRow() {
		return getStartRow();
	}

	/**
	 * Gets the 0-based column position (for start of field)
	 *
	 * @return Column (0-based)
	 */
	public int getStartCol() {
		int cols = ps.getCols();
		return cols > 0 ? startPos % cols : 0;
	}

	/**
	 * Gets the field start column position
	 *
	 * @return Column (0-based)
	 */
	public int GetStartCol() {
		return getStartCol();
	}

	/**
	 * Gets the 0-based end row
	 *
	 * @return End row
	 */
	public int getEndRow() {
		int cols = ps.getCols();
		// Same arithmetic on endPos. Example: 80 columns, endPos 239 gives row 2, column 79.
		return cols > 0 ? endPos / cols : 0;
	}

	/**
	 * Gets the end row (uppercase compatibility)
	 *
	 * @return End row
	 */
	public int GetEndRow() {
		return getEndRow();
	}

	/**
	 * Gets the 0-based end column
	 *
	 * @return End column
	 */
	public int getEndCol() {
		int cols = ps.getCols();
		return cols > 0 ? endPos % cols : 0;
	}

	/**
	 * Gets the end column
	 *
	 * @return End column
	 */
	public int GetEndCol() {
		return getEndCol();
	}

	/**
	 * Reads the live field attribute byte from screen buffer, since the
	 * attribute can change after the field was parsed.
	 *
	 * @return Live attribute byte, fallback to the attribute used when parsed
	 */
	private byte getLiveAttribute() {
		if (ps != null && ps.getScreenBuffer() != null) {
			// If the cell at startPos is no longer a field attribute, the byte captured at parse
			// time is used instead.
			ExtendedAttribute cell = ps.getScreenBuffer().getCell(startPos);
			if (cell.isFieldAttribute()) {
				return cell.fa;
			}
		}
		return attribute;
	}

	/**
	 * Checks if the field is modified (MDT = Modified Data Tag)
	 *
	 * @return true if modified
	 */
	public boolean isModified() {
		// The mask turns the signed byte into 0 to 255 before testing bits. Example: byte -63
		// becomes 193.
		return DS3270Constants.faIsModified(getLiveAttribute() & 0xFF);
	}

	/**
	 * Checks if the field is modified (uppercase compatibility)
	 *
	 * @return true if modified
	 */
	public boolean IsModified() {
		return isModified();
	}

	/**
	 * Checks if the field is protected (read-only)
	 *
	 * @return true if protected
	 */
	public boolean isProtected() {
		return DS3270Constants.faIsProtected(getLiveAttribute() & 0xFF);
	}

	/**
	 * Checks if the field is protected (uppercase compatibility)
	 *
	 * @return true if protected
	 */
	public boolean IsProtected() {
		return isProtected();
	}

	/**
	 * Checks if the field is numeric
	 *
	 * @return true if numeric
	 */
	public boolean isNumeric() {
		return DS3270Constants.faIsNumeric(getLiveAttribute() & 0xFF);
	}

	/**
	 * Checks if the field is numeric
	 *
	 * @return true if numeric
	 */
	public boolean IsNumeric() {
		return isNumeric();
	}

	/**
	 * Checks if the field is high intensity
	 *
	 * @return true if high intensity
	 */
	public boolean isHighIntensity() {
		return DS3270Constants.faIsHigh(getLiveAttribute() & 0xFF);
	}

	/**
	 * Checks if the field is high intensity (uppercase compatibility)
	 *
	 * @return true if high intensity
	 */
	public boolean IsHighIntensity() {
		return isHighIntensity();
	}

	/**
	 * Checks if the field is hidden (non-display)
	 *
	 * @return true if hidden
	 */
	public boolean isHidden() {
		return DS3270Constants.faIsZero(getLiveAttribute() & 0xFF);
	}

	/**
	 * Checks if the field is hidden (uppercase compatibility)
	 *
	 * @return true if hidden
	 */
	public boolean IsHidden() {
		return isHidden();
	}

	/**
	 * Checks if the field is displayable
	 *
	 * @return true if displayable
	 */
	public boolean isDisplay() {
		return !isHidden();
	}

	/**
	 * Checks if the field is displayable
	 *
	 * @return true if displayable
	 */
	public boolean IsDisplay() {
		return isDisplay();
	}

	/**
	 * Checks if the field is pen selectable
	 *
	 * @return true if pen selectable
	 */
	public boolean isPenSelectable() {
		return DS3270Constants.faIsSelectable(getLiveAttribute() & 0xFF);
	}

	/**
	 * Checks if the field is pen selectable (uppercase compatibility)
	 *
	 * @return true if pen selectable
	 */
	public boolean IsPenSelectable() {
		return isPenSelectable();
	}

	/**
	 * Gets the field attribute byte
	 *
	 * @return Attribute byte
	 */
	public short getAttribute() {
		// Returned as a short so the unsigned value 0 to 255 fits without a sign. Example: 0xC1
		// gives 193, not -63.
		return (short) (getLiveAttribute() & 0xFF);
	}

	/**
	 * Gets the field attribute byte (uppercase compatibility)
	 *
	 * @return Attribute byte
	 */
	public short GetAttribute() {
		return getAttribute();
	}

	/**
	 * Gets the field text
	 *
	 * @return Field content
	 */
	public String getText() {
		if (length <= 0)
			return "";
		return ps.getString(dataStart, length);
	}

	/**
	 * Gets the field text (uppercase compatibility)
	 *
	 * @return Field content
	 */
	public String GetText() {
		return getText();
	}

	/**
	 * Sets the field text
	 *
	 * @param text The text to set
	 */
	public void setText(String text) {
		// Writes to protected or zero-length fields are silently dropped, judged by the live
		// attribute. The text is handed to ps.setText without being cut to length here.
		if (isProtected() || length <= 0)
			return;
		ps.setText(text, dataStart);
	}

	/**
	 * Sets the field text (uppercase compatibility)
	 *
	 * @param text The text to set
	 */
	public void SetText(String text) {
		setText(text);
	}

	/**
	 * Gets the selector pen type if this is a selector field
	 *
	 * @return Selector type (>, ?, or space)
	 */
	public char getSelectorPenType() {
		if (length <= 0)
			return ' ';
		String text = getText();
		if (text.isEmpty())
			return ' ';
		char firstChar = text.charAt(0);
		// Only '?' and '>' count as selector types. Any other first character reports a space.
		return (firstChar == '?' || firstChar == '>') ? firstChar : ' ';
	}

	/**
	 * Gets the selector pen type (uppercase compatibility)
	 *
	 * @return Selector type
	 */
	public char GetSelectorPenType() {
		return getSelectorPenType();
	}

	/**
	 * Selects the field (changes ? to >)
	 */
	public void selectField() {
		if (isProtected() || length <= 0)
			return;
		String text = getText();
		if (text.isEmpty())
			return;
		if (text.charAt(0) == '?') {
			// Writes the whole field back with only the first character replaced. Because getText
			// returns length characters, the rest is rewritten unchanged.
			setText(">" + (text.length() > 1 ? text.substring(1) : ""));
		}
	}

	/**
	 * Selects the field (uppercase compatibility)
	 */
	public void SelectField() {
		selectField();
	}

	/**
	 * Deselects the field (changes > to ?)
	 */
	public void deSelectField() {
		if (isProtected() || length <= 0)
			return;
		String text = getText();
		if (text.isEmpty())
			return;
		if (text.charAt(0) == '>') {
			setText("?" + (text.length() > 1 ? text.substring(1) : ""));
		}
	}

	/**
	 * Deselects the field (uppercase compatibility)
	 */
	public void DeSelectField() {
		deSelectField();
	}

	/**
	 * Checks if the field wraps around (startIndex > endIndex)
	 *
	 * @return true if field wraps around screen end
	 */
	public boolean isWrapped() {
		// True when the field runs past the last screen position back to 0. Example: start 1900,
		// end 10.
		return startPos > endPos;
	}

	/**
	 * Checks if the field wraps around (uppercase compatibility)
	 *
	 * @return true if wrapped
	 */
	public boolean IsWrapped() {
		return isWrapped();
	}

	/**
	 * Gets the data end position (where data ends, excluding attribute)
	 *
	 * @return Data end position
	 */
	public int getDataEnd() {
		// Same value as getEnd().
		return endPos;
	}

	/**
	 * Gets the data end position (uppercase compatibility)
	 *
	 * @return Data end position
	 */
	public int GetDataEnd() {
		return getDataEnd();
	}

	/**
	 * Checks if the field contains a position
	 *
	 * @param pos Position to check
	 *
	 * @return true if position is within field
	 */
	public boolean contains(int pos) {
		if (ps == null) return false;
		int size = ps.getSize();
		if (size <= 0) return false;
		// The double modulo also maps negative positions. Example: size 1920, pos -1 gives 1919,
		// and pos 1925 gives 5.
		pos = ((pos % size) + size) % size;

		if (startPos <= endPos) {
			return pos >= startPos && pos <= endPos;
		} else {
			// Wrap-around
			return pos >= startPos || pos <= endPos;
		}
	}

	/**
	 * Checks if the field contains a position (uppercase compatibility)
	 *
	 * @param pos Linear position
	 *
	 * @return true if position is within field
	 */
	public boolean Contains(int pos) {
		return contains(pos);
	}

	/**
	 * Checks if the field contains a row/col position
	 *
	 * @param row Row number (0-based)
	 * @param col Column number (0-based)
	 *
	 * @return true if position is within field
	 */
	public boolean contains(int row, int col) {
		if (ps == null) return false;
		// Columns are not range-checked, so an out-of-range column spills into the next row.
		// Example: 80 columns, row 0, col 85 is linear 85, which is row 1, col 5.
		int linearPos = row * ps.getCols() + col;
		return contains(linearPos);
	}

	/**
	 * Checks if the field contains a row/col position (uppercase compatibility)
	 *
	 * @param row Row
	 * @param col Column
	 *
	 * @return true if position is within field
	 */
	public boolean Contains(int row, int col) {
		return contains(row, col);
	}

	/**
	 * Sets the modified flag for this field
	 *
	 * @param modified true to set modified, false to clear
	 */
	public void setModified(boolean modified) {
		if (ps != null && ps.getScreenBuffer() != null) {
			ExtendedAttribute cell = ps.getScreenBuffer().getCell(startPos);
			if (cell.isFieldAttribute()) {
				if (modified) {
					// Does nothing if the cell at startPos is no longer a field attribute. The
					// refresh calls let the display see the changed MDT.
					cell.fa |= DS3270Constants.FA_MODIFY;
				} else {
					cell.fa &= ~DS3270Constants.FA_MODIFY;
				}
				ps.getScreenBuffer().markAllChanged();
				ps.getScreenBuffer().updateDisplaySnapshot();
			}
		}
	}

	/**
	 * Sets the modified flag (uppercase compatibility)
	 *
	 * @param modified boolean
	 */
	public void SetModified(boolean modified) {
		setModified(modified);
	}

	/**
	 * Erases the field content (fills with nulls)
	 */
	public void erase() {
		if (isProtected() || length <= 0)
			return;
		if (ps == null || ps.getScreenBuffer() == null)
			return;
		ScreenBuffer buffer = ps.getScreenBuffer();
		int totalPos = buffer.getRows() * buffer.getCols();
		if (totalPos <= 0)
			return;
		for (int i = 0; i < length; i++) {
			// The modulo wraps fields that cross the end of the buffer. Example: 1920 cells,
			// dataStart 1915, length 10 clears 1915 to 1919, then 0 to 4.
			int pos = (dataStart + i) % totalPos;
			ExtendedAttribute cell = buffer.getCell(pos);
			// Both the code byte and the Unicode value are cleared so neither representation keeps
			// the old character.
			cell.ec = 0; // null character
			cell.ucs4 = 0;
		}
		// Reset MDT
		setModified(false);
		buffer.markAllChanged();
		buffer.updateDisplaySnapshot();
	}

	/**
	 * Erases the field (uppercase compatibility)
	 */
	public void Erase() {
		erase();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ECLField))
			return false;
		ECLField field = (ECLField) o;
		// Only geometry is compared. Fields on different screens or with different attributes are
		// equal if start, end and length match. hashCode uses the same three values.
		return startPos == field.startPos && endPos == field.endPos && length == field.length;
	}

	@Override
	public int hashCode() {
		return Objects.hash(startPos, endPos, length);
	}

	@Override
	public String toString() {
		// Reads the live attribute and current screen text, so output changes as the screen does.
		return String.format("ECLField[start=%d, end=%d, len=%d, prot=%b, mod=%b, text=\"%s\"]",
				startPos, endPos, length, isProtected(), isModified(), getText());
	}
}
