/*
 * Builds shop items from the config's shop.items section into a map keyed by id, makes a fresh
 * chest of them whenever one is opened, and sells by taking the price through
 * DatabaseManager.removeBalance. loadShopItems must run before the shop is opened or used, since
 * both read the map. Because each chest's holder is this object, a click listener can tell shop
 * chests apart by comparing holders.
 */
package com.evlalor.shop;

import com.evlalor.EvlaLor;
import com.evlalor.util.MessageUtils;

import java.util.*;

import org.bukkit.*;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;

/** The shop. It holds its chests, so that the listener knows them. */
public class ShopManager implements InventoryHolder {

    /**
     * slot is the raw index in the chest, and each command runs from the console with %player%
     * replaced.
     */
    public record ShopItem(String id, ItemStack icon, long price, int slot, List<String> commands) {}

    private final EvlaLor plugin;
    // In the config's order, which tab completion shows.
    private final Map<String, ShopItem> items = new LinkedHashMap<>();

    public ShopManager(EvlaLor plugin) {
        this.plugin = plugin;
    }

    public void loadShopItems() {
        // Clearing first makes items removed from the config disappear on reload.
        items.clear();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("shop.items");
        for (String id : section.getKeys(false)) {
            ConfigurationSection item = section.getConfigurationSection(id);
            // The "?" default matches no material, so an item without one is warned about and
            // skipped like an unknown one.
            Material material = Material.matchMaterial(item.getString("material", "?"));
            if (material == null) {
                plugin.getLogger().warning("Materiau inconnu pour l'article " + id);
                continue;
            }
            ItemStack icon = new ItemStack(material);
            ItemMeta meta = icon.getItemMeta();
            // The name defaults to the id, and & colour codes are converted.
            meta.setDisplayName(MessageUtils.color(item.getString("name", id)));
            meta.setLore(item.getStringList("lore").stream().map(MessageUtils::color).toList());
            icon.setItemMeta(meta);
            // A missing price or slot becomes 0, and two items sharing a slot leave only the later
            // icon in the chest.
            items.put(id, new ShopItem(id, icon, item.getLong("price", 0), item.getInt("slot", 0),
                    item.getStringList("commands")));
        }
    }

    /**
     * Returns the live map, not a copy, so callers see later reloads.
     */
    public Map<String, ShopItem> getAllItems() {
        return items;
    }

    public void openShopGUI(Player player) {
        player.openInventory(getInventory());
    }

    @Override
    public Inventory getInventory() {
        // Size is rows times 9, so the default 3 rows give 27 slots.
        Inventory inventory = Bukkit.createInventory(this, plugin.getConfig().getInt("shop.rows", 3) * 9,
                MessageUtils.color(plugin.getConfig().getString("shop.title")));
        // A new chest on every call, so each opening shows the items as last loaded.
        items.values().forEach(item -> inventory.setItem(item.slot(), item.icon()));
        return inventory;
    }

    /** The price is taken first, so a buyer short of Gemmes gets nothing. */
    public void purchase(Player player, String id) {
        ShopItem item = items.get(id);
        if (item == null) {
            player.sendMessage(MessageUtils.message(plugin, "shop-unknown-item").replace("%id%", id));
            return;
        }
        // removeBalance completes on the SQL thread, so the reply and commands are moved back to
        // the main thread with runTask; if the future fails, nothing is sent.
        plugin.getDatabaseManager().removeBalance(player.getUniqueId(), item.price()).thenAccept(result ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Long cached = plugin.getDatabaseManager().getCachedBalance(player.getUniqueId());
                    // On refusal the shown balance is the cached one, or 0 without an entry: with
                    // 30 cached, a 50 Gemmes item is refused showing 30.
                    long balance = result.orElse(cached != null ? cached : 0L);
                    if (result.isPresent()) {
                        // Commands run only when the price was actually taken.
                        item.commands().forEach(command ->
                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("%player%", player.getName())));
                    }
                    player.sendMessage(MessageUtils.message(plugin, result.isPresent() ? "shop-success" : "shop-not-enough")
                            .replace("%item%", item.icon().getItemMeta().getDisplayName())
                            .replace("%price%", String.valueOf(item.price()))
                            .replace("%balance%", String.valueOf(balance)));
                }));
    }
}
