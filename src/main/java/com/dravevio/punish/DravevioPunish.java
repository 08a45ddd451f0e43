package com.dravevio.punish;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class: holds the config and the one SQLite connection, and hands every plugin.yml
 * command to CommandHandler and every event to PunishListener.
 */
public class DravevioPunish extends JavaPlugin {
    private static DravevioPunish instance;
    private Connection connection;

    public static DravevioPunish getInstance() { return instance; }
    public Connection getDatabaseConnection() { return connection; }

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + new File(getDataFolder(), "database.db").getPath());
            try (Statement st = connection.createStatement()) {
                // One row per player and type: INSERT OR REPLACE overwrites an older punishment of the same type.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS data (uuid TEXT NOT NULL, type TEXT NOT NULL, reason TEXT, expiry INTEGER NOT NULL, staff TEXT, UNIQUE (uuid, type))");
                // One row per player and IP: INSERT OR IGNORE records each pair once.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS player_ips (uuid TEXT NOT NULL, name TEXT NOT NULL, ip TEXT NOT NULL, UNIQUE (uuid, ip))");
            }
        } catch (SQLException e) { e.printStackTrace(); }
        CommandHandler handler = new CommandHandler();
        for (String name : getDescription().getCommands().keySet()) getCommand(name).setExecutor(handler);
        getServer().getPluginManager().registerEvents(new PunishListener(), this);
    }

    @Override
    public void onDisable() {
        try { if (connection != null) connection.close(); } catch (SQLException e) { e.printStackTrace(); }
    }
}
