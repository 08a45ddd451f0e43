/*
 * Runs the whole plug-in end to end: each test builds a Server in a fresh temporary folder, which
 * enables DravevioPunish, then feeds it console lines through run and checks the printed text.
 * Lines starting with join, chat and quit go through the Server's login and chat events to the
 * plug-in's registered listener. Any other line is a command run by the console, or by a player
 * when prefixed with "as <name>". All output lands in one buffer that run empties before each
 * batch, so each result holds only that call's lines. A few tests also read or write the SQLite
 * file directly.
 */
package com.dravevio.punish;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the plug-in through the stand-in console, as the start command does, and types console lines. */
class PunishTest {
    /**
     * JUnit gives each test its own empty folder, so every test starts with a freshly copied
     * config.yml and an empty database.
     */
    @TempDir File dir;
    /**
     * Also collects what onEnable prints while the Server is built; the first run call discards
     * that.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Server server;

    /**
     * The Server constructor reads plugin.yml from the class path, enables the plug-in and points
     * Bukkit's static calls at this server, so it must run before any line is typed.
     */
    @BeforeEach void start() throws Exception { server = new Server(dir, new PrintStream(printed, true, UTF_8)); }
    /**
     * "stop" calls onDisable, which closes the plug-in's SQLite connection before the next test
     * opens a new one.
     */
    @AfterEach void stop() { server.line("stop"); }

    /** Runs the lines and returns what they printed. */
    private String run(String... lines) { printed.reset(); for (String line : lines) server.line(line); return printed.toString(UTF_8); }

