package unnamed;

/**
 * A plugin request to a peer, or the answer to one.
 */
public class PluginMessage extends SecureConnection {
    private Plugin plugin;

    public PluginMessage(Peer peer, String text, Plugin plugin) {
        super(peer, text);
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
