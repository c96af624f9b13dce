// Stand-in for the Bukkit API (not the real thing): the animals critter names, players, arrows and primed TNT.
package org.bukkit.entity;

public enum EntityType {
	COW, CHICKEN, MOOSHROOM, OCELOT, PIG, SHEEP, WOLF, PLAYER, ARROW, PRIMED_TNT("PrimedTnt");

	private final String name;

	EntityType() {
		name = name();
	}

	EntityType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
