package haus.nightmare.lib3270j.ecl;

import haus.nightmare.lib3270j.ConnectionConfig;
import haus.nightmare.lib3270j.Telnet3270Client;
import haus.nightmare.lib3270j.TerminalModel;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * ECL Session wrapper for 3270 terminal emulation.
 *
 * <p>This class provides a session-level abstraction over the Telnet3270Client,
 * following the ECL (Emulator Control Language) session model.
 *
 * <p>The session provides access to:
 * <ul>
 *   <li>Presentation Space (screen content)</li>
 *   <li>Operator Information Area (status indicators)</li>
 *   <li>Connection management</li>
 *   <li>File transfer operations</li>
 * </ul>
 *
 * <h3>Usage Example:</h3>
 * <pre>{@code
 * ECLSession session = new ECLSession(config);
 * session.startCommunication();
 *
 * session.sendKeys("HELLO");
 * session.sendKeys("[enter]");
 *
 * session.stopCommunication();
 * }</pre>
 *
 * @see ECLPS
 * @see ECLOIA
 */
public class ECLSession {

    private static final Logger log = Logger.getLogger(ECLSession.class.getName());

    // Property keys
    public static final String SESSION_HOST = "SESSION_HOST";
    public static final String SESSION_PORT = "SESSION_PORT";
    public static final String SESSION_CODE_PAGE = "SESSION_CODE_PAGE";
    public static final String SESSION_MODEL = "SESSION_MODEL";
    public static final String SESSION_TYPE = "SESSION_TYPE";
    public static final String SESSION_SSL = "SESSION_SSL";
    public static final String SESSION_LU_NAME = "SESSION_LU_NAME";
    public static final String SESSION_TN3270E = "SESSION_TN3270E";
    public static final String SESSION_WIN_TITLE = "SESSION_WIN_TITLE";
    public static final String SESSION_AUTO_CONNECT = "SESSION_AUTO_CONNECT";

    private final Telnet3270Client client;
    private final ECLConnection connection;
    private Properties properties;

    /**
     * Creates a new ECL session with default configuration.
     */
    public ECLSession() {
        // The default target is localhost on port 23 with IBM_3279_4.
        this(new ConnectionConfig("localhost", 23, TerminalModel.IBM_3279_4));
    }

    /**
     * Creates a new ECL session with the specified configuration.
     *
     * @param config The connection configuration
     */
    public ECLSession(ConnectionConfig config) {
        this(new Telnet3270Client(config));
    }

    /**
     * Creates a new ECL session with host and port.
     *
     * @param host The hostname or IP address
     * @param port The port number
     * @param model The terminal model
     */
    public ECLSession(String host, int port, TerminalModel model) {
        // A null model falls back to IBM_3279_4, the same default the no-argument constructor
        // uses.
        this(new ConnectionConfig(host, port, model != null ? model : TerminalModel.IBM_3279_4));
    }

    /**
     * Creates a new ECL session with host, port, model, and SSL flag.
     *
     * @param host The hostname or IP address
     * @param port The port number
     * @param model The terminal model
     * @param ssl Whether to use SSL/TLS
     */
    public ECLSession(String host, int port, TerminalModel model, boolean ssl) {
        this(new ConnectionConfig(host, port, model != null ? model : TerminalModel.IBM_3279_4, ssl));
    }

