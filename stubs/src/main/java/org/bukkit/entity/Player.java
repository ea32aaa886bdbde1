// Stand-in for a Bukkit player: a name, its offline-mode UUID, operator status and open inventory.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public class Player implements CommandSender, OfflinePlayer {
    private final String name;
    public boolean op;
    public Inventory open;

    public Player(String name) { this.name = name; }
    public String getName() { return name; }
    public boolean hasPlayedBefore() { return Bukkit.getOfflinePlayer(name) == this; }
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()); }
    public void sendMessage(String message) { Bukkit.print("[" + name + "] " + message); }

    /** A plugin.yml default of true is for all; op, or none, for operators. */
    public boolean hasPermission(String permission) {
        String value = String.valueOf(Bukkit.permissions.getOrDefault(permission, java.util.Map.of()).get("default"));
        return value.equals("true") || op && !value.equals("false");
    }

    public void openInventory(Inventory inventory) {
        open = inventory;
        sendMessage("ouvre " + inventory);
    }
}
