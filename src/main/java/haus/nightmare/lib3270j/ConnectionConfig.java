package haus.nightmare.lib3270j;

/**
 * Where and how a {@link Telnet3270Client} connects: host, port, terminal model, TLS, the LU name
 * to ask for, the host code page and whether TN3270E may be negotiated.
 */
public class ConnectionConfig {

    private final String host;
    private final int port;
    private final TerminalModel model;
    private final boolean useTls;
    private String luName;
    private String codePage = "037";
    private boolean tn3270eEnabled = true;

    public ConnectionConfig(String host, int port) {
        this(host, port, TerminalModel.IBM_3279_4);
    }

    public ConnectionConfig(String host, int port, TerminalModel model) {
        this(host, port, model, false);
    }

    public ConnectionConfig(String host, int port, TerminalModel model, boolean useTls) {
        this.host = host;
        this.port = port;
        this.model = model;
        this.useTls = useTls;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public TerminalModel getModel() {
        return model;
    }

    public boolean isUseTls() {
        return useTls;
    }

    /** The LU asked for, or null to take the one the host assigns. */
    public String getLuName() {
        return luName;
    }

    public void setLuName(String luName) {
        this.luName = luName;
    }

    public String getCodePage() {
        return codePage;
    }

    public void setCodePage(String codePage) {
        this.codePage = codePage;
    }

    public boolean isTn3270eEnabled() {
        return tn3270eEnabled;
    }

    public void setTn3270eEnabled(boolean tn3270eEnabled) {
        this.tn3270eEnabled = tn3270eEnabled;
    }
}
