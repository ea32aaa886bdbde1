// Stand-in for Bukkit's entry point and the Minecraft server: one plugin, one main thread, console lines.
package org.bukkit;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Bukkit {
    public static final List<String> output = new CopyOnWriteArrayList<>();
    public static final List<PlaceholderExpansion> expansions = new CopyOnWriteArrayList<>();
    public static ExecutorService main;
    public static JavaPlugin plugin;
    private static final PluginManager PLUGINS = new PluginManager();
    public static Map<?, Map<?, ?>> permissions;
    // By lower-case name: who joined or was opped, and who is online.
    private static final Map<String, Player> known = new ConcurrentHashMap<>(), online = new ConcurrentHashMap<>();
    private static final CommandSender CONSOLE = message -> print("[console] " + message);

    public static PluginManager getPluginManager() { return PLUGINS; }
    public static BukkitScheduler getScheduler() { return new BukkitScheduler(); }
    public static CommandSender getConsoleSender() { return CONSOLE; }
    public static Collection<Player> getOnlinePlayers() { return online.values(); }
    public static Player getPlayerExact(String name) { return online.get(name.toLowerCase()); }
    public static OfflinePlayer getOfflinePlayer(String name) { return known.getOrDefault(name.toLowerCase(), new Player(name)); }
    /**
     * Any size is accepted here, unlike Bukkit, which rejects a chest size that is not a multiple
     * of 9 up to 54.
     */
    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, title, new ItemStack[size]); }
    public static Player getPlayer(UUID uuid) { return online.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return execute(sender, line, false); }

    /** Runs or tab-completes a plugin's command. The game is not rebuilt: its own commands are only printed. */
    private static boolean execute(CommandSender sender, String line, boolean tab) {
        String[] words = line.split(" ", -1), args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = plugin.commands.get(words[0]);
        if (command == null || !plugin.enabled) {
            print("[server] " + line);
        } else if (tab) {
            print("[tab] " + command.completer.onTabComplete(sender, command, words[0], args));
        } else {
            return command.executor.onCommand(sender, command, words[0], args);
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        start(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Bukkit.class.getClassLoader()), new File("plugins"));
        new BufferedReader(new InputStreamReader(System.in)).lines().takeWhile(line -> !line.equals("stop")).forEach(Bukkit::run);
        stop();
    }

    public static void start(ClassLoader loader, File root) throws Exception {
        output.clear();
        expansions.clear();
        known.clear();
        online.clear();
        Map<String, ?> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        permissions = (Map<?, Map<?, ?>>) description.get("permissions");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.name = (String) description.get("name");
        plugin.dataFolder = new File(root, plugin.name);
        ((Map<String, ?>) description.get("commands")).keySet().forEach(name -> plugin.commands.put(name, new PluginCommand()));
        main = Executors.newSingleThreadExecutor();
        // In this stub, onEnable, every line given to run, the events they raise, and stop all run
        // on this one executor, in the order queued.
        main.execute(() -> {
            plugin.enabled = true;
            plugin.onEnable();
        });
    }

    public static void run(String line) {
        main.execute(() -> handle(line));
    }

    public static void stop() throws InterruptedException {
        main.execute(() -> {
            PLUGINS.disablePlugin(plugin);
            main.shutdown();
        });
        main.awaitTermination(1, TimeUnit.MINUTES);
    }

    private static void handle(String line) {
        String[] words = line.split(" ", 3);
        String name = words.length > 1 ? words[1].toLowerCase() : "";
        Player player = online.get(name);
        switch (words[0]) {
            case "join" -> PLUGINS.callEvent(new PlayerJoinEvent(online.compute(name, (key, old) -> known.computeIfAbsent(key, k -> new Player(words[1])))));
            case "quit" -> PLUGINS.callEvent(new PlayerQuitEvent(online.remove(name)));
            case "op" -> known.computeIfAbsent(name, key -> new Player(words[1])).op = true;
            case "as" -> execute(player, words[2], false);
            case "tab" -> execute(name.equals("console") ? CONSOLE : player, words[2], true);
            case "click" -> {
                InventoryClickEvent click = new InventoryClickEvent(player, Integer.parseInt(words[2]));
                PLUGINS.callEvent(click);
                print("[server] clic " + words[2] + (click.isCancelled() ? " annule" : ""));
            }
            case "papi" -> print("[papi] " + Pattern.compile("%(\\w+?)_(\\w+)%").matcher(words[2]).replaceAll(match ->
                    Matcher.quoteReplacement(expansions.stream().filter(e -> e.getIdentifier().equals(match.group(1)))
                            .map(e -> e.onRequest(player, match.group(2))).filter(Objects::nonNull).findFirst().orElse(match.group()))));
            default -> execute(CONSOLE, line, false);
        }
    }

    public static void print(String line) {
        // Strips § colour codes from every line, so tests match plain text.
        output.add(line.replaceAll("\u00a7.", ""));
        System.out.println(output.get(output.size() - 1));
    }
}
