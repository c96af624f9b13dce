// Stand-in for the Bukkit API (not the real thing): an entity of the stand-in server's world, with metadata kept per plug-in.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public class Entity {
	private final UUID id = UUID.randomUUID();
	private final Map<String, Map<JavaPlugin, Object>> metadata = new TreeMap<String, Map<JavaPlugin, Object>>();
	private final World world;
	private final String handle;
	private final EntityType type;
	private final double x, y, z;

	public Entity(World world, String handle, EntityType type, double x, double y, double z) {
		this.world = world;
		this.handle = handle;
		this.type = type;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Compares centre points on each axis, where Bukkit grows the entity's bounding box.
	 */
	public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
		List<Entity> near = new ArrayList<Entity>();
		for (Entity e : world.getEntities()) {
			if (e != this && Math.abs(e.x - x) <= dx && Math.abs(e.y - y) <= dy && Math.abs(e.z - z) <= dz) near.add(e);
		}
		return near;
	}

	public EntityType getType() {
		return type;
	}

	public UUID getUniqueId() {
		return id;
	}

	public void setMetadata(String key, FixedMetadataValue value) {
		if (!metadata.containsKey(key)) metadata.put(key, new HashMap<JavaPlugin, Object>());
		metadata.get(key).put(value.getOwningPlugin(), value.value());
	}

	public void removeMetadata(String key, JavaPlugin plugin) {
		Map<JavaPlugin, Object> values = metadata.get(key);
		if (values == null) return;
		values.remove(plugin);
		if (values.isEmpty()) metadata.remove(key);
	}

	/**
	 * Bukkit's Entity has no such method; this one drops the plug-in's value under every key.
	 */
	public void removeMetadata(JavaPlugin plugin) {
		for (String key : new ArrayList<String>(metadata.keySet())) removeMetadata(key, plugin);
	}

	@Override
	public String toString() {
		String text = handle + " " + type + " " + x + " " + y + " " + z;
		for (Map.Entry<String, Map<JavaPlugin, Object>> m : metadata.entrySet()) text += " " + m.getKey() + "=" + m.getValue().values();
		return text;
	}
}
