// Stand-in for a Bukkit inventory: a title and numbered slots.
package org.bukkit.inventory;

public record Inventory(InventoryHolder getHolder, String title, ItemStack[] slots) {
    public void setItem(int slot, ItemStack item) { slots[slot] = item; }

    public String toString() {
        String text = "\"" + title + "\" (" + slots.length + ")";
        for (int i = 0; i < slots.length; i++) {
            text += slots[i] != null ? "\n  " + i + ": " + slots[i] : "";
        }
        return text;
    }
}
