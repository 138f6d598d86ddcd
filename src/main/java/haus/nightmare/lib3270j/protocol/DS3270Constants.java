/*
 * Holds the numeric codes that the data stream processor switches on and writes, plus bit tests on
 * a field attribute byte. Each command has a local and an SNA code, and both codes of a pair are
 * handled by the same switch case. The fa* tests take the attribute as an int and test only the
 * low six bits, so a sign-extended byte gives the same answer as its 0xFF-masked value.
 */
package haus.nightmare.lib3270j.protocol;

/**
 * Codes of the 3270 data stream: commands, orders, WCC bits, AIDs, field attribute bits and
 * extended attribute types, with tests on a field attribute byte as the host sends it.
 */
public final class DS3270Constants {

    /**
     * Only static members, so no instance is needed.
     */
    private DS3270Constants() {
    }

    // Commands, in their local 3270 and SNA forms
    public static final int CMD_W = 0x01;
    public static final int CMD_EW = 0x05;
    public static final int CMD_EWA = 0x0D;
    public static final int CMD_RB = 0x02;
    public static final int CMD_RM = 0x06;
    public static final int CMD_RMA = 0x0E;
    public static final int CMD_EAU = 0x0F;
    public static final int CMD_WSF = 0x11;
    public static final int SNA_CMD_W = 0xF1;
    public static final int SNA_CMD_EW = 0xF5;
    public static final int SNA_CMD_EWA = 0x7E;
    public static final int SNA_CMD_RB = 0xF2;
    public static final int SNA_CMD_RM = 0xF6;
    public static final int SNA_CMD_RMA = 0x6E;
    public static final int SNA_CMD_EAU = 0x6F;
    public static final int SNA_CMD_WSF = 0xF3;

    // Orders
    public static final int ORDER_PT = 0x05;
    public static final int ORDER_GE = 0x08;
    /**
     * Followed by two address bytes, read with decodeAddress.
     */
    public static final int ORDER_SBA = 0x11;
    public static final int ORDER_EUA = 0x12;
    public static final int ORDER_IC = 0x13;
    public static final int ORDER_SF = 0x1D;
    /**
     * Followed by a type byte and a value byte; type XA_ALL resets the current character
     * attributes instead.
     */
    public static final int ORDER_SA = 0x28;
    public static final int ORDER_SFE = 0x29;
    public static final int ORDER_MF = 0x2C;
    /**
     * Followed by a stop address and the fill character, which may itself be GE plus a code.
     */
    public static final int ORDER_RA = 0x3C;

    // Write control character bits
    public static final int WCC_ALARM = 0x04;
    /**
     * When set in a write's WCC, process also resets the stored AID to AID_NONE.
     */
    public static final int WCC_KEYBOARD_RESTORE = 0x02;
    public static final int WCC_RESET_MDT = 0x01;

    // Attention identifiers
    public static final int AID_NONE = 0x60;
    /**
     * First byte of the Query Reply record.
     */
    public static final int AID_STRUCTURED_FIELD = 0x88;
    public static final int AID_ENTER = 0x7D;
    public static final int AID_CLEAR = 0x6D;
    public static final int AID_SYSREQ = 0xF0;
    public static final int AID_PA1 = 0x6C;
    public static final int AID_PA2 = 0x6E;
    public static final int AID_PA3 = 0x6B;
    /** PF1 to PF24. */
    public static final int[] AID_PF = {
        0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C,
        0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C
    };

    // Field attribute bits
    public static final int FA_PROTECT = 0x20;
    public static final int FA_NUMERIC = 0x10;
    /**
     * Two-bit mask, so intensity is compared by value rather than tested bit by bit.
     */
    public static final int FA_INTENSITY = 0x0C;
    public static final int FA_INT_NORM_SEL = 0x04;
    public static final int FA_INT_HIGH_SEL = 0x08;
    public static final int FA_INT_ZERO_NSEL = 0x0C;
    public static final int FA_MODIFY = 0x01;

    // Extended attribute types (SFE, SA, MF)
    public static final int XA_ALL = 0x00;
    /**
     * In SFE or MF, this type replaces the whole field attribute byte.
     */
    public static final int XA_3270 = 0xC0;
    public static final int XA_HIGHLIGHTING = 0x41;
    public static final int XA_FOREGROUND = 0x42;
    /**
     * The value 0xF1 becomes cell set 1 and 0xF8 becomes 3; any other value gives 0.
     */
    public static final int XA_CHARSET = 0x43;

    // Structured fields
    public static final int SF_READ_PARTITION = 0x01;
    /**
     * A Read Partition with either of these types makes the processor send the Query Reply.
     */
    public static final int SF_RP_QUERY = 0x02;
    public static final int SF_RP_QUERY_LIST = 0x03;
    public static final int SF_QUERY_REPLY = 0x81;

    /** EBCDIC codes that typing stores for the DUP and FIELD MARK keys. */
    public static final int EBC_DUP = 0x1C;
    public static final int EBC_FM = 0x1E;

    public static boolean faIsProtected(int fa) {
        return (fa & FA_PROTECT) != 0;
    }

    public static boolean faIsNumeric(int fa) {
        return (fa & FA_NUMERIC) != 0;
    }

    public static boolean faIsModified(int fa) {
        return (fa & FA_MODIFY) != 0;
    }

    public static boolean faIsHigh(int fa) {
        // Equality is needed because 0x0C also has bit 0x08 set: for fa 0x2C, 0x2C & 0x0C = 0x0C,
        // which is not 0x08, so the field is zero intensity, not high.
        return (fa & FA_INTENSITY) == FA_INT_HIGH_SEL;
    }

    public static boolean faIsZero(int fa) {
        return (fa & FA_INTENSITY) == FA_INT_ZERO_NSEL;
    }

    public static boolean faIsSelectable(int fa) {
        // Intensity values 0x00 and 0x0C give false.
        int intensity = fa & FA_INTENSITY;
        return intensity == FA_INT_NORM_SEL || intensity == FA_INT_HIGH_SEL;
    }
}
