// Stand-in for Bukkit's EventHandler: marks the listener methods that the server calls.
package org.bukkit.event;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface EventHandler {
}
