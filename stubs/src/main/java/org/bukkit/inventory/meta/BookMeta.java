// Stand-in for the Bukkit API (not the real thing).
package org.bukkit.inventory.meta;

public class BookMeta {
	private final String title;

	public BookMeta(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
