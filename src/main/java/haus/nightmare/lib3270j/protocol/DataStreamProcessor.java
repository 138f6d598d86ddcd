package haus.nightmare.lib3270j.protocol;

import static haus.nightmare.lib3270j.protocol.DS3270Constants.*;

import haus.nightmare.lib3270j.TerminalModel;
import haus.nightmare.lib3270j.screen.ExtendedAttribute;
import haus.nightmare.lib3270j.screen.ScreenBuffer;

import java.io.ByteArrayOutputStream;
import java.util.function.Consumer;

/**
 * Reads the outbound 3270 data stream (host commands, write orders, structured fields) into the
 * screen buffer, and builds the inbound one: Read Modified, Read Buffer and the Query Reply.
 */
public class DataStreamProcessor {

    /** The 64 codes of a 12-bit buffer address, one per 6-bit value. */
    private static final int[] ADDRESS_CODES = {
        0x40, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
        0x50, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F,
        0x60, 0x61, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F,
        0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F
    };

    private final ScreenBuffer screen;
    private final TerminalModel model;
    private final Consumer<byte[]> sender;
    /** The AID of the last inbound record, which a host Read command answers with. */
    private int aid = AID_NONE;

    /**
     * @param sender sends an inbound record to the host
     */
    public DataStreamProcessor(ScreenBuffer screen, TerminalModel model, Consumer<byte[]> sender) {
        this.screen = screen;
        this.model = model;
        this.sender = sender;
    }

    /** Decodes a 12-bit or 14-bit buffer address (14-bit when the top two bits are 00). */
    public static int decodeAddress(int first, int second) {
        if ((first & 0xC0) == 0) {
            return ((first & 0x3F) << 8) | (second & 0xFF);
        }
        return ((first & 0x3F) << 6) | (second & 0x3F);
    }

    private static void writeAddress(ByteArrayOutputStream out, int address) {
        out.write(ADDRESS_CODES[(address >> 6) & 0x3F]);
        out.write(ADDRESS_CODES[address & 0x3F]);
    }

    /**
     * Carries out one host record.
     *
     * @return the WCC of a write (Erase All Unprotected counts as keyboard restore and reset MDT),
     *         or -1 for any other command
     */
    public int process(byte[] record) {
        if (record.length == 0) {
            return -1;
        }
        int wcc = -1;
        switch (record[0] & 0xFF) {
            case CMD_W: case SNA_CMD_W:
                wcc = write(record, false, false);
                break;
            case CMD_EW: case SNA_CMD_EW:
                wcc = write(record, true, false);
                break;
            case CMD_EWA: case SNA_CMD_EWA:
                wcc = write(record, true, true);
                break;
            case CMD_EAU: case SNA_CMD_EAU:
                eraseAllUnprotected();
                wcc = WCC_KEYBOARD_RESTORE | WCC_RESET_MDT;
                break;
            case CMD_RB: case SNA_CMD_RB:
                sender.accept(readBuffer());
                break;
            case CMD_RM: case SNA_CMD_RM:
                sender.accept(readModified(aid, false));
                break;
            case CMD_RMA: case SNA_CMD_RMA:
                sender.accept(readModified(aid, true));
                break;
            case CMD_WSF: case SNA_CMD_WSF:
                structuredFields(record);
                break;
            default:
                break;
        }
        if (wcc >= 0 && (wcc & WCC_KEYBOARD_RESTORE) != 0) {
            aid = AID_NONE;
        }
        screen.updateDisplaySnapshot();
        return wcc;
    }

