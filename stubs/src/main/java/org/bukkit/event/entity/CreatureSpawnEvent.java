// Stand-in for the Bukkit API (not the real thing).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class CreatureSpawnEvent extends EntityEvent {
	public enum SpawnReason {
		BREEDING, CUSTOM
	}

	private final SpawnReason reason;

	public CreatureSpawnEvent(Entity entity, SpawnReason reason) {
		super(entity);
		this.reason = reason;
	}

	public SpawnReason getSpawnReason() {
		return reason;
	}
}
