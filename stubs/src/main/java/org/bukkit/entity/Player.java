// Stand-in for the Bukkit API (not the real thing): a player whose messages are printed with the player's name.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public class Player extends Entity implements CommandSender {
	public final Set<String> granted = new HashSet<String>();
	private final String name;
	private final boolean op;
	private final PrintStream out;
	private ItemStack hand = new ItemStack(Material.AIR, null);

	public Player(World world, String name, boolean op, PrintStream out, double x, double y, double z) {
		super(world, name, EntityType.PLAYER, x, y, z);
		this.name = name;
		this.op = op;
		this.out = out;
	}

	public Player getPlayer() {
		return this;
	}

	public String getName() {
		return name;
	}

	public boolean isOp() {
		return op;
	}

	public void sendMessage(String message) {
		out.println("[" + name + "] " + message);
	}

	/**
	 * Ops get every node and others only granted ones; Bukkit also applies plugin.yml permission
	 * defaults.
	 */
	public boolean hasPermission(String node) {
		return op || granted.contains(node);
	}

	public ItemStack getItemInHand() {
		return hand;
	}

	public void setItemInHand(ItemStack item) {
		hand = item;
	}
}
