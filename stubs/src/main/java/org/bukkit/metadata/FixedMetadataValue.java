// Stand-in for the Bukkit API (not the real thing): a metadata value and the plug-in that owns it.
package org.bukkit.metadata;

import org.bukkit.plugin.java.JavaPlugin;

public class FixedMetadataValue {
	private final JavaPlugin plugin;
	private final Object value;

	public FixedMetadataValue(JavaPlugin plugin, Object value) {
		this.plugin = plugin;
		this.value = value;
	}

	public JavaPlugin getOwningPlugin() {
		return plugin;
	}

	public Object value() {
		return value;
	}
}
