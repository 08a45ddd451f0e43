// Stand-in for the Bukkit server program: loads the plug-in that plugin.yml on the class path names and
// runs console lines: join <name> <ip>, chat <name> <message...>, quit <name>, as <name> <command...>, stop,
// and any other line as a command run by the console. No network, no world: only what the plug-in uses.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    private final PrintStream out;
    private final Map<String, Player> players = new HashMap<>(); // online players by lower-case name
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        public String getName() { return "CONSOLE"; }
        public boolean hasPermission(String permission) { return true; }
        public void sendMessage(String message) { print(message); }
    };

    /** Loads and enables the plug-in, with its data folder in workDir/plugins/; everything is printed to out. */
    public Server(File workDir, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        Bukkit.setServer(this);
        PluginDescriptionFile description = new PluginDescriptionFile(Server.class.getClassLoader().getResourceAsStream("plugin.yml"));
        for (String name : description.getCommands().keySet()) commands.put(name.toLowerCase(), new PluginCommand(name));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(workDir, "plugins/" + description.getName()));
        plugin.onEnable();
    }

    public PluginManager getPluginManager() { return pluginManager; }
    /**
     * Aliases from plugin.yml are not registered, unlike Bukkit, where a command can also be found
     * by its alias.
     */
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase()); }
    public void print(String text) { out.println(text); }
    /**
     * Only removes and prints; Bukkit's kick also fires PlayerKickEvent and PlayerQuitEvent.
     */
    public void kick(Player player, String message) { players.remove(player.getName().toLowerCase()); print(player.getName() + " was kicked: " + message); }

    /** Runs one console line; false once the line is "stop", which disables the plug-in. */
    public boolean line(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "": break;
                case "stop": plugin.onDisable(); return false;
                case "join": join(words[1], words[2]); break;
                case "quit": if (players.remove(words[1].toLowerCase()) != null) print(words[1] + " left the game"); break;
                case "chat": chat(online(words[1]), String.join(" ", Arrays.copyOfRange(words, 2, words.length))); break;
                case "as": Player player = online(words[1]); if (player != null) dispatch(player, Arrays.copyOfRange(words, 2, words.length)); break;
                default: dispatch(console, words);
            }
        } catch (ArrayIndexOutOfBoundsException e) { print("Usage: join <name> <ip> | chat <name> <message> | quit <name> | as <name> <command> | stop | <command>"); }
        catch (UnknownHostException e) { print("Not an IP address: " + words[2]); }
        return true;
    }

    private Player online(String name) { Player player = getPlayerExact(name); if (player == null) print(name + " is not online"); return player; }

    /**
     * Fires the pre-login event on the calling thread; Bukkit fires AsyncPlayerPreLoginEvent on a
     * separate thread.
     */
    private void join(String name, String ip) throws UnknownHostException {
        Player player = new Player(name);
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, InetAddress.getByName(ip), player.getUniqueId());
        pluginManager.callEvent(event);
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) print(name + " could not join: " + event.getKickMessage());
        else { players.put(name.toLowerCase(), player); print(name + " joined the game"); }
    }

    /**
     * The event carries no message or format, unlike Bukkit's AsyncPlayerChatEvent.
     */
    private void chat(Player player, String message) {
        if (player == null) return;
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) print("<" + player.getName() + "> " + message);
    }

    private void dispatch(CommandSender sender, String[] words) {
        String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        PluginCommand command = getPluginCommand(label);
        if (command == null) sender.sendMessage("Unknown command: " + label);
        else command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        server.print("Server ready: type console lines, or stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do line = in.readLine(); while (server.line(line == null ? "stop" : line));
    }
}
