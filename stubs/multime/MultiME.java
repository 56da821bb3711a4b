/*
 * Stand-in for the MultiME runtime, which no registry serves. The tasks report each class they
 * load to it; this stand-in only keeps the names it is given.
 */
package multime;

import java.util.Vector;

public final class MultiME {
    private static Vector loaded = new Vector();

    public static synchronized void classLoaded(String name) {
        loaded.addElement(name);
    }
}
