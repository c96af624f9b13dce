// Stand-in for the Bukkit API (not the real thing): an arrow, which hurts as its shooter's.
package org.bukkit.entity;

import org.bukkit.World;

public class Projectile extends Entity {
	private final Entity shooter;

	public Projectile(World world, Entity shooter) {
		super(world, "arrow", EntityType.ARROW, 0, 0, 0);
		this.shooter = shooter;
	}

	public Entity getShooter() {
		return shooter;
	}
}
