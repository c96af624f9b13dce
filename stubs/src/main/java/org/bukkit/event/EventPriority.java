// Stand-in for the Bukkit API (not the real thing): handlers are called in this order, LOWEST first.
package org.bukkit.event;

public enum EventPriority {
	LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
