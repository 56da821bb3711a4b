/*
 * Process-wide on/off switches: an option number is on exactly while the shared static Vector
 * holds it.
 */
package unnamed;

import java.util.Vector;

/**
 * Option switches by number, all off until set.
 */
public final class ContextManager {
    private static Vector enabled = new Vector();

    public static synchronized boolean isEnabled(int option) {
        return enabled.contains(Integer.valueOf(option));
    }

    public static synchronized void setEnabled(int option, boolean on) {
        // Removing first keeps each number in the Vector at most once, so one call with false
        // undoes any number of calls with true.
        enabled.removeElement(Integer.valueOf(option));
        if (on) {
            enabled.addElement(Integer.valueOf(option));
        }
    }
}
