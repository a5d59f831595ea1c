// Stand-in for a Bukkit player: a name, a world, an op flag and the permissions it was given.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

public record Player(String getName, World getWorld, boolean isOp, Set<String> permissions) implements CommandSender {
    @Override
    public boolean hasPermission(String permission) {
        // Ignores op status, unlike Bukkit, where ops hold undefined permissions.
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + getName + "] " + message);
    }
}