    /**
     * Creates a new ECL session from a Properties configuration.
     * <p>
     * Supports both SESSION_* keys and alternative key names.
     * </p>
     *
     * @param properties Configuration Properties
     */
    public ECLSession(Properties properties) {
        // This runs after this(...) has built the client and synced the derived values. Caller
        // entries then overwrite same-named keys and keep alias keys such as "host", so the
        // properties can differ from the effective config.
        this(parsePropertiesToConfig(properties));
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    /**
     * Creates a new ECL session from an existing client.
     *
     * @param client The Telnet3270Client
     */
    public ECLSession(Telnet3270Client client) {
        // A null client is replaced by one for localhost port 23, built with the two-argument
        // ConnectionConfig.
        this.client = client != null ? client : new Telnet3270Client(new ConnectionConfig("localhost", 23));
        // The connection is given this session and the resolved client, so it never sees a null
        // client.
        this.connection = new ECLConnection(this, this.client);
        this.properties = new Properties();
        // This must follow the properties assignment, because syncPropertiesFromConfig writes into
        // that object.
        syncPropertiesFromConfig();
    }

    /**
     * Parses ECL Properties into a ConnectionConfig.
     * <p>
     * Supports both SESSION_* keys and alternative key names.
     * </p>
     *
     * @param properties ECL Properties with SESSION_* keys
     * @return ConnectionConfig populated from Properties
     */
    private static ConnectionConfig parsePropertiesToConfig(Properties properties) {
        // Null properties give the same localhost, port 23, IBM_3279_4 config as the no-argument
        // constructor.
        if (properties == null) {
            return new ConnectionConfig("localhost", 23, TerminalModel.IBM_3279_4);
        }

        // Parse host (SESSION_HOST | host | Host | hostname)
        String hostname = getProp(properties, SESSION_HOST, "host", "Host", "hostname", "localhost");

        // Parse port (SESSION_PORT | port | Port)
        String portStr = getProp(properties, SESSION_PORT, "port", "Port", null);

        // Parse SSL first (SESSION_SSL | ssl | SSL | use_ssl)
        String sslStr = getProp(properties, SESSION_SSL, "ssl", "SSL", "use_ssl", "false");
        // Only "true" or "yes" in any case, or exactly "1", enable SSL. Any other value, such as
        // "on", leaves it off.
        boolean useSSL = "true".equalsIgnoreCase(sslStr) ||
                         "yes".equalsIgnoreCase(sslStr) ||
                         "1".equals(sslStr);

        int port;
        if (portStr != null) {
            // Integer.parseInt throws NumberFormatException for a non-numeric or padded value such
            // as " 23", and that exception escapes the constructor.
            port = Integer.parseInt(portStr);
        } else {
            // SSL is parsed before the port because the default port depends on it: 992 with SSL,
            // 23 without. An explicit port wins either way.
            port = useSSL ? 992 : 23;
        }

        // Parse model
        String modelStr = getProp(properties, SESSION_MODEL, "model", "Model", "SCREEN_SIZE", "4");
        TerminalModel model = parseModelString(modelStr);

        ConnectionConfig config = new ConnectionConfig(hostname, port, model, useSSL);

        // Parse code page (SESSION_CODE_PAGE | code_page | codepage | CodePage)
        String codePage = getProp(properties, SESSION_CODE_PAGE, "code_page", "codepage", "CodePage", null);
        // Code page and LU name are set only when one of their keys is present; otherwise the
        // config keeps its own values.
        if (codePage != null) {
            config.setCodePage(codePage);
        }

        // Parse LU name (SESSION_LU_NAME | lu_name | luname | LU_NAME)
        String luName = getProp(properties, SESSION_LU_NAME, "lu_name", "luname", "LU_NAME", null);
        if (luName != null) {
            config.setLuName(luName);
        }

        // Parse TN3270E (SESSION_TN3270E | tn3270e | TN3270E)
        String tn3270eStr = getProp(properties, SESSION_TN3270E, "tn3270e", "TN3270E", "true");
        // TN3270E is on when no key is present, but an explicit value other than true, yes or 1
        // turns it off.
        boolean tn3270eEnabled = "true".equalsIgnoreCase(tn3270eStr) ||
                                 "yes".equalsIgnoreCase(tn3270eStr) ||
                                 "1".equals(tn3270eStr);
        config.setTn3270eEnabled(tn3270eEnabled);

        return config;
    }

    /**
     * Gets a property value with fallback support for multiple key forms.
     *
     * @param props Properties to search
     * @param primaryKey Primary key to try first
     * @param fallback1 First fallback
     * @param fallback2 Second fallback
     * @param defaultValue Default if none found
     * @return Property value or default
     */
    private static String getProp(Properties props, String primaryKey, String fallback1,
                                   String fallback2, String defaultValue) {
        // containsKey ignores a Properties defaults table, so keys present only as defaults are
        // skipped. The first key present wins even if its value is empty, and a non-String value
        // makes getProperty return null instead of falling through to the next key.
        if (props.containsKey(primaryKey)) {
            return props.getProperty(primaryKey);
        }
        if (props.containsKey(fallback1)) {
            return props.getProperty(fallback1);
        }
        if (props.containsKey(fallback2)) {
            return props.getProperty(fallback2);
        }
        return defaultValue;
    }

    /**
     * Gets a property value with fallback support for multiple key forms.
     *
     * @param props Properties to search
     * @param primaryKey Primary key to try first
     * @param fallback1 First fallback
     * @param fallback2 Second fallback
     * @param fallback3 Third fallback
     * @param defaultValue Default if none found
     * @return Property value or default
     */
    private static String getProp(Properties props, String primaryKey, String fallback1,
                                   String fallback2, String fallback3, String defaultValue) {
        // Same lookup rule as the five-argument form, with one more alias. The argument order
        // decides which key wins when several are set.
        if (props.containsKey(primaryKey)) {
            return props.getProperty(primaryKey);
        }
        if (props.containsKey(fallback1)) {
            return props.getProperty(fallback1);
        }
        if (props.containsKey(fallback2)) {
            return props.getProperty(fallback2);
        }
        if (props.containsKey(fallback3)) {
            return props.getProperty(fallback3);
        }
        return defaultValue;
    }

    /**
     * Parses terminal model from string.
     * <p>
     * Supports various formats: "3279-4", "3279-5", "IBM_3279_4", "2", "3", "4", "5", etc.
     * </p>
     */
    private static TerminalModel parseModelString(String modelStr) {
        // Null or blank input gives IBM_3279_4, the same default model the constructors use.
        if (modelStr == null || modelStr.trim().isEmpty()) {
            return TerminalModel.IBM_3279_4;
        }

        String upper = modelStr.trim().toUpperCase();

        // Handle numeric shortcuts
        if (upper.equals("2") || upper.contains("3278-2") || upper.contains("3279-2") || upper.equals("24X80")) {
            return TerminalModel.IBM_3279_2;
        }
        if (upper.equals("3") || upper.contains("3278-3") || upper.contains("3279-3") || upper.equals("32X80")) {
            return TerminalModel.IBM_3279_3;
        }
        if (upper.equals("5") || upper.contains("3278-5") || upper.contains("3279-5") || upper.equals("27X132")) {
            return TerminalModel.IBM_3279_5;
        }

        // Default to 3279-4 for 4, 3279-4, IBM_3279_4, etc.
        return TerminalModel.IBM_3279_4;
    }

    /**
     * Syncs properties from the client config.
     */
    private void syncPropertiesFromConfig() {
        // With no config, the properties stay empty.
        if (client == null || client.getConfig() == null) {
            return;
        }

        ConnectionConfig config = client.getConfig();
        properties.setProperty(SESSION_HOST, config.getHost());
        properties.setProperty(SESSION_PORT, String.valueOf(config.getPort()));
        // The code page is taken from the client, not the config, so it reflects whatever the
        // client reports.
        properties.setProperty(SESSION_CODE_PAGE, client.getCodePage());
        properties.setProperty(SESSION_MODEL, String.valueOf(config.getModel().getModelNumber()));
        properties.setProperty(SESSION_SSL, String.valueOf(config.isUseTls()));
        // The LU name is the only value here skipped when absent; the others are always written.
        if (config.getLuName() != null) {
            properties.setProperty(SESSION_LU_NAME, config.getLuName());
        }
        properties.setProperty(SESSION_TN3270E, String.valueOf(config.isTn3270eEnabled()));
    }

    // =========================================================================
    // Properties Management
    // =========================================================================

    /**
     * Gets the session properties.
     *
     * @return Properties object
     */
    public Properties GetProperties() {
        // Returns the live object. Nothing in this class reads these properties back into the
        // client config.
        return properties;
    }

    /**
     * Gets the session properties.
     *
     * @return Properties object
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Sets session properties.
     *
     * @param properties Properties object
     */
    public void SetProperties(Properties properties) {
        // A null argument is ignored. Otherwise the contents are copied and replace all synced
        // values, so later edits to the argument do not show through.
        if (properties != null) {
            this.properties = new Properties();
            this.properties.putAll(properties);
        }
    }

    /**
     * Sets session properties.
     *
     * @param properties Properties object
     */
    public void setProperties(Properties properties) {
        SetProperties(properties);
    }

    // =========================================================================
    // Session Components
    // =========================================================================

    /**
     * Gets the Presentation Space (screen content).
     */
    public ECLPS GetPS() {
        return client.getPS();
    }

    public ECLPS getPS() {
        return client.getPS();
    }

    /**
     * Gets the Operator Information Area (status indicators).
     */
    public ECLOIA GetOIA() {
        return client.getOIA();
    }

    public ECLOIA getOIA() {
        return client.getOIA();
    }

    /**
     * Gets the connection interface.
     */
    public ECLConnection GetConnection() {
        return connection;
    }

    public ECLConnection getConnection() {
        return connection;
    }

    /**
     * Gets the file transfer interface.
     */
    public ECLXfer GetXfer() {
        return client.getXfer();
    }

    public ECLXfer getXfer() {
        return client.getXfer();
    }

    /**
     * Gets the field list for the current screen.
     */
    public ECLFieldList GetFieldList() {
        return client.getFieldList();
    }

    public ECLFieldList getFieldList() {
        return client.getFieldList();
    }

    /**
     * Gets the underlying Telnet3270Client.
     */
    public Telnet3270Client GetClient() {
        return client;
    }

    public Telnet3270Client getClient() {
        return client;
    }

    // =========================================================================
    // Screen Description
    // =========================================================================

    /**
     * Creates a new screen description for matching.
     */
    public ECLScreenDesc GetScreenDesc() {
        // Each call yields a fresh, empty desc that matches every screen until conditions are
        // added. It is not bound to this session.
        return new ECLScreenDesc();
    }

    public ECLScreenDesc createScreenDesc() {
        return new ECLScreenDesc();
    }

    // =========================================================================
    // Connection Control
    // =========================================================================

    /**
     * Starts communication with the host.
     *
     * @return true if connected successfully
     * @throws IOException if connection fails
     */
    public boolean StartCommunication() throws IOException {
        // The result is the connection state read after connect() returns, not a value returned by
        // connect itself.
        client.connect();
        return client.isConnected();
    }

    public boolean startCommunication() throws IOException {
        return StartCommunication();
    }

    /**
     * Starts communication with blocking until the specified timeout.
     *
     * @param timeoutMillis Maximum time to wait for connection
     * @return true if connected within timeout
     * @throws IOException if connection fails
     */
    public boolean StartCommunicationWithBlocking(long timeoutMillis) throws IOException {
        return client.connect(timeoutMillis);
    }

    public boolean startCommunicationWithBlocking(long timeoutMillis) throws IOException {
        return StartCommunicationWithBlocking(timeoutMillis);
    }

    /**
     * Starts communication with blocking until screen matches description or timeout.
     *
     * @param timeoutMillis Maximum time to wait for connection and screen match
     * @param screenDesc Screen description to wait for
     * @return true if connected and screen matches within timeout
     * @throws IOException if connection fails
     */
    public boolean StartCommunicationWithBlocking(long timeoutMillis, ECLScreenDesc screenDesc)
            throws IOException {
        return client.connect(timeoutMillis, screenDesc);
    }

    public boolean startCommunicationWithBlocking(long timeoutMillis, ECLScreenDesc screenDesc)
            throws IOException {
        return StartCommunicationWithBlocking(timeoutMillis, screenDesc);
    }

    /**
     * Stops communication with the host.
     */
    public void StopCommunication() {
        client.disconnect();
    }

    public void stopCommunication() {
        StopCommunication();
    }

    /**
     * Stops communication with blocking to ensure clean shutdown.
     *
     * @param timeoutMillis Maximum time to wait for clean shutdown
     */
    public void StopCommunicationWithBlocking(long timeoutMillis) {
        client.disconnect(timeoutMillis);
    }

    public void stopCommunicationWithBlocking(long timeoutMillis) {
        StopCommunicationWithBlocking(timeoutMillis);
    }

    /**
     * Restarts communication (stops and starts).
     *
     * @return true if reconnected successfully
     * @throws IOException if reconnection fails
     */
    public boolean RestartCommunication() throws IOException {
        // This uses the plain stop and start pair, so the result is the connection state read
        // right after connect().
        StopCommunication();
        return StartCommunication();
    }

    public boolean restartCommunication() throws IOException {
        return RestartCommunication();
    }

    /**
     * Restarts communication with blocking.
     *
     * <p>First stops with 500ms blocking, then starts with the specified timeout.</p>
     *
     * @param timeoutMillis Maximum time to wait for reconnection
     * @return true if reconnected successfully
     * @throws IOException if reconnection fails
     */
    public boolean RestartCommunicationWithBlocking(long timeoutMillis) throws IOException {
        // Use 500ms for stop phase
        StopCommunicationWithBlocking(500);
        // The 500 ms stop wait is fixed and is not taken out of timeoutMillis, so it comes on top
        // of the connect timeout.
        return StartCommunicationWithBlocking(timeoutMillis);
    }

    public boolean restartCommunicationWithBlocking(long timeoutMillis) throws IOException {
        return RestartCommunicationWithBlocking(timeoutMillis);
    }

    /**
     * Returns true if communication is established.
     */
    public boolean IsConnected() {
        return client.isConnected();
    }

    public boolean isConnected() {
        return IsConnected();
    }

    /**
     * Alias for IsConnected().
     *
     * @return true if communication is started
     */
    public boolean IsCommStarted() {
        // This performs the same check as IsConnected.
        return client.isConnected();
    }

    public boolean isCommStarted() {
        return IsCommStarted();
    }

    // =========================================================================
    // Keyboard Operations
    // =========================================================================

    /**
     * Sends keys to the current cursor position.
     *
     * @param keys Keys to send (e.g., "HELLO[enter]")
     */
    public void SendKeys(String keys) {
        client.sendKeys(keys);
    }

    public void sendKeys(String keys) {
        SendKeys(keys);
    }

    /**
     * Sends keys to a specific row/column position.
     *
     * @param keys Keys to send
     * @param row Row
     * @param col Column
     */
    public void SendKeys(String keys, int row, int col) {
        // Row and column are passed to the PS unchanged.
        client.getPS().SendKeys(keys, row, col);
    }

    public void sendKeys(String keys, int row, int col) {
        SendKeys(keys, row, col);
    }

    // =========================================================================
    // Screen Operations
    // =========================================================================

    /**
     * Waits for a screen matching the description.
     *
     * @param desc Screen description to match
     * @param timeout Timeout in milliseconds
     * @return true if screen matched
     */
    public boolean WaitForScreen(ECLScreenDesc desc, long timeout) {
        // Timeout handling and a null desc are left to the PS.
        return client.getPS().waitForScreen(desc, timeout);
    }

    public boolean waitForScreen(ECLScreenDesc desc, long timeout) {
        return WaitForScreen(desc, timeout);
    }

    /**
     * Waits for the cursor to reach a position.
     *
     * @param row Target row
     * @param col Target column
     * @param timeout Timeout in milliseconds
     * @return true if cursor reached position
     */
    public boolean WaitForCursor(int row, int col, long timeout) {
        return client.getPS().waitForCursor(row, col, timeout);
    }

    public boolean waitForCursor(int row, int col, long timeout) {
        return WaitForCursor(row, col, timeout);
    }

    // =========================================================================
    // Cleanup
    // =========================================================================

    /**
     * Disposes the session and releases resources.
     */
    public void dispose() {
        // This only disconnects; close() does the same.
        StopCommunication();
    }

    public void close() {
        dispose();
    }

    @Override
    public String toString() {
        // Host, port and state come from the connection object rather than from the properties.
        return String.format("ECLSession[host=%s, port=%d, connected=%b, state=%s]",
                connection.GetHost(),
                connection.GetPort(),
                IsConnected(),
                connection.GetState());
    }
}
