// Stand-in for PlaceholderAPI's expansion base class.
package me.clip.placeholderapi.expansion;

import org.bukkit.*;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public String onRequest(OfflinePlayer player, String params) { return null; }

    /**
     * Registering only adds this to Bukkit.expansions here, skipping PlaceholderAPI's own
     * registration checks.
     */
    public boolean register() { return Bukkit.expansions.add(this); }
}
