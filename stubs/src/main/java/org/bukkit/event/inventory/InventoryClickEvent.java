// Stand-in for Bukkit's InventoryClickEvent: a click on a slot of the inventory a player has open.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent {
    private final Player player;
    private final int slot;
    private boolean cancelled;

    public InventoryClickEvent(Player player, int slot) { this.player = player; this.slot = slot; }
    public Player getWhoClicked() { return player; }
    public Inventory getInventory() { return player.open; }
    public int getRawSlot() { return slot; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
