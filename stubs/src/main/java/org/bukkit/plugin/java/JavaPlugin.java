// Stand-in for Bukkit's JavaPlugin: its data folder, config.yml, declared commands and logger.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private Path dataFolder;
    private Map<String, Command> commands;
    private ConfigurationSection config;

    public void init(Path dataFolder, Map<String, Command> commands) {
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void saveDefaultConfig() {
        Path file = dataFolder.resolve("config.yml");
        if (Files.exists(file)) return;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.createDirectories(dataFolder);
            Files.copy(in, file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public ConfigurationSection getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * A missing file throws and no jar defaults are merged, unlike Bukkit, which logs, loads an
     * empty config and sets the jar's config.yml as defaults.
     */
    public void reloadConfig() {
        try (InputStream in = Files.newInputStream(dataFolder.resolve("config.yml"))) {
            config = new ConfigurationSection(new Yaml().load(in));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    public Logger getLogger() {
        return Logger.getLogger(dataFolder.getFileName().toString());
    }
}
