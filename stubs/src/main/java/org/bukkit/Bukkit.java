// Stand-in for Bukkit's static entry point, over the stand-in server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class Bukkit {
    static Server server;

    /**
     * Returns the server itself, unlike Bukkit's PluginManager.
     */
    public static Server getPluginManager() {
        return server;
    }

    public static Player getPlayerExact(String name) {
        return server.players.get(name);
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values();
    }
}
