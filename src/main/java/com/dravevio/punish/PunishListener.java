/*
 * Enforces stored punishments when players join and chat. Before login it records the player's
 * uuid, name and IP for alt lookups, then refuses the login while a BAN row is unexpired. On chat
 * it cancels messages from players with an unexpired MUTE, then rate-limits players with an
 * unexpired COOLDOWN using lastChat, an in-memory map of each player's last accepted message time.
 * Expired BAN, MUTE and COOLDOWN rows found on these paths are deleted when read.
 */
package com.dravevio.punish;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class PunishListener implements Listener {
    /**
     * A concurrent map because chat events arrive off the main server thread; entries are kept for
     * the life of the listener.
     */
    private Map<UUID, Long> lastChat = new ConcurrentHashMap<>();

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent e) {
        String uuid = e.getUniqueId().toString();
        String ip = e.getAddress().getHostAddress();
        String name = e.getName();

        // Записываем данные для /alts
        try (PreparedStatement ps = DravevioPunish.getInstance().getDatabaseConnection().prepareStatement("INSERT OR IGNORE INTO player_ips (uuid, name, ip) VALUES (?, ?, ?)")) {
            ps.setString(1, uuid); ps.setString(2, name); ps.setString(3, ip); ps.executeUpdate();
        } catch (Exception ex) { ex.printStackTrace(); }

        // Прямая проверка бана без IP
        try (PreparedStatement ps = DravevioPunish.getInstance().getDatabaseConnection().prepareStatement("SELECT reason, expiry, staff FROM data WHERE uuid = ? AND type = 'BAN'")) {
            ps.setString(1, uuid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                long expiry = rs.getLong("expiry");
                
                // Same active rule as the commands: 0 means permanent, otherwise active only
                // before expiry.
                if (expiry == 0 || System.currentTimeMillis() < expiry) {
                    String timeString = (expiry == 0) ? "Permanent" : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(expiry));
                    String staff = rs.getString("staff") != null ? rs.getString("staff") : "Console";
                    String msg = DravevioPunish.getInstance().getConfig().getString("messages.ban-screen").replace("%reason%", rs.getString("reason")).replace("%expiry%", timeString).replace("%staff%", staff).replace("&", "§");
                    e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, msg);
                } else {
                    // Deleting the expired ban keeps later logins and checks from seeing it.
                    try (PreparedStatement del = DravevioPunish.getInstance().getDatabaseConnection().prepareStatement("DELETE FROM data WHERE uuid = '"+uuid+"' AND type = 'BAN'")) { del.executeUpdate(); }
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        // The mute check runs first and returns after cancelling, so a muted player never reaches
        // the cooldown logic.
        try (PreparedStatement ps = DravevioPunish.getInstance().getDatabaseConnection().prepareStatement("SELECT expiry, reason FROM data WHERE uuid = ? AND type = 'MUTE'")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                long expiry = rs.getLong("expiry");
                if (expiry == 0 || System.currentTimeMillis() < expiry) {
                    e.setCancelled(true);
                    String timeString = (expiry == 0) ? "Permanent" : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(expiry));
                    String msg = DravevioPunish.getInstance().getConfig().getString("messages.mute-message").replace("%reason%", rs.getString("reason")).replace("%expiry%", timeString).replace("&", "§");
                    e.getPlayer().sendMessage(msg); return;
                } else {
                    try (PreparedStatement del = DravevioPunish.getInstance().getDatabaseConnection().prepareStatement("DELETE FROM data WHERE uuid = '"+uuid+"' AND type = 'MUTE'")) { del.executeUpdate(); }
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }

        try (PreparedStatement ps = DravevioPunish.getInstance().getDatabaseConnection().prepareStatement("SELECT reason, expiry FROM data WHERE uuid = ? AND type = 'COOLDOWN'")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                long expiry = rs.getLong("expiry");
                // Unlike bans and mutes, a cooldown has no permanent case; an expiry of 0 is
                // always treated as expired.
                if (System.currentTimeMillis() < expiry) {
                    String[] parts = rs.getString("reason").split(":");
                    // The part before the colon is the delay in seconds, e.g. "5" from
                    // "5:3600000".
                    int delay = Integer.parseInt(parts[0]);
                    long lastTime = lastChat.getOrDefault(uuid, 0L);
                    // A player with no entry defaults to 0 and always passes. Example: delay 5 and
                    // the last accepted message 3 s ago gives 3000 < 5000, so the message is
                    // cancelled.
                    if (System.currentTimeMillis() - lastTime < delay * 1000L) {
                        e.setCancelled(true);
                        String msg = DravevioPunish.getInstance().getConfig().getString("messages.cooldown-message").replace("%delay%", String.valueOf(delay)).replace("&", "§");
                        e.getPlayer().sendMessage(msg);
                    } else { lastChat.put(uuid, System.currentTimeMillis()); }
                } else {
                    try (PreparedStatement del = DravevioPunish.getInstance().getDatabaseConnection().prepareStatement("DELETE FROM data WHERE uuid = '"+uuid+"' AND type = 'COOLDOWN'")) { del.executeUpdate(); }
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }
}
