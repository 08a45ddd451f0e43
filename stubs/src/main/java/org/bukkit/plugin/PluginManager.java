// Stand-in for the Bukkit server API: holds the registered @EventHandler methods and calls them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods, and the plugin argument is ignored; Bukkit also registers the
        // listener class's non-public @EventHandler methods and honours ignoreCancelled.
        for (Method method : listener.getClass().getMethods()) if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) handlers.add(Map.entry(listener, method));
        handlers.sort(Comparator.comparing(handler -> handler.getValue().getAnnotation(EventHandler.class).priority()));
    }

    /** Calls every handler whose parameter takes this event, lowest priority first. */
    public void callEvent(Object event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (!handler.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try { handler.getValue().invoke(handler.getKey(), event); }
            catch (IllegalAccessException | InvocationTargetException e) { e.printStackTrace(); }
        }
    }
}
