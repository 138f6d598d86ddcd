package haus.nightmare.lib3270j.input;

import static haus.nightmare.lib3270j.protocol.DS3270Constants.*;

import haus.nightmare.lib3270j.charset.EbcdicTranslator;
import haus.nightmare.lib3270j.protocol.DataStreamProcessor;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;
import haus.nightmare.lib3270j.telnet.TelnetFSM;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The keyboard: types characters by the 3270 rules, acts on the ECL key tags of
 * {@link #sendKeys(String)}, sends AIDs to the host and keeps the keyboard lock and insert mode.
 * In NVT mode typed text goes to the host as it is.
 */
public class InputProcessor {

    /** Hears every change of the keyboard lock (and of insert mode). */
    public interface LockStateListener {
        void onLockStateChanged(boolean locked);
    }

    private final ScreenBuffer screen;
    private final EbcdicTranslator translator;
    private final DataStreamProcessor dataStream;
    private final TelnetFSM fsm;
    private volatile boolean insertMode;
    private volatile boolean keyboardLocked;
    private volatile LockStateListener lockStateListener;

    public InputProcessor(ScreenBuffer screen, EbcdicTranslator translator, DataStreamProcessor dataStream,
            TelnetFSM fsm) {
        this.screen = screen;
        this.translator = translator;
        this.dataStream = dataStream;
        this.fsm = fsm;
    }

    public void setLockStateListener(LockStateListener listener) {
        this.lockStateListener = listener;
    }

    public boolean isInsertMode() {
        return insertMode;
    }

    public boolean isKeyboardLocked() {
        return keyboardLocked;
    }

    public boolean isNvtMode() {
        return fsm.getConnectionState().isNvt();
    }

    public void setKeyboardLocked(boolean locked) {
        if (keyboardLocked != locked) {
            keyboardLocked = locked;
            notifyLockState();
        }
    }

    private void setInsertMode(boolean insert) {
        if (insertMode != insert) {
            insertMode = insert;
            notifyLockState();
        }
    }

    private void notifyLockState() {
        LockStateListener listener = lockStateListener;
        if (listener != null) {
            listener.onLockStateChanged(keyboardLocked);
        }
    }

    /**
     * Types a character at the cursor.
     *
     * @return false when it is refused: keyboard locked, protected cell or attribute, a non-digit
     *         in a numeric field, a full field in insert mode, or no such character in the code page
     */
    public boolean typeCharacter(char c) {
        if (keyboardLocked) {
            return false;
        }
        if (isNvtMode()) {
            sendNvt(String.valueOf(c));
            return true;
        }
        int code = translator.unicodeToEbcdic(c);
        return code >= 0 && type(code, c >= '0' && c <= '9' || c == '.' || c == '-');
    }

    private boolean type(int code, boolean numeric) {
        int address = screen.getCursorAddress();
        if (screen.isEntryAssistDOCmode()) {
            address = entryAssistWrap(address, code);
        }
        boolean formatted = screen.isFormatted();
        if (formatted && (screen.isProtected(address)
                || (faIsNumeric(screen.getFieldAttributeAt(address)) && !numeric))) {
            return false;
        }
        int start = screen.fieldStart(address);
        int length = screen.fieldLength(address);
        int offset = Math.floorMod(address - start, screen.getSize());
        if (insertMode) {
            ExtendedAttribute last = screen.getCell(start + length - 1);
            if (last.ec != 0 || last.ucs4 != 0) {
                return false;
            }
            shift(start, offset + 1, length, -1);
        }
        screen.getCell(address).setCharacter(code, 0);
        screen.setModified(address);
        screen.markChanged(address);
        int next = address + 1;
        if (formatted && offset == length - 1) {
            // The field is full: on to the next unprotected field.
            next = Math.max(screen.nextUnprotectedField(address), 0);
        }
        int cols = screen.getCols();
        if (screen.isEntryAssistDOCmode() && address % cols + 1 >= screen.getEntryAssistEndColumn()) {
            next = screen.nextRowStart(address);
        }
        screen.setCursorAddress(next);
        return true;
    }

    /**
     * Document mode: a cursor past the end column goes on at the start column of the next row; with
     * word wrap, a word that would cross the end column moves whole to the start of the next row.
     */
    private int entryAssistWrap(int address, int code) {
        int cols = screen.getCols();
        int startColumn = screen.getEntryAssistStartColumn();
        if (address % cols + 1 > screen.getEntryAssistEndColumn()) {
            return screen.nextRowStart(address);
        }
        if (!screen.isEntryAssistWordWrap() || code == 0x40 || address % cols + 1 != startColumn) {
            return address;
        }
        int previousEnd = address - address % cols - cols + screen.getEntryAssistEndColumn() - 1;
        int wordStart = previousEnd;
        while (Math.floorMod(wordStart, cols) + 1 > startColumn && !screen.isBlank(wordStart - 1)) {
            wordStart--;
        }
        if (screen.isBlank(previousEnd) || Math.floorMod(wordStart, cols) + 1 == startColumn) {
            return address;
        }
        for (int a = wordStart; a <= previousEnd; a++) {
            screen.getCell(address).copyFrom(screen.getCell(a));
            screen.getCell(a).setCharacter(0, 0);
            screen.markChanged(a);
            screen.markChanged(address++);
        }
        return address;
    }

    /**
     * Moves the cells of a field between two offsets one cell: direction -1 moves them right (the
     * cell at from is taken from the one before it), +1 moves them left; the freed cell is nulled.
     */
    private void shift(int start, int from, int to, int direction) {
        if (direction < 0) {
            for (int i = to - 1; i >= from; i--) {
                screen.getCell(start + i).copyFrom(screen.getCell(start + i - 1));
                screen.markChanged(start + i);
            }
        } else {
            for (int i = from; i < to - 1; i++) {
                screen.getCell(start + i).copyFrom(screen.getCell(start + i + 1));
                screen.markChanged(start + i);
            }
            screen.getCell(start + to - 1).setCharacter(0, 0);
            screen.markChanged(start + to - 1);
        }
    }

    /**
     * Types text and acts on key tags such as [enter], [pf3] or [tab] (case insensitive); "[[" is
     * a literal "[".
     */
    public void sendKeys(String keys) {
        if (keys == null) {
            return;
        }
        int i = 0;
        while (i < keys.length()) {
            char c = keys.charAt(i);
            int close = keys.indexOf(']', i);
            if (c == '[' && i + 1 < keys.length() && keys.charAt(i + 1) == '[') {
                typeCharacter('[');
                i += 2;
            } else if (c == '[' && close > i) {
                key(keys.substring(i + 1, close).toLowerCase(Locale.ROOT));
                i = close + 1;
            } else {
                typeCharacter(c);
                i++;
            }
        }
    }

    private void key(String tag) {
        if (tag.equals("reset")) {
            setKeyboardLocked(false);
            setInsertMode(false);
            return;
        }
        if (tag.equals("attn")) {
            send(() -> fsm.sendInterrupt());
            return;
        }
        if (keyboardLocked) {
            return;
        }
        int cols = screen.getCols();
        int cursor = screen.getCursorAddress();
        switch (tag) {
            case "enter":
                if (isNvtMode()) {
                    newline();
                } else {
                    aid(AID_ENTER);
                }
                break;
            case "clear": aid(AID_CLEAR); break;
            case "pa1": aid(AID_PA1); break;
            case "pa2": aid(AID_PA2); break;
            case "pa3": aid(AID_PA3); break;
            case "sysreq": aid(AID_SYSREQ); break;
            case "tab": tab(); break;
            case "backtab": backtab(); break;
            case "home": screen.setCursorAddress(firstUnprotected(0)); break;
            case "newline": newline(); break;
            case "up": screen.setCursorAddress(cursor - cols); break;
            case "down": screen.setCursorAddress(cursor + cols); break;
            case "left": case "backspace": screen.setCursorAddress(cursor - 1); break;
            case "right": screen.setCursorAddress(cursor + 1); break;
            case "insert": setInsertMode(!insertMode); break;
            case "delete": erase(cursor, false, false); break;
            case "eraseeof": erase(cursor, true, false); break;
            case "erasefld": erase(cursor, true, true); break;
            case "erinp": eraseInput(); break;
            case "eof": processFieldEnd(); break;
            case "worddel": processDeleteWord(); break;
            case "dup":
                if (type(EBC_DUP, true)) {
                    tab();
                }
                break;
            case "fieldmark": type(EBC_FM, true); break;
            default:
                if (tag.matches("pf([1-9]|1[0-9]|2[0-4])")) {
                    aid(AID_PF[Integer.parseInt(tag.substring(2)) - 1]);
                }
                break;
        }
    }

    /** Sends an AID with the Read Modified reply and locks the keyboard until the host restores it. */
    private void aid(int aid) {
        if (aid == AID_CLEAR) {
            screen.setSize(false);
            screen.updateDisplaySnapshot();
        }
        byte[] record = dataStream.readModified(aid, false);
        setInsertMode(false);
        setKeyboardLocked(true);
        send(() -> fsm.send3270(record));
    }

    private void tab() {
        int cursor = screen.getCursorAddress();
        if (screen.isEntryAssistDOCmode()) {
            // The next entry-assist tab stop on the row, else the start column of the next row
            int cols = screen.getCols();
            int next = screen.nextRowStart(cursor);
            for (int stop : screen.getEntryAssistTabStops()) {
                if (stop > cursor % cols + 1 && stop <= cols && cursor - cursor % cols + stop - 1 < next) {
                    next = cursor - cursor % cols + stop - 1;
                }
            }
            screen.setCursorAddress(next);
        } else {
            screen.setCursorAddress(Math.max(screen.nextUnprotectedField(cursor), 0));
        }
    }

    /** To the start of this unprotected field, or of the one before when already there. */
    private void backtab() {
        int cursor = screen.getCursorAddress();
        for (int i = 1; i <= screen.getSize(); i++) {
            ExtendedAttribute attribute = screen.getCell(cursor - i - 1);
            if (!screen.getCell(cursor - i).isFieldAttribute() && attribute.isFieldAttribute()
                    && !faIsProtected(attribute.fa)) {
                screen.setCursorAddress(cursor - i);
                return;
            }
        }
    }

    /** The first unprotected data address at or after an address (the address itself when unformatted). */
    private int firstUnprotected(int address) {
        if (!screen.isFormatted() || !screen.isProtected(address)) {
            return address;
        }
        return Math.max(screen.nextUnprotectedField(address), 0);
    }

    /** NVT: sends CR LF. 3270: the cursor goes to the first unprotected cell from the next row on. */
    public void newline() {
        if (isNvtMode()) {
            sendNvt("\r\n");
        } else {
            int cursor = screen.getCursorAddress();
            int cols = screen.getCols();
            screen.setCursorAddress(firstUnprotected((cursor - cursor % cols + cols) % screen.getSize()));
        }
    }

    /**
     * Erases in the unprotected field at an address: one character (the rest shifts left), to the
     * end of the field, or the whole field (the cursor then goes to its start); sets the MDT.
     */
    private void erase(int address, boolean toEnd, boolean wholeField) {
        if (screen.isProtected(address)) {
            return;
        }
        int start = screen.fieldStart(address);
        int length = screen.fieldLength(address);
        int offset = wholeField ? 0 : Math.floorMod(address - start, screen.getSize());
        if (toEnd) {
            for (int i = offset; i < length; i++) {
                screen.getCell(start + i).setCharacter(0, 0);
                screen.markChanged(start + i);
            }
        } else {
            shift(start, offset, length, 1);
        }
        screen.setModified(start);
        screen.setCursorAddress(wholeField ? start : address);
    }

    /** Nulls every unprotected cell, resets the MDTs and puts the cursor in the first input field. */
    private void eraseInput() {
        for (int a = 0; a < screen.getSize(); a++) {
            ExtendedAttribute cell = screen.getCell(a);
            if (cell.isFieldAttribute()) {
                cell.fa &= ~FA_MODIFY;
            } else if (!screen.isProtected(a)) {
                cell.setCharacter(0, 0);
            }
        }
        screen.markAllChanged();
        screen.setCursorAddress(firstUnprotected(0));
    }

    public void processWordTab(boolean stopAtStartCol) {
        if (!keyboardLocked) {
            screen.processWordTab(stopAtStartCol);
        }
    }

    public void processDeleteWord() {
        if (!keyboardLocked) {
            screen.processDeleteWord();
        }
    }

    /** The cursor goes to the start of the previous word. */
    public void processWordLeft() {
        wordStart(-1);
    }

    /** The cursor goes to the start of the next word. */
    public void processWordRight() {
        wordStart(1);
    }

    private void wordStart(int direction) {
        int cursor = screen.getCursorAddress();
        for (int i = 1; !keyboardLocked && i < screen.getSize(); i++) {
            int a = cursor + direction * i;
            if (!screen.isBlank(a) && screen.isBlank(a - 1)) {
                screen.setCursorAddress(a);
                return;
            }
        }
    }

    /** The cursor goes just past the last non-blank character of the field. */
    public void processFieldEnd() {
        int cursor = screen.getCursorAddress();
        if (keyboardLocked || screen.isProtected(cursor)) {
            return;
        }
        int start = screen.fieldStart(cursor);
        int length = screen.fieldLength(cursor);
        int end = length;
        while (end > 0 && screen.isBlank(start + end - 1)) {
            end--;
        }
        screen.setCursorAddress(start + Math.min(end, length - 1));
    }

    /** Sends NVT text, echoing it on the screen first unless the host echoes. */
    private void sendNvt(String text) {
        if (!fsm.isRemoteEcho()) {
            screen.putNvtText(text);
            screen.updateDisplaySnapshot();
        }
        send(() -> fsm.sendNvt(text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    private interface Sending {
        void run() throws IOException;
    }

    private static void send(Sending sending) {
        try {
            sending.run();
        } catch (IOException e) {
            // A broken connection is reported by the client's reader thread.
        }
    }
}
