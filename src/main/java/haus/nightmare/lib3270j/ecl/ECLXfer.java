package haus.nightmare.lib3270j.ecl;

/**
 * The session's file transfer interface. No file transfer protocol is implemented, so it has no
 * operations.
 */
public class ECLXfer {
}
