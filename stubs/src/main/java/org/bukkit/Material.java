// Stand-in for Bukkit's Material: a few of the game's materials.
package org.bukkit;

public enum Material {
    DIAMOND, GOLDEN_APPLE;

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