    /**
     * Plain text replace on the copied config, then freload; if from is not found the file is
     * rewritten unchanged and the later assertions of the test fail instead.
     */
    private void editConfig(String from, String to) throws Exception {
        Path config = dir.toPath().resolve("plugins/DravevioPunish/config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
        assertTrue(run("freload").contains("§aDravevioPunish config reloaded successfully!"));
    }

    /**
     * Each command named in plugin.yml, run without arguments, must reach an executor: only an
     * unregistered label makes the Server print "Unknown command". The extra argument names the
     * failing command.
     */
    @Test void startCreatesFilesAndAnswersEveryCommand() {
        assertTrue(new File(dir, "plugins/DravevioPunish/config.yml").isFile());
        assertTrue(new File(dir, "plugins/DravevioPunish/database.db").isFile());
        for (String name : DravevioPunish.getInstance().getDescription().getCommands().keySet()) assertFalse(run(name).contains("Unknown command"), name);
    }

    /**
     * Words after the time form the reason, here "griefing spawn". The Server prints a kick as
     * "<name> was kicked: <message>" and a refused login as "<name> could not join: <kick
     * message>".
     */
    @Test void banKicksTheOnlineTargetAndRefusesItsLogin() {
        String out = run("join Steve 10.0.0.5", "ban Steve 1h griefing spawn");
        assertTrue(out.contains("§cSteve has been baned by CONSOLE"));
        assertTrue(out.contains("Steve was kicked: §cYou are banned from this server!\n§7Reason: §fgriefing spawn"));
        assertTrue(run("join Steve 10.0.0.5").contains("Steve could not join: §cYou are banned"));
    }

    /**
     * A cancelled chat event makes the Server skip the "<Steve> hello" line; messages sent to a
     * player are printed with a "[to Steve]" prefix.
     */
    @Test void muteCancelsChat() {
        String out = run("join Steve 10.0.0.5", "mute Steve 10m spam", "chat Steve hello");
        assertTrue(out.contains("§cSteve has been muteed by CONSOLE"));
        assertTrue(out.contains("[to Steve] §cYou are muted until") && out.contains("Reason: spam"));
        assertFalse(out.contains("<Steve> hello"));
    }

    /**
     * The first duration, 30s, is the delay quoted back to the player: the first message passes,
     * the second, sent at once, is cancelled.
     */
    @Test void cooldownCancelsChatWithinTheDelay() {
        String out = run("join Steve 10.0.0.5", "cooldown Steve 30s 1h", "chat Steve one", "chat Steve two");
        assertTrue(out.contains("<Steve> one"));
        assertTrue(out.contains("[to Steve] §cSlow down! You may chat once every 30 seconds."));
        assertFalse(out.contains("<Steve> two"));
    }

    /**
     * The kick is stored too, and checkkick shows it as Permanent. Bob never joined, so warn and
     * checkwarn must also work for a name that is not online.
     */
    @Test void kickAndWarnAreBroadcastAndStored() {
        String out = run("join Steve 10.0.0.5", "kick Steve bad words", "checkkick Steve");
        assertTrue(out.contains("§eSteve has been kicked by CONSOLE"));
        assertTrue(out.contains("Steve was kicked: §cYou were kicked!\n§7Reason: §fbad words"));
        assertTrue(out.contains("§8---- §6KICK §8----") && out.contains("§7Until: §fPermanent"));
        out = run("warn Bob be nice", "checkwarn Bob");
        assertTrue(out.contains("§eBob has been warned by CONSOLE") && out.contains("§7Reason: §fbe nice"));
    }

    /**
     * The expected text fixes the full layout of a check block and the message for a type with no
     * row.
     */
    @Test void checkShowsARowOrNotFound() {
        String out = run("ban Steve 1h griefing", "checkban Steve");
        assertTrue(out.contains("§8---- §6BAN §8----\n§7Player: §fSteve\n§7Staff: §fCONSOLE\n§7Reason: §fgriefing"));
        assertTrue(out.contains("§8----------------"));
        assertTrue(run("checkmute Steve").contains("§cSteve has no MUTE."));
    }

    /**
     * The first unmute deletes the row and broadcasts; the second finds nothing to remove.
     */
    @Test void removeDeletesOnce() {
        run("mute Steve 1h spam");
        String out = run("unmute Steve");
        assertTrue(out.contains("§aSuccessfully removed MUTE for Steve") && out.contains("§aSteve has been unmuteed by CONSOLE"));
        assertTrue(run("unmute Steve").contains("§cNo active MUTE found."));
    }

    /**
     * All three joins share 10.0.0.5. Bob quits and the ban kicks Alex, so both are offline, yet
     * Alex is expected in red (§c) for the ban, Steve in green (§a) for being online, and Bob in
     * grey (§7).
     */
    @Test void altsColoursAccountsSharingAnIp() throws Exception {
        run("join Steve 10.0.0.5", "join Alex 10.0.0.5", "join Bob 10.0.0.5", "quit Bob", "ban Alex 1h x");
        assertTrue(run("alts Steve").contains("§aSteve§f, §cAlex§f, §7Bob"));
        assertTrue(run("alts Nobody").contains("§cNo alt data found for Nobody"));
        // Another program can still write the database afterwards: alts leaves no statement open.
        try (Connection other = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "plugins/DravevioPunish/database.db")); Statement st = other.createStatement()) {
            // Alex's ban is the only punishment row, so exactly 1 row is deleted.
            assertEquals(1, st.executeUpdate("DELETE FROM data"));
        }
    }

    /**
     * Replaces the default not-found message; after freload, checkban must show the edited text,
     * so messages are read from the reloaded config.
     */
    @Test void reloadShowsAnEditedMessage() throws Exception {
        editConfig("&c%player% has no %type%.", "&cNothing on %player%");
        assertTrue(run("checkban Steve").contains("§cNothing on Steve"));
    }

    /**
     * A 0s ban expires at once, so the later join is allowed and checkban then finds no BAN row.
     */
    @Test void expiredBanIsDeletedAtLogin() {
        String out = run("ban Steve 0s x", "join Steve 10.0.0.5", "checkban Steve");
        assertTrue(out.contains("Steve joined the game") && out.contains("§cSteve has no BAN."));
    }

    /**
     * A 0s mute has expired by the time Steve chats, so the message is printed and checkmute finds
     * no MUTE row.
     */
    @Test void expiredMuteLetsChatThrough() {
        String out = run("join Steve 10.0.0.5", "mute Steve 0s x", "chat Steve hello", "checkmute Steve");
        assertTrue(out.contains("<Steve> hello") && out.contains("§cSteve has no MUTE."));
    }

    @Test void permissionsAndUsageLines() {
        run("join Steve 10.0.0.5");
        // Players on this Server hold no permissions, and assertEquals on the whole output
        // requires the denial to be the only line, with no broadcast, kick or check text.
        for (String command : new String[] {"ban Alex 1h x", "checkban Alex", "unban Alex", "freload"}) assertEquals("[to Steve] §cPermission denied!\n", run("as Steve " + command), command);
        // Usage lines: ban with no arguments, fban missing its reason, and kick missing its
        // reason.
        assertTrue(run("ban").contains("§cUsage: /ban <player>"));
        assertTrue(run("fban Alex 1h").contains("§cUsage: /fban <player> <time> <reason>"));
        assertTrue(run("kick Alex").contains("§cUsage: /kick <player> <reason>"));
    }

    /**
     * fban and fcheckban work on the same row as ban, and funban removes it.
     */
    @Test void fPrefixRunsTheSameAction() {
        assertTrue(run("fban Steve 1h x", "fcheckban Steve").contains("§7Reason: §fx"));
        assertTrue(run("funban Steve").contains("§aSuccessfully removed BAN for Steve"));
    }

    @Test void durationUnits() throws Exception {
        // Expected milliseconds per duration: 10s is 10000, 10m is 600000, 2h is 7200000, 1d is
        // 86400000, a bare 10 counts as seconds (10000), and unreadable "abc" falls back to one
        // minute (60000).
        String[][] cases = {{"10s", "10000"}, {"10m", "600000"}, {"2h", "7200000"}, {"1d", "86400000"}, {"10", "10000"}, {"abc", "60000"}};
        for (String[] c : cases) {
            long before = System.currentTimeMillis();
            // Each case bans its own name, such as P10s, whose UUID comes from the name, so the
            // rows do not overwrite one another.
            run("ban P" + c[0] + " " + c[0] + " x");
            long after = System.currentTimeMillis();
            try (PreparedStatement ps = DravevioPunish.getInstance().getDatabaseConnection().prepareStatement("SELECT expiry FROM data WHERE uuid = ? AND type = 'BAN'")) {
                ps.setString(1, Bukkit.getOfflinePlayer("P" + c[0]).getUniqueId().toString());
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next(), c[0]);
                long duration = Long.parseLong(c[1]);
                // Expiry must lie between the clock before the ban plus the duration and the clock
                // after it plus the duration; for 2h, a ban at 1000 gives at least 7201000.
                assertTrue(rs.getLong("expiry") >= before + duration && rs.getLong("expiry") <= after + duration, c[0]);
            }
        }
    }

    @Test void broadcastSwitchSilencesOnlyThatCommand() throws Exception {
        // A per-command switch: ban set to false silences only the broadcast of the ban label,
        // while fban, the same action, still broadcasts.
        editConfig("broadcast: {}", "broadcast: {ban: false}");
        assertFalse(run("ban Steve 1h x").contains("has been baned"));
        assertTrue(run("fban Alex 1h x").contains("§cAlex has been baned by CONSOLE"));
    }
}
