/*
 * Runs a console client: it builds the roster with the uin from the third argument, connects to
 * the host and port, then reads standard input one line at a time until input ends. Each line is
 * split into words, updates the local roster or details, and becomes one task handed to the
 * TaskManager. run then polls under the manager's lock until the task completes or expires, or
 * three seconds pass. A line that throws prints the exception and the command list, and the loop
 * goes on.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Hashtable;

/**
 * The console start: unnamed.Main HOST PORT UIN. Reads one command a line, hands its task to the
 * manager and prints how the task ended: done, failed, or sent when it is still waiting.
 */
public final class Main {
    private static final String COMMANDS = "commands: visible|invisible|ignore UIN,"
            + " group NAME, add UIN GROUPID [NICK], remove UIN, ungroup GROUPID, nick UIN NICK,"
            + " rename GROUPID NAME, move UIN GROUPID, msg UIN TEXT, plugin UIN TEXT,"
            + " info NAME=VALUE..., search N=VALUE..., auth UIN 1|0 REASON, ask UIN REASON,"
            + " future UIN REASON";

    /**
     * Peers by uin, so every command naming the same uin acts on one Peer object, and its group,
     * nick and item id carry over from one command to the next.
     */
    private static Hashtable peers = new Hashtable();

    public static void main(String[] args) throws Exception {
        ItemList roster = new ItemList(args[2]);
        // The own details start with only the uin set; info commands fill in the rest by field
        // name.
        roster.account = new ServerInfo(roster);
        TaskManager manager = new TaskManager(roster);
        manager.connect(args[0], Integer.parseInt(args[1]));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // A null from readLine means input has ended; the loop stops and the socket is closed.
        for (String line; (line = in.readLine()) != null;) {
            // A bad line, such as one with too few words or a non-numeric id, throws here and is
            // reported without ending the session.
            try {
                command(manager, roster, line);
            } catch (Exception e) {
                System.out.println(e + "\n" + COMMANDS);
            }
        }
        manager.close();
    }

