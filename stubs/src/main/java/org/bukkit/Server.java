// Stand-in for a Minecraft server: loads a plug-in jar, fires its events and lets console lines act for players.
package org.bukkit;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final List<String> labels = new ArrayList<>(List.of("help", "list", "msg", "spawn", "tp", "gamemode", "minecraft:tp"));
    private final List<Listener> listeners = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        Server server = load(Path.of(args[0]), Path.of("plugins"));
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            String line = in.nextLine();
            try {
                server.handle(line);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    public static Server load(Path jar, Path pluginsFolder) throws Exception {
        Server server = new Server();
        Bukkit.server = server;
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        ((Map<String, Map<String, List<String>>>) description.get("commands")).forEach((name, spec) -> {
            Command command = new Command();
            server.commands.put(name, command);
            spec.getOrDefault("aliases", List.of()).forEach(alias -> server.commands.put(alias, command));
        });
        server.labels.addAll(server.commands.keySet());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(pluginsFolder.resolve((String) description.get("name")), server.commands);
        plugin.onEnable();
        return server;
    }

    /**
     * The plugin argument is ignored, unlike Bukkit, which ties listeners to it and refuses a
     * disabled plugin.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    /**
     * Calls matching handlers in registration order, ignoring priority and ignoreCancelled, unlike
     * Bukkit, which orders handlers by priority and skips ignoreCancelled ones for cancelled
     * events.
     */
    private <T> T fire(T event) throws Exception {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
        return event;
    }

    public void handle(String line) throws Exception {
        String[] words = line.trim().split(" +");
        if (words[0].equals("join")) {
            boolean op = words.length > 3 && words[3].equals("op");
            Player player = new Player(words[1], new World(words[2]), op, Set.of(Arrays.copyOfRange(words, op ? 4 : 3, words.length)));
            players.put(words[1], player);
            System.out.println(words[1] + " is sent " + fire(new PlayerCommandSendEvent(player, new ArrayList<>(labels))).getCommands());
            return;
        }
        if (words[0].equals("tab")) {
            String text = line.split(" ", 3)[2];
            String[] typed = text.substring(1).split(" ", -1);
            Player player = players.get(words[1]);
            Command command = commands.get(typed[0]);
            List<String> completions = typed.length == 1
                    ? labels.stream().map(label -> "/" + label).filter(label -> label.startsWith(text)).toList()
                    : command == null ? List.of() : command.tabComplete(player, typed[0], Arrays.copyOfRange(typed, 1, typed.length));
            System.out.println(words[1] + " is offered " + fire(new TabCompleteEvent(player, text, completions)).getCompletions());
            return;
        }
        Player player = players.get(words[0]);
        String message = line.split(" ", 2)[1];
        String label = words[1].substring(1);
        if (fire(new PlayerCommandPreprocessEvent(player, message)).isCancelled()) return;
        Command command = commands.get(label);
        if (command == null) {
            System.out.println(words[0] + " ran " + message);
            return;
        }
        command.execute(player, label, Arrays.copyOfRange(words, 2, words.length));
    }
}
