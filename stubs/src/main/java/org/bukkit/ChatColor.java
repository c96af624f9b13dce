// Stand-in for the Bukkit API (not the real thing): a colour stands in a message as its colour code.
package org.bukkit;

public enum ChatColor {
	RED('c'), YELLOW('e'), WHITE('f'), ITALIC('o');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
