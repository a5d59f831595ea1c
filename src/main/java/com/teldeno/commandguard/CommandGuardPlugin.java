/*
 * Restricts which commands players may run and see by checking each base command against a
 * whitelist built from config: a default list, the lists of groups whose permission the player
 * holds or which have no permission, and the list for the player's current world. The preprocess
 * listener cancels any command that fails canUse, while the command-send and tab-complete
 * listeners drop entries that fail canSee when hiding is on. The /commandguard executor lets
 * admins reload the config, test a command for an online player, or list that player's whitelist.
 * Every check reads getConfig afresh, so a reload takes effect at once; messages are looked up by
 * language with fallbacks and colored through '&' codes.
 */
package com.teldeno.commandguard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class CommandGuardPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the keys read later have their
        // shipped defaults.
        saveDefaultConfig();
        // getCommand returns null when plugin.yml does not declare the command, so the guard keeps
        // enabling from throwing in that case.
        if (getCommand("commandguard") != null) {
            getCommand("commandguard").setExecutor(this);
            getCommand("commandguard").setTabCompleter(this);
        }
        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info("CommandGuard enabled.");
    }

    /**
     * HIGHEST runs after lower-priority listeners, and ignoreCancelled skips commands another
     * listener already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Only the first word is checked: "/Home set" yields "home" when case-sensitive is off.
        String base = getBaseCommand(event.getMessage());
        if (base.isBlank()) return;

        if (canUse(player, base)) return;

        event.setCancelled(true);

        // Logging is on and the blocked message is shown unless the config turns them off.
        if (getConfig().getBoolean("settings.log-blocked-commands", true)) {
            getLogger().info(player.getName() + " tried blocked command: " + event.getMessage());
        }

        if (!getConfig().getBoolean("settings.silent-block", false)) {
            send(player, "blocked");
        }
    }

    /**
     * Command names in this collection carry no slash, and namespaced forms such as "plugin:cmd"
     * survive only if that exact form is whitelisted.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommandSend(PlayerCommandSendEvent event) {
    	if (!getConfig().getBoolean("settings.hide-tab-complete", true)) return;
        Player player = event.getPlayer();
        // removeIf edits the event's own collection, which is what the client receives.
        event.getCommands().removeIf(command -> !canSee(player, command));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTabComplete(TabCompleteEvent event) {
    	if (!getConfig().getBoolean("settings.hide-tab-complete", true)) return;
        if (!(event.getSender() instanceof Player player)) return;

        String buffer = event.getBuffer();
        // Only the first word is filtered: for "/ho" completions are checked, while for "/home "
        // they are argument suggestions and are left unchanged.
        if (buffer == null || !buffer.startsWith("/") || buffer.contains(" ")) return;

        List<String> visibleCompletions = new ArrayList<>();
        for (String completion : event.getCompletions()) {
            String command = completion.startsWith("/") ? completion : "/" + completion;
            String base = getBaseCommand(command);
            // Completions that normalize to blank are kept rather than hidden.
            if (base.isBlank() || canSee(player, base)) {
                visibleCompletions.add(completion);
            }
        }
        event.setCompletions(visibleCompletions);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("commandguard.admin")) {
            send(sender, "no-permission");
            return true;
        }

        if (args.length == 0) {
            send(sender, "help-header");
            send(sender, "help-reload");
            send(sender, "help-check");
            send(sender, "help-list");
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            reloadConfig();
            send(sender, "reloaded");
            return true;
        }

        if (args[0].equalsIgnoreCase("check")) {
            if (args.length < 3) {
                send(sender, "usage-check");
                return true;
            }

            // Only players who are online can be targeted.
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                send(sender, "player-not-found");
                return true;
            }

            // The test runs the same canUse rules as real execution, including the colon and
            // unknown-command settings and the target's current world; "/Spawn" is checked as
            // "spawn" when case-sensitive is off.
            String testCommand = normalize(args[2]);
            boolean allowed = canUse(target, testCommand);
            send(sender, "check-result",
                    "%player%", target.getName(),
                    "%command%", testCommand,
                    "%result%", allowed ? getRawMessage("check-allowed") : getRawMessage("check-blocked"));
            return true;
        }

        if (args[0].equalsIgnoreCase("list")) {
            if (args.length < 2) {
                send(sender, "usage-list");
                return true;
            }

            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                send(sender, "player-not-found");
                return true;
            }

            // The separator holds '&' codes that sendRaw translates along with the rest of the
            // message; names appear in insertion order, so defaults come first, then groups, then
            // the world list.
            StringJoiner joiner = new StringJoiner("&7, &f");
            getAllowedCommands(target).forEach(joiner::add);
            send(sender, "allowed-list", "%player%", target.getName(), "%commands%", joiner.toString());
            return true;
        }

        send(sender, "unknown-subcommand");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Non-admins get no suggestions for the admin command.
        if (!sender.hasPermission("commandguard.admin")) return Collections.emptyList();

        if (args.length == 1) {
            return filter(List.of("reload", "check", "list"), args[0]);
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("check") || args[0].equalsIgnoreCase("list"))) {
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }

        return Collections.emptyList();
    }

    /*
     * Visibilità tab:
     * - hideTabComplete=true: il player vede solo i comandi base consentiti.
     * - hideTabComplete=false: il player vede tutti i comandi del server ma, se prova ad eseguirli,
     *   viene comunque bloccato dal controllo in onCommand.
     */
    private boolean canSee(Player player, String command) {
        // Unlike canUse, this ignores block-unknown-commands and the colon rule, so with
        // block-unknown-commands off a player can run an unlisted command that is still hidden
        // from tab lists.
        if (hasBypass(player)) return true;
        if (isAdminCommand(command) && player.hasPermission("commandguard.admin")) return true;

        return isAllowed(player, command);
    }

    private boolean canUse(Player player, String command) {
        if (hasBypass(player)) return true;

        String normalized = normalize(command);
        // A blank command, such as a lone "/", is allowed.
        if (normalized.isBlank()) return true;

        if (isAdminCommand(normalized) && player.hasPermission("commandguard.admin")) return true;
        
        // A namespaced command is refused unless that exact form is whitelisted, and this runs
        // before the unknown-command setting, so "plugin:cmd" stays blocked even when
        // block-unknown-commands is false; "commandguard:commandguard" is not treated as an admin
        // command here.
        if (normalized.contains(":") && getConfig().getBoolean("settings.block-colon-commands", true)
                && !getAllowedCommands(player).contains(normalized)) {
            return false;
        }
        
        // With this setting off, every command that passed the earlier checks is allowed.
        if (!getConfig().getBoolean("settings.block-unknown-commands", true)) {
            return true;
        }
        
        return isAllowed(player, normalized);
    }

    private boolean isAdminCommand(String command) {
        String normalized = normalize(command);
        return normalized.equals("commandguard") || normalized.equals("cmdguard") || normalized.equals("cguard");
    }

    private boolean isAllowed(Player player, String command) {
        String normalized = normalize(command);
        return getAllowedCommands(player).contains(normalized);
    }

    private boolean hasBypass(Player player) {
        // Op bypass defaults to on.
        if (getConfig().getBoolean("settings.op-bypass", true) && player.isOp()) return true;
        String perm = getConfig().getString("settings.permission-bypass", "commandguard.bypass");
        // A missing or blank bypass permission disables permission bypass, while ops can still
        // bypass through the check above.
        return perm != null && !perm.isBlank() && player.hasPermission(perm);
    }

    /**
     * Rebuilt from config on each call; the LinkedHashSet drops duplicates and keeps first-seen
     * order.
     */
    private Set<String> getAllowedCommands(Player player) {
        Set<String> allowed = new LinkedHashSet<>();
        addAllNormalized(allowed, getConfig().getStringList("default-whitelist"));

        ConfigurationSection groups = getConfig().getConfigurationSection("groups");
        if (groups != null) {
            for (String groupName : groups.getKeys(false)) {
                // A group with no permission set applies to every player.
                String permission = groups.getString(groupName + ".permission", "");
                if (permission.isBlank() || player.hasPermission(permission)) {
                    addAllNormalized(allowed, groups.getStringList(groupName + ".whitelist"));
                }
            }
        }

        // The player's world name is used as a path segment, so the world list follows the player
        // as they change worlds.
        String worldPath = "worlds." + player.getWorld().getName() + ".whitelist";
        addAllNormalized(allowed, getConfig().getStringList(worldPath));
        return allowed;
    }

    private void addAllNormalized(Collection<String> target, List<String> source) {
        for (String value : source) {
            String normalized = normalize(value);
            // Blank entries are skipped, so neither "" nor "/" can whitelist anything.
            if (!normalized.isBlank()) target.add(normalized);
        }
    }

    /**
     * "  /Tp Steve" becomes "Tp" and then "tp" when case-sensitive is off.
     */
    private String getBaseCommand(String message) {
        if (message == null) return "";
        String cleaned = message.trim();
        if (cleaned.startsWith("/")) cleaned = cleaned.substring(1);
        int space = cleaned.indexOf(' ');
        if (space >= 0) cleaned = cleaned.substring(0, space);
        return normalize(cleaned);
    }

    private String normalize(String command) {
        if (command == null) return "";
        String normalized = command.trim();
        if (normalized.startsWith("/")) normalized = normalized.substring(1);
        // Lowercasing with Locale.ROOT keeps results independent of the server locale, where
        // Turkish rules, for example, would change 'I'.
        if (!getConfig().getBoolean("settings.case-sensitive", false)) {
            normalized = normalized.toLowerCase(Locale.ROOT);
        }
        return normalized;
    }

    private List<String> filter(List<String> values, String input) {
        // Matching here is always case-insensitive, whatever the case-sensitive setting says.
        String lower = input.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }

    private void send(CommandSender sender, String key, String... replacements) {
        String prefix = getRawMessage("prefix");
        String message = getRawMessage(key);
        // A blank message suppresses output, so an empty value in config silences that key, prefix
        // included.
        if (message.isBlank()) return;

        // Replacements come in placeholder/value pairs applied in order; a trailing unpaired entry
        // is ignored.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }

        sendRaw(sender, prefix + message);
    }

    private String getRawMessage(String key) {
        // Lookup order is messages.<language>.<key>, then messages.<key>, then messages.en.<key>,
        // and finally "".
        String language = getConfig().getString("settings.language", "en").toLowerCase(Locale.ROOT);
        String message = getConfig().getString("messages." + language + "." + key);
        if (message != null) return message;

        message = getConfig().getString("messages." + key);
        if (message != null) return message;

        message = getConfig().getString("messages.en." + key);
        return message == null ? "" : message;
    }

    private void sendRaw(CommandSender sender, String message) {
        // Translation happens after substitution, so '&' codes inside substituted values are
        // colored too.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }
}
