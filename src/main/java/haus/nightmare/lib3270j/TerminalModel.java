package haus.nightmare.lib3270j;

/**
 * The 3279 terminal models a session can emulate. Every model has the 24x80 default screen that
 * Erase/Write uses; Erase/Write Alternate switches to the model's own alternate size.
 */
public enum TerminalModel {
    IBM_3279_2(2, 24, 80),
    IBM_3279_3(3, 32, 80),
    IBM_3279_4(4, 43, 80),
    IBM_3279_5(5, 27, 132);

    /** Rows and columns of the default screen, the same for every model. */
    public static final int DEFAULT_ROWS = 24;
    public static final int DEFAULT_COLS = 80;

    private final int modelNumber;
    private final int alternateRows;
    private final int alternateCols;

    TerminalModel(int modelNumber, int alternateRows, int alternateCols) {
        this.modelNumber = modelNumber;
        this.alternateRows = alternateRows;
        this.alternateCols = alternateCols;
    }

    public int getModelNumber() {
        return modelNumber;
    }

    public int getAlternateRows() {
        return alternateRows;
    }

    public int getAlternateCols() {
        return alternateCols;
    }

    /**
     * The name sent as the TN3270 terminal type and the TN3270E device type, e.g. "IBM-3279-4-E".
     */
    public String getTerminalType() {
        return "IBM-3279-" + modelNumber + "-E";
    }
}
