// Stand-in for the Bukkit API (not the real thing).
package org.bukkit.entity;

import org.bukkit.World;

public class Animals extends Entity {
	public Animals(World world, String handle, EntityType type, double x, double y, double z) {
		super(world, handle, type, x, y, z);
	}
}
