// Stand-in for the Bukkit API (not the real thing): finds each @EventHandler of a listener and calls it for the events fired, LOWEST priority first.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit's PluginManager is an interface; this stub is a concrete class holding every handler in
 * one list.
 */
public class PluginManager {
	private static class Handler {
		final Listener listener;
		final Method method;
		final JavaPlugin plugin;

		Handler(Listener listener, Method method, JavaPlugin plugin) {
			this.listener = listener;
			this.method = method;
			this.plugin = plugin;
		}

		int priority() {
			return method.getAnnotation(EventHandler.class).priority().ordinal();
		}
	}

	private final List<Handler> handlers = new ArrayList<Handler>();

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class)) handlers.add(new Handler(listener, method, plugin));
		}
		handlers.sort((a, b) -> a.priority() - b.priority());
	}

	public void unregisterEvents(JavaPlugin plugin) {
		handlers.removeIf(h -> h.plugin == plugin);
	}

	public void callEvent(Object event) {
		for (Handler h : new ArrayList<Handler>(handlers)) {
			// Unlike Bukkit, a handler's ignoreCancelled setting is never checked.
			if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
			try {
				h.method.invoke(h.listener, event);
			} catch (InvocationTargetException e) {
				e.getCause().printStackTrace();
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
