// Stand-in for the Bukkit API (not the real thing): the stand-in server's one world, its entities by handle.
package org.bukkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Entity;

public class World {
	final Map<String, Entity> entities = new LinkedHashMap<String, Entity>();

	public List<Entity> getEntities() {
		return new ArrayList<Entity>(entities.values());
	}
}
