/*
 * Answers the balance placeholder for PlaceholderAPI from DatabaseManager's cache alone, never
 * querying the database.
 */
package com.evlalor.hooks;

import com.evlalor.EvlaLor;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

/** %shadowgems_balance%, from the cache: PlaceholderAPI asks on the main thread. */
public class PAPIExpansion extends PlaceholderExpansion {

    private final EvlaLor plugin;

    public PAPIExpansion(EvlaLor plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "shadowgems";
    }

    @Override
    public String getAuthor() {
        return "EvlaLor";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Returns null for any other parameter or a missing player, so that placeholder is not
        // handled here.
        if (player == null || !params.equals("balance")) {
            return null;
        }
        Long balance = plugin.getDatabaseManager().getCachedBalance(player.getUniqueId());
        // A player without a cache entry, offline or still loading, shows 0.
        return String.valueOf(balance != null ? balance : 0L);
    }
}
