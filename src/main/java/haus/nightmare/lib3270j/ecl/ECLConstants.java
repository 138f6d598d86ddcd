package haus.nightmare.lib3270j.ecl;

/**
 * Marker for the ECL classes that share constants; it holds none yet.
 */
public interface ECLConstants {
}
