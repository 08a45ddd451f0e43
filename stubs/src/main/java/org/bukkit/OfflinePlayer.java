// Stand-in for the Bukkit server API: a player known by name, online or not.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.entity.Player;

public class OfflinePlayer {
    private final String name;

    public OfflinePlayer(String name) { this.name = name; }
    /** The same name, in any case, always gives the same UUID, as on a server in offline mode. */
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name.toLowerCase()).getBytes(StandardCharsets.UTF_8)); }
    public String getName() { return name; }
    public boolean isOnline() { return getPlayer() != null; }
    public Player getPlayer() { return Bukkit.getPlayerExact(name); }
}