    private int write(byte[] data, boolean erase, boolean alternate) {
        int wcc = data.length > 1 ? data[1] & 0xFF : 0;
        int cursor = -1;
        synchronized (screen) {
            if (erase) {
                screen.setSize(alternate);
                cursor = 0;
            }
            int size = screen.getSize();
            if ((wcc & WCC_RESET_MDT) != 0) {
                for (int a = 0; a < size; a++) {
                    screen.getCell(a).fa &= ~FA_MODIFY;
                }
            }
            // A Write starts at the cursor address, an Erase/Write at 0.
            int address = screen.getCursorAddress();
            int[] attributes = new int[3];
            boolean afterData = false;
            int i = 2;
            while (i < data.length) {
                int b = data[i++] & 0xFF;
                ExtendedAttribute cell = screen.getCell(address);
                boolean wroteData = false;
                switch (b) {
                    case ORDER_SF:
                        cell.setFieldAttribute(data[i++]);
                        screen.markChanged(address++);
                        break;
                    case ORDER_SFE:
                        cell.setFieldAttribute(0);
                        for (int n = data[i++] & 0xFF; n > 0; n--, i += 2) {
                            setAttribute(cell, data[i] & 0xFF, data[i + 1]);
                        }
                        screen.markChanged(address++);
                        break;
                    case ORDER_MF:
                        for (int n = data[i++] & 0xFF; n > 0; n--, i += 2) {
                            if (cell.isFieldAttribute()) {
                                setAttribute(cell, data[i] & 0xFF, data[i + 1]);
                            }
                        }
                        screen.markChanged(address++);
                        break;
                    case ORDER_SBA:
                        address = decodeAddress(data[i], data[i + 1]);
                        i += 2;
                        break;
                    case ORDER_SA:
                        if ((data[i] & 0xFF) == XA_ALL) {
                            attributes = new int[3];
                        } else {
                            setCharacterAttribute(attributes, data[i] & 0xFF, data[i + 1] & 0xFF);
                        }
                        i += 2;
                        break;
                    case ORDER_IC:
                        cursor = address;
                        break;
                    case ORDER_PT:
                        // After data, PT nulls the rest of the field; then it moves to the next
                        // unprotected field, or stops at address 0 at the end of the buffer.
                        while (afterData && address < size && !screen.getCell(address).isFieldAttribute()) {
                            screen.getCell(address).setCharacter(0, 0);
                            screen.markChanged(address++);
                        }
                        int next = screen.nextUnprotectedField(address - 1);
                        address = next >= address ? next : 0;
                        break;
                    case ORDER_RA:
                    case ORDER_EUA:
                        int stop = decodeAddress(data[i], data[i + 1]) % size;
                        i += 2;
                        int code = 0;
                        int[] fill = attributes;
                        if (b == ORDER_RA) {
                            code = data[i++] & 0xFF;
                            if (code == ORDER_GE) {
                                code = data[i++] & 0xFF;
                                fill = new int[] {attributes[0], attributes[1], 1};
                            }
                        }
                        do {
                            if (b == ORDER_RA) {
                                putCharacter(address, code, fill);
                            } else if (!screen.isProtected(address)) {
                                screen.getCell(address).setCharacter(0, 0);
                                screen.markChanged(address);
                            }
                            address = (address + 1) % size;
                        } while (address != stop);
                        wroteData = b == ORDER_RA;
                        break;
                    case ORDER_GE:
                        putCharacter(address++, data[i++] & 0xFF, new int[] {attributes[0], attributes[1], 1});
                        wroteData = true;
                        break;
                    default:
                        putCharacter(address++, b, attributes);
                        wroteData = true;
                        break;
                }
                afterData = wroteData;
                address %= size;
            }
            if (cursor >= 0) {
                screen.moveCursor(cursor);
            }
        }
        return wcc;
    }

    /** Sets one SFE/MF attribute pair on an attribute cell. */
    private static void setAttribute(ExtendedAttribute cell, int type, byte value) {
        if (type == XA_3270) {
            cell.fa = value;
        } else {
            int[] attributes = {cell.fg & 0xFF, cell.gr & 0xFF, cell.cs};
            setCharacterAttribute(attributes, type, value & 0xFF);
            cell.fg = (byte) attributes[0];
            cell.gr = (byte) attributes[1];
            cell.cs = (byte) attributes[2];
        }
    }

    /** Sets foreground, highlighting or character set in {fg, gr, cs}. */
    private static void setCharacterAttribute(int[] attributes, int type, int value) {
        if (type == XA_FOREGROUND) {
            attributes[0] = value;
        } else if (type == XA_HIGHLIGHTING) {
            attributes[1] = value;
        } else if (type == XA_CHARSET) {
            attributes[2] = value == 0xF1 ? 1 : value == 0xF8 ? 3 : 0;
        }
    }

    private void putCharacter(int address, int code, int[] attributes) {
        ExtendedAttribute cell = screen.getCell(address);
        cell.setCharacter(code, attributes[2]);
        cell.fg = (byte) attributes[0];
        cell.gr = (byte) attributes[1];
        screen.markChanged(address);
    }

    private void eraseAllUnprotected() {
        synchronized (screen) {
            int size = screen.getSize();
            for (int a = 0; a < size; a++) {
                ExtendedAttribute cell = screen.getCell(a);
                if (cell.isFieldAttribute() && !faIsProtected(cell.fa)) {
                    cell.fa &= ~FA_MODIFY;
                } else if (!screen.isProtected(a)) {
                    cell.setCharacter(0, 0);
                }
            }
            screen.markAllChanged();
            aid = AID_NONE;
            screen.moveCursor(Math.max(0, screen.nextUnprotectedField(size - 1)));
        }
    }

