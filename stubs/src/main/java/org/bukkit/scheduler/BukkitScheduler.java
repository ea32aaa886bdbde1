// Stand-in for Bukkit's scheduler.
package org.bukkit.scheduler;

public final class BukkitScheduler {
    /**
     * Ignores plugin and returns nothing, unlike Bukkit's BukkitTask-returning runTask.
     */
    public void runTask(org.bukkit.plugin.java.JavaPlugin plugin, Runnable task) { org.bukkit.Bukkit.main.execute(task); }
}
