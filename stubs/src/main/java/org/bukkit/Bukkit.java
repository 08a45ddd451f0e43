// Stand-in for the Bukkit server API: the static entry points, handed on to the running stand-in Server.
package org.bukkit;

import org.bukkit.entity.Player;

public final class Bukkit {
    private static Server server;

    public static void setServer(Server server) { Bukkit.server = server; }
    public static Server getServer() { return server; }
    /** The online player of that name, else an offline one. */
    public static OfflinePlayer getOfflinePlayer(String name) { Player player = getPlayerExact(name); return player != null ? player : new OfflinePlayer(name); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static void broadcastMessage(String message) { server.print(message); }
}
