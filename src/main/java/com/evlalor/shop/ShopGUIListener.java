package com.evlalor.shop;

import com.evlalor.EvlaLor;

import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.inventory.InventoryClickEvent;

/** Clicks in the shop are cancelled, so nothing leaves it; one on an item buys it. */
public class ShopGUIListener implements Listener {

    private final EvlaLor plugin;

    public ShopGUIListener(EvlaLor plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (event.getInventory().getHolder() == plugin.getShopManager()) {
            event.setCancelled(true);
            plugin.getShopManager().getAllItems().values().stream().filter(item -> item.slot() == event.getRawSlot())
                    .findFirst().ifPresent(item -> plugin.getShopManager().purchase((Player) event.getWhoClicked(), item.id()));
        }
    }
}
