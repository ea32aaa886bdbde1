// Stand-in for Bukkit's ItemMeta: the shown name and lore.
package org.bukkit.inventory.meta;

public class ItemMeta {
    public String name;
    public java.util.List<String> lore;

    public String getDisplayName() { return name; }
    public void setDisplayName(String name) { this.name = name; }
    public void setLore(java.util.List<String> lore) { this.lore = lore; }
}
