// Stand-in for the Bukkit API (not the real thing): the materials that critter and its config.yml name.
package org.bukkit;

public enum Material {
	AIR, TNT, GHAST_TEAR, WRITTEN_BOOK, BOOK_AND_QUILL, GOLD_NUGGET, STICK, NAME_TAG;

	public int getId() {
		return ordinal();
	}

	public static Material getMaterial(String name) {
		for (Material material : values()) {
			if (material.name().equals(name)) return material;
		}
		return null;
	}
}