    private static void command(TaskManager manager, ItemList roster, String line)
            throws Exception {
        // Splits into at most two words, so w[1] holds the rest of the line; commands that need
        // more words split the line again below.
        String[] w = words(line, 2);
        String name = w[0];
        if (name.equals("visible") || name.equals("invisible") || name.equals("ignore")) {
            int action = name.equals("visible") ? 2 : name.equals("invisible") ? 3 : 14;
            System.out.println(run(manager, new CommandTask(action, peer(w[1]))));
        } else if (name.equals("group")) {
            // The group is added locally before the server task runs, under a random id that no
            // group, member or privacy-list entry holds yet.
            Item group = new Item(roster.nextItemId(), w[1]);
            roster.groups.addElement(group);
            System.out.println(run(manager, new StateMachineTask(group, 1)) + " group " + group.id);
        } else if (name.equals("add")) {
            w = words(line, 4);
            Peer peer = peer(w[1]);
            // The group id must name an existing group, because findGroup below returns null
            // otherwise and adding to its members then throws.
            peer.groupId = Integer.parseInt(w[2]);
            if (w.length > 3) {
                peer.nick = w[3];
            }
            roster.findGroup(peer).members.addElement(peer);
            // Prints the item id, state and auth flag as they stand on the peer when run returns.
            System.out.println(run(manager, new StateMachineTask(roster, peer, 1)) + " item "
                    + peer.getItemId() + " state " + peer.state + " auth " + peer.authRequired);
        } else if (name.equals("remove")) {
            Peer peer = peer(w[1]);
            roster.findGroup(peer).members.removeElement(peer);
            System.out.println(run(manager, new StateMachineTask(roster, peer, 2)));
        } else if (name.equals("ungroup")) {
            Item group = roster.findGroup(Integer.parseInt(w[1]));
            roster.groups.removeElement(group);
            System.out.println(run(manager, new StateMachineTask(group, 2)));
        } else if (name.equals("nick")) {
            w = words(line, 3);
            Peer peer = peer(w[1]);
            peer.nick = w[2];
            System.out.println(run(manager, new StateMachineTask(roster, peer, 3)));
        } else if (name.equals("rename")) {
            w = words(line, 3);
            Item group = roster.findGroup(Integer.parseInt(w[1]));
            group.name = w[2];
            System.out.println(run(manager, new StateMachineTask(group, 3)));
        } else if (name.equals("move")) {
            w = words(line, 3);
            Peer peer = peer(w[1]);
            // from is looked up before groupId changes, since findGroup goes by the peer's current
            // group id.
            Item from = roster.findGroup(peer);
            Item to = roster.findGroup(Integer.parseInt(w[2]));
            from.members.removeElement(peer);
            to.members.addElement(peer);
            // The new group id is set after the lists change, so later lookups find the peer's new
            // group.
            peer.groupId = to.id;
            System.out.println(run(manager, new StateMachineTask(peer, from, to)) + " item "
                    + peer.getItemId());
        } else if (name.equals("msg") || name.equals("plugin")) {
            w = words(line, 3);
            // A plugin message carries the text twice: once as the message text and once, in the
            // default encoding, as the payload. Its cookie is 0/0 because it is an outgoing
            // request.
            SecureConnection message = name.equals("msg") ? new SecureConnection(peer(w[1]), w[2])
                    : new PluginMessage(peer(w[1]), w[2],
                            new Plugin(true, 0, 0, ByteUtil.toBytes(w[2])));
            System.out.println(run(manager, new HandshakeTask(message)) + " result "
                    + message.result);
        } else if (name.equals("info")) {
            String[][] pairs = pairs(line);
            for (int i = 0; i < pairs.length; i++) {
                // Each NAME must be a public field of ServerInfo. The value is passed as a String
                // unless the field is a byte, so info gender=1 sets the byte 1, and only String
                // and byte fields can be set this way.
                Field field = ServerInfo.class.getField(pairs[i][0]);
                field.set(roster.account, field.getType() == byte.class
                        ? (Object) Byte.valueOf(pairs[i][1]) : pairs[i][1]);
            }
            System.out.println(run(manager, new LoginTask(roster.account)));
        } else if (name.equals("search")) {
            SessionInfo search = new SessionInfo();
            String[][] pairs = pairs(line);
            for (int i = 0; i < pairs.length; i++) {
                // N is the SessionInfo field index 0..9; for example, search 1=bob 9=18-30 sets
                // the nick and the age range.
                search.fields[Integer.parseInt(pairs[i][0])] = pairs[i][1];
            }
            String result = run(manager, new SessionTask(search));
            // Whatever results have arrived are printed even when run returned failed or sent.
            for (int i = 0; i < search.results.size(); i++) {
                ServerInfo user = (ServerInfo) search.results.elementAt(i);
                System.out.println(user.uin + " " + user.nick + " " + user.firstName + " "
                        + user.lastName + " " + user.email + " status " + user.status + " gender "
                        + user.gender + " age " + user.age + " auth " + user.authRequired);
            }
            System.out.println(result);
        } else if (name.equals("auth") || name.equals("ask") || name.equals("future")) {
            boolean grant = name.equals("auth");
            // auth takes four words (uin, flag, reason) and the others take three, so the last
            // word holds the rest of the line; auth 123 1 welcome back gives the reason "welcome
            // back".
            w = words(line, grant ? 4 : 3);
            AuthMessage message = new AuthMessage(w[1], w[grant ? 3 : 2],
                    grant ? 4 : name.equals("ask") ? 5 : 6, grant && w[2].equals("1"));
            System.out.println(run(manager, new StatusTask(message)));
        } else {
            System.out.println(COMMANDS);
        }
    }

    /**
     * The NAME=VALUE words after the command.
     */
    private static String[][] pairs(String line) {
        // Word 0 is the command, so there is one pair fewer than there are words; a word with no =
        // gives a one-element array, and reading its value throws.
        String[] w = line.trim().split(" +");
        String[][] pairs = new String[w.length - 1][];
        for (int i = 1; i < w.length; i++) {
            // The limit of 2 keeps any later = inside the value: a=b=c gives a and b=c.
            pairs[i - 1] = w[i].split("=", 2);
        }
        return pairs;
    }

    private static Peer peer(String uin) {
        // Creates the peer on first mention and returns the same object for that uin from then on.
        Peer peer = (Peer) peers.get(uin);
        if (peer == null) {
            peer = new Peer(uin);
            peers.put(uin, peer);
        }
        return peer;
    }

    /**
     * The words of a line, the last one holding the rest of it.
     */
    private static String[] words(String line, int count) {
        // Trims the line and treats each run of spaces as one break; words("nick 5 big bob", 3)
        // gives nick, 5 and "big bob".
        return line.trim().split(" +", count);
    }

    /**
     * Hands the task to the manager and waits until it is complete or expired, 3 seconds at most.
     */
    static String run(TaskManager manager, Task task) throws InterruptedException {
        // addTask starts the task at once, under the manager's lock.
        manager.addTask(task);
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            // Reading under the manager's lock keeps these checks from overlapping dispatch, which
            // runs packets through tasks under the same lock.
            synchronized (manager) {
                // Complete is checked before expired, in the same order as in dispatch.
                if (task.isComplete()) {
                    return "done";
                }
                if (task.isExpired()) {
                    return "failed";
                }
            }
            Thread.sleep(20);
        }
        // Neither outcome arrived within 3 s; the task stays with the manager and can still finish
        // later.
        return "sent";
    }
}