    /**
     * Builds the inbound record for an AID: the AID, the cursor address, then SBA, address and
     * data (nulls left out) of every field whose MDT is set; CLEAR, the PA keys and SYSREQ send
     * the AID alone (a short read) unless all is set (Read Modified All).
     */
    public byte[] readModified(int aid, boolean all) {
        this.aid = aid;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(aid);
        if (!all && (aid == AID_CLEAR || aid == AID_PA1 || aid == AID_PA2 || aid == AID_PA3 || aid == AID_SYSREQ)) {
            return out.toByteArray();
        }
        synchronized (screen) {
            writeAddress(out, screen.getCursorAddress());
            int size = screen.getSize();
            boolean formatted = screen.isFormatted();
            boolean modified = !formatted;
            for (int a = 0; a < size; a++) {
                ExtendedAttribute cell = screen.getCell(a);
                if (cell.isFieldAttribute()) {
                    modified = faIsModified(cell.fa);
                    if (modified) {
                        out.write(ORDER_SBA);
                        writeAddress(out, (a + 1) % size);
                    }
                } else if (modified && cell.ec != 0) {
                    writeCharacter(out, cell);
                }
            }
            // The data of a modified field that wraps past the end of the buffer
            for (int a = 0; formatted && modified && !screen.getCell(a).isFieldAttribute(); a++) {
                if (screen.getCell(a).ec != 0) {
                    writeCharacter(out, screen.getCell(a));
                }
            }
        }
        return out.toByteArray();
    }

    private static void writeCharacter(ByteArrayOutputStream out, ExtendedAttribute cell) {
        if (cell.cs == 1) {
            out.write(ORDER_GE);
        }
        out.write(cell.ec & 0xFF);
    }

    /** The answer to Read Buffer: AID, cursor address, then every cell, attributes as SF orders. */
    private byte[] readBuffer() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(aid);
        synchronized (screen) {
            writeAddress(out, screen.getCursorAddress());
            for (int a = 0; a < screen.getSize(); a++) {
                ExtendedAttribute cell = screen.getCell(a);
                if (cell.isFieldAttribute()) {
                    out.write(ORDER_SF);
                    out.write(cell.fa & 0xFF);
                } else {
                    writeCharacter(out, cell);
                }
            }
        }
        return out.toByteArray();
    }

    private void structuredFields(byte[] data) {
        int i = 1;
        while (i + 2 < data.length) {
            int length = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
            if (length == 0) {
                length = data.length - i;
            }
            if (length < 3) {
                break;
            }
            int type = i + 4 < data.length ? data[i + 4] & 0xFF : -1;
            if ((data[i + 2] & 0xFF) == SF_READ_PARTITION && (type == SF_RP_QUERY || type == SF_RP_QUERY_LIST)) {
                sender.accept(queryReply());
            }
            i += length;
        }
    }

    /**
     * The Query Reply to Read Partition Query: Summary, Usable Area, Implicit Partition, Color,
     * Highlighting and Reply Modes, in the sizes of the terminal model.
     */
    private byte[] queryReply() {
        int rows = model.getAlternateRows();
        int cols = model.getAlternateCols();
        int dRows = TerminalModel.DEFAULT_ROWS;
        int dCols = TerminalModel.DEFAULT_COLS;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(AID_STRUCTURED_FIELD);
        queryReply(out, 0x80, 0x80, 0x81, 0xA6, 0x86, 0x87, 0x88);
        // Usable Area: 12/14-bit addressing, width, height, units mm, Xr, Yr, AW, AH, buffer size
        queryReply(out, 0x81, 0x01, 0x00, cols >> 8, cols & 0xFF, rows >> 8, rows & 0xFF, 0x01,
                0x00, 0x0A, 0x02, 0xE5, 0x00, 0x02, 0x00, 0x6F, 0x09, 0x0C, (rows * cols) >> 8, (rows * cols) & 0xFF);
        // Implicit Partition: default and alternate width and height
        queryReply(out, 0xA6, 0x00, 0x00, 0x0B, 0x01, 0x00, dCols >> 8, dCols & 0xFF, dRows >> 8, dRows & 0xFF,
                cols >> 8, cols & 0xFF, rows >> 8, rows & 0xFF);
        // Color: the default is green, then blue to white as themselves
        queryReply(out, 0x86, 0x00, 0x08, 0x00, 0xF4, 0xF1, 0xF1, 0xF2, 0xF2, 0xF3, 0xF3, 0xF4, 0xF4, 0xF5, 0xF5,
                0xF6, 0xF6, 0xF7, 0xF7);
        // Highlighting: default normal, blink, reverse, underscore, intensify
        queryReply(out, 0x87, 0x05, 0x00, 0xF0, 0xF1, 0xF1, 0xF2, 0xF2, 0xF4, 0xF4, 0xF8, 0xF8);
        // Reply Modes: field mode
        queryReply(out, 0x88, 0x00);
        return out.toByteArray();
    }

    private static void queryReply(ByteArrayOutputStream out, int code, int... data) {
        int length = data.length + 4;
        out.write(length >> 8);
        out.write(length & 0xFF);
        out.write(SF_QUERY_REPLY);
        out.write(code);
        for (int b : data) {
            out.write(b);
        }
    }
}
