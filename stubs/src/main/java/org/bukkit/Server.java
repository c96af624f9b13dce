// Stand-in for the Bukkit API's Server, and a stand-in Minecraft server (not the real thing): it loads a plug-in jar or
// classes folder as a server does, holds one world, and reads typed lines that cause what players cause in a game (README.md).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			out.println("[CONSOLE] " + message);
		}

		public String getName() {
			return "CONSOLE";
		}

		public boolean isOp() {
			return true;
		}
	};
	private final PluginManager pluginManager = new PluginManager();
	private final World world = new World();
	private final Map<EntityType, Integer> born = new HashMap<EntityType, Integer>();
	private final File root;
	private final File pluginFile;
	private final PrintStream out;
	private Map<String, Object> description;
	private JavaPlugin plugin;

	public Server(File root, File pluginFile, PrintStream out) {
		this.root = root;
		this.pluginFile = pluginFile;
		this.out = out;
		Bukkit.server = this;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public List<World> getWorlds() {
		return Collections.singletonList(world);
	}

	/**
	 * Looks the name up exactly, as an entity handle; Bukkit's getPlayer also matches online
	 * players case-insensitively and by name prefix.
	 */
	Player getPlayer(String name) {
		Entity e = world.entities.get(name);
		return e instanceof Player ? (Player) e : null;
	}

	private void enable() throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { pluginFile.toURI().toURL() }, getClass().getClassLoader());
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).newInstance();
		plugin.init(this, new File(new File(root, "plugins"), (String) description.get("name")));
		plugin.onEnable();
	}

	private void disable() {
		plugin.onDisable();
		pluginManager.unregisterEvents(plugin);
		for (Entity e : world.getEntities()) e.removeMetadata(plugin);
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split(" +");
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		// A built-in perm command that adds or removes a node on a Player, for ops and the console
		// only; Bukkit itself has no such command.
		if (words[0].equals("perm")) {
			Player player = args.length == 3 && sender.isOp() ? getPlayer(args[0]) : null;
			if (player == null) {
				sender.sendMessage("perm <online player> <node> true|false, for ops and the console");
				return false;
			}
			if (Boolean.parseBoolean(args[2])) player.granted.add(args[1]);
			else player.granted.remove(args[1]);
			sender.sendMessage(args[0] + " " + args[1] + " " + args[2]);
			return true;
		}
		// Only command names from plugin.yml are found here, not their aliases, which Bukkit also
		// registers.
		Map<?, ?> command = (Map<?, ?>) ((Map<?, ?>) description.get("commands")).get(words[0].toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command: " + words[0]);
			return false;
		}
		try {
			if (plugin.onCommand(sender, new Command(words[0].toLowerCase()), words[0], args)) return true;
			sender.sendMessage(command.get("usage").toString().replace("<command>", words[0]));
		} catch (RuntimeException e) {
			e.printStackTrace();
			sender.sendMessage("An internal error occurred while attempting to perform this command");
		}
		return false;
	}

	private Player player(String name) {
		Player player = getPlayer(name);
		if (player == null) throw new IllegalArgumentException("no player " + name);
		return player;
	}

	private Entity entity(String handle) {
		if (!world.entities.containsKey(handle)) throw new IllegalArgumentException("no entity " + handle);
		return world.entities.get(handle);
	}

	private Entity add(Entity entity, String handle) {
		world.entities.put(handle, entity);
		return entity;
	}

	private void die(Entity entity) {
		pluginManager.callEvent(new EntityDeathEvent(entity));
		world.entities.values().remove(entity);
		out.println("dies: " + entity);
	}

	private void act(String line) throws Exception {
		String[] a = line.trim().split(" +");
		switch (a[0]) {
		case "join":
			Player joined = new Player(world, a[1], a.length > 5 && a[5].equals("op"), out, d(a[2]), d(a[3]), d(a[4]));
			pluginManager.callEvent(new PlayerJoinEvent((Player) add(joined, a[1])));
			break;
		case "spawn":
		case "breed":
			EntityType type = EntityType.valueOf(a[1]);
			born.put(type, born.containsKey(type) ? born.get(type) + 1 : 1);
			String handle = a[1].toLowerCase() + born.get(type);
			Entity animal = add(new Animals(world, handle, type, d(a[2]), d(a[3]), d(a[4])), handle);
			CreatureSpawnEvent spawn = new CreatureSpawnEvent(animal, a[0].equals("breed") ? CreatureSpawnEvent.SpawnReason.BREEDING : CreatureSpawnEvent.SpawnReason.CUSTOM);
			pluginManager.callEvent(spawn);
			if (spawn.isCancelled()) world.entities.remove(handle);
			out.println(handle + (spawn.isCancelled() ? " is gone" : ""));
			break;
		case "hold":
			player(a[1]).setItemInHand(new ItemStack(Material.valueOf(a[2]), a.length > 3 ? line.trim().split(" +", 4)[3] : null));
			break;
		case "click":
			pluginManager.callEvent(new PlayerInteractEntityEvent(player(a[1]), entity(a[2])));
			break;
		case "hit":
		case "shoot":
			Entity damager = a[0].equals("shoot") ? new Projectile(world, player(a[1])) : player(a[1]);
			EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(damager, entity(a[2]));
			pluginManager.callEvent(hit);
			if (hit.isCancelled()) out.println(a[2] + " is not hurt");
			else die(entity(a[2]));
			break;
		case "place":
			pluginManager.callEvent(new BlockPlaceEvent(player(a[1]), new Block(Material.valueOf(a[2]))));
			break;
		case "prime":
			Entity tnt = add(new Entity(world, "tnt", EntityType.PRIMED_TNT, d(a[1]), d(a[2]), d(a[3])), "tnt");
			ExplosionPrimeEvent prime = new ExplosionPrimeEvent(tnt);
			pluginManager.callEvent(prime);
			world.entities.remove("tnt");
			if (prime.isCancelled()) out.println("the TNT does not explode");
			else for (Entity e : tnt.getNearbyEntities(4, 4, 4)) if (e instanceof Animals) die(e);
			break;
		case "list":
			for (Entity e : world.getEntities()) out.println(e);
			break;
		case "as":
			dispatchCommand(player(a[1]), line.trim().split(" +", 3)[2].substring(1));
			break;
		case "reload":
			disable();
			enable();
			break;
		default:
			if (line.startsWith("/")) dispatchCommand(console, line.substring(1));
			else out.println("unknown line: " + line);
		}
	}

	private static double d(String number) {
		return Double.parseDouble(number);
	}

	/**
	 * Bukkit's Server has no run method. This one enables the plug-in and acts on each non-blank
	 * line until 'stop' or the end of input. It reports a line's RuntimeException and goes on,
	 * then disables the plug-in.
	 */
	public void run(BufferedReader in) throws Exception {
		enable();
		for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
			try {
				if (!line.trim().isEmpty()) act(line);
			} catch (RuntimeException e) {
				out.println("cannot do '" + line + "': " + e);
			}
		}
		disable();
	}

	public static void main(String[] args) throws Exception {
		final PrintStream stdout = System.out;
		System.setOut(new PrintStream(stdout, true) { // as a server's log, each print of a plug-in is a line
			@Override
			public void print(String text) {
				stdout.println(text);
			}
		});
		new Server(new File("."), new File(args[0]), stdout).run(new BufferedReader(new InputStreamReader(System.in)));
	}
}
