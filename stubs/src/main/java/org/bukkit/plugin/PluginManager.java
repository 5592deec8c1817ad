// Stand-in for the Bukkit server API: the loaded plug-ins, their listeners and permission defaults.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<Handler>> handlers = new ConcurrentHashMap<>();

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, while Bukkit also picks up the listener class's own
        // non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            // The EventHandler here has no priority or ignoreCancelled, so handlers run in
            // registration order, unlike Bukkit's ordering by priority.
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.computeIfAbsent(method.getParameterTypes()[0], k -> new CopyOnWriteArrayList<>()).add(new Handler(plugin, listener, method));
            }
        }
    }

    /**
     * Hands the event to the handlers registered for its exact class; a handler's exception is
     * logged, as on the server.
     */
    public void callEvent(Event event) {
        for (Handler handler : handlers.getOrDefault(event.getClass(), List.of())) {
            if (!handler.plugin().isEnabled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void unregisterAll(Plugin plugin) {
        handlers.values().forEach(list -> list.removeIf(handler -> handler.plugin() == plugin));
    }

    /**
     * What a permission's plugin.yml default gives a player; an undeclared permission is for
     * operators only.
     */
    public boolean isPermittedByDefault(String permission, boolean op) {
        for (Plugin plugin : plugins.values()) {
            String def = plugin.getDescription().getPermissionDefaults().get(permission);
            if (def != null) {
                return switch (def.toLowerCase()) {
                    case "true" -> true;
                    case "false" -> false;
                    case "not op", "!op" -> !op;
                    default -> op;
                };
            }
        }
        return op;
    }
}
