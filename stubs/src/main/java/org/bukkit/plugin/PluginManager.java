// Stand-in for Bukkit's PluginManager.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.*;

import org.bukkit.event.*;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final List<Listener> listeners = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.add(listener); }

    /** PlaceholderAPI's stand-in ships with the server. */
    public boolean isPluginEnabled(String name) { return name.equals("PlaceholderAPI"); }

    public void disablePlugin(JavaPlugin plugin) {
        listeners.clear();
        if (plugin.enabled) {
            plugin.enabled = false;
            plugin.onDisable();
        }
    }

    public void callEvent(Object event) {
        try {
            for (Listener listener : listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    // Every annotated method whose parameter fits gets the event, ignoring
                    // priority and ignoreCancelled, which Bukkit honours.
                    if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                        method.invoke(listener, event);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
