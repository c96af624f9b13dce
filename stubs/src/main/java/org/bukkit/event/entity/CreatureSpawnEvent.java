// Stand-in for the Bukkit API (not the real thing).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class CreatureSpawnEvent extends Event {
	public enum SpawnReason {
		BREEDING, CUSTOM
	}

	private final Entity entity;
	private final SpawnReason reason;

	public CreatureSpawnEvent(Entity entity, SpawnReason reason) {
		this.entity = entity;
		this.reason = reason;
	}

	public Entity getEntity() {
		return entity;
	}

	public SpawnReason getSpawnReason() {
		return reason;
	}
}
