// Stands in for the Paper server: loads a plugin from plugin.yml, holds players and one world,
// and runs command lines and tab completion for a sender.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import standin.Sender;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World("world", -64, 320);
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final Sender console = new Sender(this, "CONSOLE");

    /**
     * folder holds plugins/; out prints the log and every message, or is null to keep quiet.
     */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /**
     * Reads plugin.yml through the loader, creates the main class and enables it.
     */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream input = loader.getResourceAsStream("plugin.yml")) {
            if (input == null) {
                throw new IllegalArgumentException("No plugin.yml");
            }
            description = new Yaml().load(input);
        }
        String name = String.valueOf(description.get("name"));
        String version = String.valueOf(description.get("version"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, version, new File(folder, "plugins/" + name));

        if (description.get("commands") instanceof Map<?, ?> declared) {
            for (Object command : declared.keySet()) {
                commands.put(command.toString().toLowerCase(Locale.ROOT), new PluginCommand(command.toString()));
            }
        }
        if (description.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((permission, settings) -> permissionDefaults.put(permission.toString(),
                    settings instanceof Map<?, ?> map ? String.valueOf(map.get("default")) : "op"));
        }

        plugins.add(plugin);
        log("Enabling " + name + " v" + version);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    public Player join(String name, double x, double y, double z, boolean op, String... permissions) {
        Player player = new Player(this, name, new Location(world, x, y, z), op, Set.of(permissions));
        players.put(name, player);
        log(name + " joined the game");
        return player;
    }

    /**
     * Runs "ticket take 1" (a leading slash is allowed) as the sender.
     */
    public void dispatch(CommandSender sender, String line) {
        String[] words = split(line, 0);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // onCommand's return value is dropped here, whereas Bukkit sends the command's usage text
        // from plugin.yml when an executor returns false.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Completes the last word of a partial line; a trailing space asks for the next word.
     */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = split(line, -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || command.getTabCompleter() == null || words.length < 2) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private static String[] split(String line, int limit) {
        return (line.startsWith("/") ? line.substring(1) : line).split(" ", limit);
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) {
            log("Disabling " + plugin.getClass().getSimpleName());
            pluginManager.disablePlugin(plugin);
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    /**
     * Only an exact, case-sensitive name is found here, whereas Bukkit's getPlayer(String) ignores
     * case and also matches the start of a name.
     */
    public Player getPlayer(String name) {
        return players.get(name);
    }

    public Player getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * "true", "false", "op" or "not op", as plugin.yml declares it; "op" when it doesn't.
     */
    public String getPermissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    public Sender getConsole() {
        return console;
    }

    public List<String> getLog() {
        return log;
    }

    public void log(String line) {
        log.add(line);
        print(line);
    }

    public void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }
}
