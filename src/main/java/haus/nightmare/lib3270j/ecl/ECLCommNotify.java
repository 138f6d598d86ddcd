package haus.nightmare.lib3270j.ecl;

/**
 * Connection notification
 */
@FunctionalInterface
public interface ECLCommNotify {
    /**
     * Communication event notification
     *
     * @param connected true if connected, false if disconnected
     */
    void CommNotify(boolean connected);
}
