// Stand-in for the Bukkit server API: an online player. Players hold no permissions here.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player extends OfflinePlayer implements CommandSender {
    public Player(String name) { super(name); }
    public boolean hasPermission(String permission) { return false; }
    public void sendMessage(String message) { Bukkit.getServer().print("[to " + getName() + "] " + message); }
    public void kickPlayer(String message) { Bukkit.getServer().kick(this, message); }
}
