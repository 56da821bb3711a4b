package unnamed;

import java.util.Vector;

/**
 * A search of the user directory. Fields by number: 0 uin, 1 nick, 2 first name, 3 last name,
 * 4 email, 5 city, 6 keyword, 7 gender, 8 online only ("1"), 9 age range "low-high".
 */
public class SessionInfo {
    public String[] fields = new String[10];
    public Vector results = new Vector();
    public boolean finished;

    public String getField(int index) {
        return fields[index];
    }

    public void addResult(ServerInfo info) {
        results.addElement(info);
    }

    public void finish() {
        finished = true;
    }
}
