/*
 * Main plugin class that wires everything together when the plugin is enabled. It writes the
 * default config, opens storage through DatabaseManager, loads the shop items and binds the gems
 * command to CommandManager. It then registers the storage and shop GUI listeners, starts the
 * balance cache refresh and hooks PlaceholderAPI when that plugin is present. The static instance
 * and the two manager getters let other classes reach the shared managers, and onDisable closes
 * storage.
 */
package com.evlalor;

import com.evlalor.commands.CommandManager;
import com.evlalor.database.DatabaseManager;
import com.evlalor.hooks.PAPIExpansion;
import com.evlalor.shop.ShopGUIListener;
import com.evlalor.shop.ShopManager;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class EvlaLor extends JavaPlugin {

    private static EvlaLor instance;
    private DatabaseManager databaseManager;
    private ShopManager shopManager;

    @Override
    public void onEnable() {
        // Set first, so getInstance already returns this plugin to anything created later in this
        // method.
        instance = this;
        // Copies the bundled config only when no config.yml exists yet, so configuration is in
        // place before the managers below are created.
        saveDefaultConfig();

        // Initialisation du stockage. En cas d'échec de connexion, le plugin
        // se désactive.
        databaseManager = new DatabaseManager(this);
        if (!databaseManager.connect()) {
            getLogger().severe("=====================================================");
            getLogger().severe(" Connexion a la base de donnees impossible !");
            getLogger().severe(" Verifiez la section 'database' de config.yml");
            getLogger().severe(" Le plugin EvlaLor va se desactiver.");
            getLogger().severe("=====================================================");
            Bukkit.getPluginManager().disablePlugin(this);
            // Returning here leaves shopManager null and skips command and listener registration,
            // so getShopManager returns null on this path.
            return;
        }

        shopManager = new ShopManager(this);
        shopManager.loadShopItems();

        CommandManager commandManager = new CommandManager(this);
        PluginCommand gemsCommand = getCommand("gems");
        if (gemsCommand != null) {
            gemsCommand.setExecutor(commandManager);
            gemsCommand.setTabCompleter(commandManager);
        } else {
            getLogger().warning("La commande 'gems' est introuvable dans plugin.yml !");
        }

        // DatabaseManager is itself an event listener, so it is registered alongside the shop GUI
        // listener.
        Bukkit.getPluginManager().registerEvents(databaseManager, this);
        Bukkit.getPluginManager().registerEvents(new ShopGUIListener(this), this);

        // Démarre le rafraîchissement périodique du cache des soldes.
        databaseManager.startCacheRefreshTask();

        // Intégration PlaceholderAPI (optionnelle).
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new PAPIExpansion(this).register();
            getLogger().info("Hook PlaceholderAPI active (%shadowgems_balance%).");
        } else {
            getLogger().warning("PlaceholderAPI introuvable : %shadowgems_balance% ne sera pas disponible.");
        }

        // The log falls back to SQLITE when database.type is missing from the config.
        getLogger().info("EvlaLor active ! Stockage : "
                + getConfig().getString("database.type", "SQLITE"));
    }

    @Override
    public void onDisable() {
        // The check covers onEnable ending before the manager was built; after a failed connect
        // the manager exists, so close still runs then.
        if (databaseManager != null) {
            databaseManager.close();
        }
        getLogger().info("EvlaLor desactive.");
    }

    public static EvlaLor getInstance() {
        return instance;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public ShopManager getShopManager() {
        return shopManager;
    }
}
