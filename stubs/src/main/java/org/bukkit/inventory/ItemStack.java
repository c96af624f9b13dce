// Stand-in for the Bukkit API (not the real thing): an item, and a written book's title.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;

public class ItemStack {
	private Material type;
	private final BookMeta meta;

	public ItemStack(Material type, String title) {
		this.type = type;
		meta = new BookMeta(title);
	}

	public int getTypeId() {
		return type.getId();
	}

	public BookMeta getItemMeta() {
		return meta;
	}

	public void setType(Material type) {
		this.type = type;
	}
}
