/*
 * Dispatches the plugin's punishment commands by command name: a leading "f" is dropped so
 * prefixed and plain names reach the same action, which then picks a branch for reload, alt
 * lookup, check, removal, kick/warn or timed ban/mute/cooldown. Punishments live in the "data"
 * table keyed by uuid and type, with expiry in epoch milliseconds and 0 read as permanent. Alt
 * lookups read the player_ips table that the pre-login listener fills. saveData, parseTime and
 * buildReason serve the kick/warn and ban/mute/cooldown branches.
 */
package com.dravevio.punish;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class CommandHandler implements CommandExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        String rawCmd = cmd.getName().toLowerCase();
        // Strips only the first character and only when it is "f", e.g. "fban" becomes "ban"; any
        // other command name whose first letter is "f" is shortened the same way.
        String action = rawCmd.startsWith("f") ? rawCmd.substring(1) : rawCmd;
        String staffName = sender.getName();

        // Reload is handled before the generic permission and argument checks, so it needs no
        // player argument.
        if (action.equals("reload")) {
            if (!sender.hasPermission("dravevio.reload")) { sender.sendMessage("§cPermission denied!"); return true; }
            DravevioPunish.getInstance().reloadConfig();
            sender.sendMessage("§aDravevioPunish config reloaded successfully!");
            return true;
        }

        // All check commands share "dravevio.check" and all un commands share "dravevio.unpunish". Every
        // other action needs "dravevio.<action>", e.g. "dravevio.ban".
        String perm = action.startsWith("check") ? "dravevio.check" : action.startsWith("un") ? "dravevio.unpunish" : "dravevio." + action;
        if (!sender.hasPermission(perm)) { sender.sendMessage("§cPermission denied!"); return true; }
        // Every remaining action needs at least a target name in args[0].
        if (args.length < 1) { sender.sendMessage("§cUsage: /" + rawCmd + " <player>"); return true; }

        if (action.equals("alts")) {
            String targetName = args[0];
            OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
            try {
                // Получаем все IP игрока
                PreparedStatement getIps = DravevioPunish.getInstance().getDatabaseConnection().prepareStatement("SELECT ip FROM player_ips WHERE uuid = ? OR name = ? COLLATE NOCASE");
                // The uuid comes from the name lookup, and the name is also matched
                // case-insensitively, so rows stored under either one count.
                getIps.setString(1, target.getUniqueId().toString());
                getIps.setString(2, targetName);
                ResultSet rsIps = getIps.executeQuery();
                
                List<String> ips = new ArrayList<>();
                while(rsIps.next()) ips.add(rsIps.getString("ip"));
                getIps.close();
                if (ips.isEmpty()) { sender.sendMessage("§cNo alt data found for " + targetName); return true; }

                // Ищем всех, у кого такие же IP
                StringBuilder placeholders = new StringBuilder();
                // Builds one placeholder per IP, e.g. three IPs give "?,?,?", so the IN list can
                // be bound value by value below.
                for(int i=0; i<ips.size(); i++) { placeholders.append("?"); if(i < ips.size()-1) placeholders.append(","); }
                
                // The target's own rows match its IPs too, so the target appears in its own alt
                // list; DISTINCT collapses repeated uuid/name pairs.
                PreparedStatement getAlts = DravevioPunish.getInstance().getDatabaseConnection().prepareStatement("SELECT DISTINCT uuid, name FROM player_ips WHERE ip IN (" + placeholders + ")");
                for(int i=0; i<ips.size(); i++) getAlts.setString(i+1, ips.get(i));
                ResultSet rsAlts = getAlts.executeQuery();

                List<String> formattedAlts = new ArrayList<>();
                while(rsAlts.next()) {
                    String altUuid = rsAlts.getString("uuid");
                    String altName = rsAlts.getString("name");
                    
                    // Проверяем бан
                    PreparedStatement checkBan = DravevioPunish.getInstance().getDatabaseConnection().prepareStatement("SELECT expiry FROM data WHERE uuid = ? AND type = 'BAN'");
                    checkBan.setString(1, altUuid);
                    ResultSet banRs = checkBan.executeQuery();
                    boolean isBanned = false;
                    if (banRs.next()) {
                        long exp = banRs.getLong("expiry");
                        // Expiry 0 means permanent; otherwise the alt counts as banned only while
                        // the current time is before expiry. Expired rows are not removed here.
                        if (exp == 0 || System.currentTimeMillis() < exp) isBanned = true;
                    }
                    checkBan.close();

                    if (isBanned) formattedAlts.add("§c" + altName); // Красный если забанен
                    else if (Bukkit.getPlayerExact(altName) != null) formattedAlts.add("§a" + altName); // Зеленый если онлайн
                    else formattedAlts.add("§7" + altName); // Серый если просто оффлайн
                }
                getAlts.close();

                sender.sendMessage("§6Alts for " + targetName);
                sender.sendMessage("§8[§aOnline§8] §8[§7Offline§8] §8[§cBanned§8]");
                // Names keep their own colour and are separated by a white comma.
                sender.sendMessage(String.join("§f, ", formattedAlts));
            } catch (Exception e) { e.printStackTrace(); }
            return true;
        }

        // All later branches resolve the target's UUID once from the typed name.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        String uuid = target.getUniqueId().toString();

        if (action.startsWith("check")) {
            // Removes every "check" from the action, e.g. "checkmute" gives "MUTE" as the stored
            // type.
            String type = action.replace("check", "").toUpperCase();
            try (PreparedStatement ps = DravevioPunish.getInstance().getDatabaseConnection().prepareStatement("SELECT reason, expiry, staff FROM data WHERE uuid = ? AND type = ?")) {
                ps.setString(1, uuid); ps.setString(2, type);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    long exp = rs.getLong("expiry");
                    // Non-permanent expiries are shown in the server's local time zone.
                    String time = (exp == 0) ? "Permanent" : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(exp));
                    // A row with no staff name is shown as issued by Console.
                    String staff = rs.getString("staff") != null ? rs.getString("staff") : "Console";
                    
                    sender.sendMessage(DravevioPunish.getInstance().getConfig().getString("messages.check-header").replace("%type%", type).replace("&", "§"));
                    sender.sendMessage(DravevioPunish.getInstance().getConfig().getString("messages.check-body").replace("%player%", target.getName()).replace("%staff%", staff).replace("%reason%", rs.getString("reason")).replace("%expiry%", time).replace("&", "§"));
                    sender.sendMessage(DravevioPunish.getInstance().getConfig().getString("messages.check-footer").replace("&", "§"));
                } else sender.sendMessage(DravevioPunish.getInstance().getConfig().getString("messages.check-not-found").replace("%type%", type).replace("%player%", target.getName()).replace("&", "§"));
            } catch (Exception e) { e.printStackTrace(); }
            return true;
        }

        if (action.startsWith("un")) {
            // Removes every "un" from the action, e.g. "unban" gives "BAN".
            String type = action.replace("un", "").toUpperCase();
            try (PreparedStatement ps = DravevioPunish.getInstance().getDatabaseConnection().prepareStatement("DELETE FROM data WHERE uuid = ? AND type = ?")) {
                ps.setString(1, uuid); ps.setString(2, type);
                // The delete ignores expiry, so a row counts as removed even when it had already
                // expired.
                if (ps.executeUpdate() > 0) {
                    sender.sendMessage("§aSuccessfully removed " + type + " for " + target.getName());
                    // The broadcast key uses the raw command name and defaults to true, so "unban"
                    // and "funban" have separate switches that stay on unless set to false.
                    if (DravevioPunish.getInstance().getConfig().getBoolean("broadcast." + rawCmd, true)) Bukkit.broadcastMessage("§a" + target.getName() + " has been un" + type.toLowerCase() + "ed by " + staffName);
                } else sender.sendMessage("§cNo active " + type + " found.");
            } catch (Exception e) { e.printStackTrace(); }
            return true;
        }

        if (action.equals("kick") || action.equals("warn")) {
            if (args.length < 2) { sender.sendMessage("§cUsage: /" + rawCmd + " <player> <reason>"); return true; }
            String reason = buildReason(args, 1);
            // Kicks and warns are stored with expiry 0, the same value the other readers treat as
            // permanent.
            saveData(uuid, action.toUpperCase(), reason, 0, staffName);
            if (DravevioPunish.getInstance().getConfig().getBoolean("broadcast." + rawCmd, true)) Bukkit.broadcastMessage("§e" + target.getName() + " has been " + action + "ed by " + staffName);
            // Only an online target is kicked; the record is saved and broadcast either way.
            if (action.equals("kick") && target.isOnline() && target.getPlayer() != null) target.getPlayer().kickPlayer(DravevioPunish.getInstance().getConfig().getString("messages.kick-screen").replace("%reason%", reason).replace("%staff%", staffName).replace("&", "§"));
            return true;
        }

        if (action.equals("ban") || action.equals("mute") || action.equals("cooldown")) {
            if (args.length < 3) { sender.sendMessage("§cUsage: /" + rawCmd + " <player> <time> <reason>"); return true; }
            // The duration is added to the current time, e.g. "2h" gives now + 7,200,000 ms.
            long expiry = System.currentTimeMillis() + parseTime(args[1]);
            // For cooldown, args[1] is the per-message delay and args[2] the total duration,
            // stored as "delaySeconds:durationMillis", e.g. "/cooldown Steve 5s 1h" gives
            // "5:3600000", which the chat listener splits on the colon.
            String reason = action.equals("cooldown") ? (parseTime(args[1])/1000) + ":" + parseTime(args[2]) : buildReason(args, 2); 
            // Cooldown expiry comes from args[2]; ban and mute expiry comes from args[1].
            saveData(uuid, action.toUpperCase(), reason, (action.equals("cooldown") ? System.currentTimeMillis() + parseTime(args[2]) : expiry), staffName);
            if (DravevioPunish.getInstance().getConfig().getBoolean("broadcast." + rawCmd, true)) Bukkit.broadcastMessage("§c" + target.getName() + " has been " + action + "ed by " + staffName);
            if (action.equals("ban") && target.isOnline() && target.getPlayer() != null) {
                // Expiry here is always now plus a duration, so the ban screen always shows a date
                // rather than "Permanent".
                String timeString = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(expiry));
                target.getPlayer().kickPlayer(DravevioPunish.getInstance().getConfig().getString("messages.ban-screen").replace("%reason%", reason).replace("%expiry%", timeString).replace("%staff%", staffName).replace("&", "§"));
            }
            return true;
        }
        // Any other action does nothing but still reports the command as handled.
        return true;
    }

    /**
     * Errors are only printed, and callers broadcast and kick regardless of whether the write
     * succeeded.
     */
    private void saveData(String uuid, String type, String reason, long expiry, String staff) {
        try (PreparedStatement ps = DravevioPunish.getInstance().getDatabaseConnection().prepareStatement("INSERT OR REPLACE INTO data (uuid, type, reason, expiry, staff) VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, uuid); ps.setString(2, type); ps.setString(3, reason); ps.setLong(4, expiry); ps.setString(5, staff);
            ps.executeUpdate();
        } catch (Exception ex) { ex.printStackTrace(); }
    }
    /**
     * Drops every non-digit, then reads the unit from the last character: "10m" gives 10 × 60,000
     * = 600,000 ms, and a bare "30" is read as seconds (30,000). Input with no digits fails to
     * parse and falls back to 60,000 ms.
     */
    private long parseTime(String t) {
        try {
            long val = Long.parseLong(t.replaceAll("[^0-9]", ""));
            if (t.toLowerCase().endsWith("s")) return val * 1000;
            if (t.toLowerCase().endsWith("m")) return val * 60 * 1000;
            if (t.toLowerCase().endsWith("h")) return val * 60 * 60 * 1000;
            if (t.toLowerCase().endsWith("d")) return val * 24 * 60 * 60 * 1000;
            return val * 1000;
        } catch (Exception e) { return 60000L; }
    }
    /**
     * Joins the words from startAt onward with single spaces; it gives an empty string when
     * startAt is past the end.
     */
    private String buildReason(String[] args, int startAt) {
        StringBuilder reason = new StringBuilder(); for (int i = startAt; i < args.length; i++) reason.append(args[i]).append(" "); return reason.toString().trim();
    }
}
