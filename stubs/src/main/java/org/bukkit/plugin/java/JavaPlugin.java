// Stand-in for the Bukkit server API: the base of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private FileConfiguration config;

    /** Called by the stand-in server before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) { this.server = server; this.description = description; this.dataFolder = dataFolder; }
    public void onEnable() {}
    public void onDisable() {}
    public Server getServer() { return server; }
    public PluginDescriptionFile getDescription() { return description; }
    public File getDataFolder() { return dataFolder; }
    /**
     * Returns the command even if another plug-in declared it; Bukkit's getCommand returns null
     * then.
     */
    public PluginCommand getCommand(String name) { return server.getPluginCommand(name); }

    /** Copies the jar's config.yml into the data folder when none is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) { Files.copy(in, file.toPath()); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    /**
     * Sets no defaults, so a key missing from the file reads as absent; Bukkit's reloadConfig also
     * loads the jar's config.yml as defaults.
     */
    public void reloadConfig() { config = FileConfiguration.load(new File(dataFolder, "config.yml")); }
}
