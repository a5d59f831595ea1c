// Stand-in for a Bukkit player: a name, a world, an op flag and the permissions it was given.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    private final World world;
    private final boolean op;
    private final Set<String> permissions;

    public Player(String name, World world, boolean op, Set<String> permissions) {
        this.name = name;
        this.world = world;
        this.op = op;
        this.permissions = permissions;
    }

    public String getName() {
        return name;
    }

    public World getWorld() {
        return world;
    }

    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
    }
}
