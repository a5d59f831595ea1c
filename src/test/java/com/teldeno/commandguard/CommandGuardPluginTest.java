package com.teldeno.commandguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandGuardPluginTest {
    /**
     * Tail of the block message: prefixing "[alice" gives "[alice] [CG] Command blocked." with the
     * newline from println.
     */
    private static final String BLOCKED = "] [CG] Command blocked.\n";
    @TempDir
    Path plugins;
    private Server server;

    @BeforeEach
    void load() throws Exception {
        server = Server.load(Path.of("target/classes"), plugins);
        // admin holds commandguard.admin, alice holds nothing and op has only the op flag; their
        // join output is thrown away.
        run("join admin world commandguard.admin", "join alice world", "join op world op");
    }

    private String run(String... lines) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        for (String line : lines) server.handle(line);
        System.setOut(console);
        return out.toString().replaceAll("\u00A7.", "");
    }

    /**
     * Takes old and new strings in pairs, applied in order with String.replace so every occurrence
     * changes; an odd count throws on the last index.
     */
    private void set(String... replacements) throws Exception {
        Path file = plugins.resolve("CommandGuard/config.yml");
        String config = Files.readString(file);
        for (int i = 0; i < replacements.length; i += 2) config = config.replace(replacements[i], replacements[i + 1]);
        Files.writeString(file, config);
        run("admin /commandguard reload");
    }

    @Test
    void loadsAndEnables() throws Exception {
        assertTrue(run("admin /cguard").contains("[admin] [CG] CommandGuard:"));
    }

    @Test
    void blocksCommandsOutsideTheWhitelist() throws Exception {
        // The /tp is cancelled and only the block message prints, while /spawn passes and the stub
        // reports it as run because no plugin command owns it.
        assertEquals("[alice" + BLOCKED + "alice ran /spawn\n", run("alice /tp bob", "alice /spawn"));
    }

    @Test
    void hidesCommandsFromListAndCompletions() throws Exception {
        assertEquals("bob is sent [help, msg, spawn]\nbob is offered [/help, /msg, /spawn]\n", run("join bob world", "tab bob /"));
    }

    @Test
    void adminCommandAnswersEachCase() throws Exception {
        // op has only the op flag, so the final No permission shows that the admin command checks
        // the permission and not op status.
        assertEquals("""
                [admin] [CG] /tp for alice: blocked
                [admin] [CG] alice may use: help, spawn, msg
                [admin] [CG] Usage: /commandguard check <player> <command>
                [admin] [CG] Usage: /commandguard list <player>
                [admin] [CG] Player not found.
                [admin] [CG] Unknown subcommand.
                [op] [CG] No permission.
                """, run("admin /commandguard check alice tp", "admin /commandguard list alice", "admin /commandguard check alice", "admin /commandguard list",
                "admin /commandguard list bob", "admin /commandguard foo", "op /commandguard"));
    }

    @Test
    void completesAdminArguments() throws Exception {
        // The trailing space splits into "commandguard" and an empty argument, so the plugin's
        // completer gets one empty word; "list a" offers the online names starting with a.
        assertEquals("admin is offered [reload, check, list]\nadmin is offered [admin, alice]\n",
                run("tab admin /commandguard ", "tab admin /cguard list a"));
    }

    @Test
    void messagesFallBackToRootThenEnglish() throws Exception {
        set("language: en", "language: IT", "messages:\n", "messages:\n  prefix: '&7CG: '\n  it:\n    blocked: '&cBloccato'\n");
        // The expected output has blocked taken from messages.it, the prefix from the root
        // messages.prefix, and Reloaded, which the it section lacks, in English.
        assertEquals("[alice] CG: Bloccato\n[admin] CG: Reloaded.\n", run("alice /tp", "admin /commandguard reload"));
    }

    @Test
    void groupWorldAndBypassRules() throws Exception {
        run("join vip world commandguard.group.vip", "join bob creative", "join staff world commandguard.bypass");
        // vip passes through its group permission, bob's world creative allows /gamemode but not
        // /tp, op passes through op-bypass and staff through commandguard.bypass.
        assertEquals("vip ran /tp\nbob ran /gamemode 1\n[bob" + BLOCKED + "op ran /tp\nstaff ran /tp\n",
                run("vip /tp", "bob /gamemode 1", "bob /tp", "op /tp", "staff /tp"));
        set("op-bypass: true", "op-bypass: false");
        // With op-bypass off, the op flag alone no longer lets /tp through.
        assertEquals("[op" + BLOCKED, run("op /tp"));
    }

    @Test
    void settingsChangeTheRules() throws Exception {
        // Matching ignores case by default, so /SPAWN runs; after the edit it is blocked without
        // any message, which gives empty output.
        assertEquals("alice ran /SPAWN\n", run("alice /SPAWN"));
        set("case-sensitive: false", "case-sensitive: true", "silent-block: false", "silent-block: true");
        assertEquals("", run("alice /SPAWN"));
        set("block-unknown-commands: true", "block-unknown-commands: false");
        // With unknown-command blocking off /tp runs, while /minecraft:tp is still blocked
        // silently by the colon rule.
        assertEquals("alice ran /tp\n", run("alice /tp", "alice /minecraft:tp"));
        set("block-colon-commands: true", "block-colon-commands: false", "hide-tab-complete: true", "hide-tab-complete: false");
        // With the colon rule and tab hiding off, /minecraft:tp runs and the completions for /m
        // come back unfiltered as both labels.
        assertEquals("alice ran /minecraft:tp\nalice is offered [/msg, /minecraft:tp]\n", run("alice /minecraft:tp", "tab alice /m"));
    }
}
