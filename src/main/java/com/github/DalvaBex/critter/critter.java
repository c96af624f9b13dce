/*
 * Lets players own animals on a Bukkit server and keeps that ownership across restarts. Three maps
 * are shared by every listener and command: animal UUID to name, animal UUID to owner name, and
 * counts keyed by owner. onEnable loads the maps from serialized files, copies them onto entity
 * metadata and writes them back; onDisable writes them again. Breeding, branding, naming,
 * resetting and transfer clicks all change ownership through increaseCounts and reduceCounts,
 * which keep the per-owner totals in step with the owner map. Damage by players without permission
 * is cancelled, deaths lower counts, and TNT priming is cancelled near owned animals. Commands
 * reload config, list counts, purge a player, and grant or revoke permissions through console
 * commands taken from config.
 */
package com.github.DalvaBex.critter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The listener classes are inner, non-static classes, so every handler reads and changes this
 * instance's maps and config directly.
 */
public final class critter extends JavaPlugin {

	/**
	 * Filled when an owner, or a player with the name permission, right-clicks an owned animal
	 * with a written book; the value is the book's title.
	 */
	public Map<UUID, String> Critter_Names = new HashMap<UUID, String>();
	/**
	 * The value is a real player name, the pendingNewOwner marker while a transfer waits for a
	 * taker, or testOwner after an op test click.
	 */
	public Map<UUID, String> Critter_Owners = new HashMap<UUID, String>();
	/**
	 * Holds two kinds of key: the bare owner name holds the total, and "name.TYPE" holds the count
	 * for one entity type, e.g. "p1" -> 3 and "p1.COW" -> 2.
	 */
	public Map<String, Integer> Critter_Counts = new HashMap<String, Integer>();
	
	/**
	 * Used as the prefix of the log line for newborns bred with no owner.
	 */
	public String pluginName = "critter";
	/**
	 * These are config.yml paths. Handlers read them through getConfig on every event, so
	 * /critterreload takes effect without a restart.
	 */
	public String pathChangeOwnerItem = "Item.Change.Owner";
	public String pathResetOwnerItem = "Item.Reset.Owner";
	public String pathSetParentsOwner = "Set.Parents.Ownership";
	public String pathSearchRadius = "Search.Owner.Radius";
	public String pathAllowCmd1 = "Security.Allow.Cmd1";
	public String pathAllowCmd2 = "Security.Allow.Cmd2";
	public String pathDenyCmd1 = "Security.Deny.Cmd1";
	public String pathDenyCmd2 = "Security.Deny.Cmd2"; 
	public String pathTNTRadius = "TNT.Cancel.Radius";
	public String pathTNTCancel = "TNT.Cancel.Nearanimals";
	/**
	 * Handlers build these per-type limit paths at runtime from the entity type. A type with no
	 * key makes getInt return 0, which increaseCounts treats as no allowance.
	 */
	public String pathDfltCow = "Default.Max.COW";
	public String pathDfltChicken = "Default.Max.CHICKEN";
	public String pathDfltMooshroom = "Default.Max.MOOSHROOM";
	public String pathDfltOcelot = "Default.Max.OCELOT";
	public String pathDfltPig = "Default.Max.PIG";
	public String pathDfltSheep = "Default.Max.SHEEP";
	public String pathDfltWolf = "Default.Max.WOLF";
	public String pathDfltOther = "Default.Max.OTHER";
	public String pathDfltTotal = "Default.Max.TOTAL";
	public String pathBrandAnimalItem = "Item.Brand.Animal";
	public String pathNameRadius = "Name.Animal.Radius";
	/**
	 * Stored in Critter_Owners in place of a player name while a transfer is open, so it must not
	 * match any real player name.
	 */
	public String pendingNewOwner = "PendingRClick";
	/**
	 * The owner name given to animals that an op right-clicks with the test item.
	 */
	public String testOwner = "TestOwnerName";
	/**
	 * These are Material names that Material.getMaterial resolves before their ids are compared
	 * with the held item.
	 */
	public String testOwnerItem = "GHAST_TEAR";
	public String nameAnimalItem = "WRITTEN_BOOK";
	
	@Override
	public void onEnable() {
		
		// Copying the defaults writes config.yml first; reloadConfig then reads that file back in.
		loadConfiguration();
		reloadConfig();

		// Each map is read only if its file exists; otherwise the empty map from the field
		// initialiser stays in place.
		String pathN = this.getDataFolder() + File.separator + "Critter_Names.bin";
		File fileN = new File(pathN);		
		if (fileN.exists()) { 
			Critter_Names = loadN(pathN);
		}
		
		String pathO = this.getDataFolder() + File.separator + "Critter_Owners.bin";
		File fileO = new File(pathO);		
		if (fileO.exists()) { 
			Critter_Owners = loadO(pathO);
		}
		
		String pathC = this.getDataFolder() + File.separator + "Critter_Counts.bin";
		File fileC = new File(pathC);		
		if (fileC.exists()) { 
			Critter_Counts = loadC(pathC);
		}
		// Must follow the three loads, because it copies the loaded owner and name maps onto the
		// entities that are loaded now.
		loadMetadata();
			

		// Writing the maps straight back means each file exists after enable whenever the write
		// succeeds. If a loader failed and returned an empty map, that empty map replaces the file
		// here.
		saveN(Critter_Names, this.getDataFolder() + File.separator + "Critter_Names.bin");
		saveO(Critter_Owners, this.getDataFolder() + File.separator + "Critter_Owners.bin");
		saveC(Critter_Counts, this.getDataFolder() + File.separator + "Critter_Counts.bin");
		
		// Each listener is a new inner instance bound to this plugin, so all of them share the
		// same maps.
		this.getServer().getPluginManager().registerEvents(new CritterOwner(), this);
		this.getServer().getPluginManager().registerEvents(new CritterCheck(), this);
		this.getServer().getPluginManager().registerEvents(new CritterHitter(), this);
		this.getServer().getPluginManager().registerEvents(new CritterPreBang(), this);
		this.getServer().getPluginManager().registerEvents(new CritterSplitter(), this);
		this.getServer().getPluginManager().registerEvents(new CritterKiller(), this);
		this.getServer().getPluginManager().registerEvents(new CritterFritter(), this);
		
	}

	@Override
	public void onDisable() {
		
		// mkdir creates only the last directory. The saves below then write into the data folder.
		File f = this.getDataFolder();
		if( !f.exists()) f.mkdir();	
		saveN(Critter_Names, this.getDataFolder() + File.separator + "Critter_Names.bin");
		saveO(Critter_Owners, this.getDataFolder() + File.separator + "Critter_Owners.bin");
		saveC(Critter_Counts, this.getDataFolder() + File.separator + "Critter_Counts.bin");
		
	}
	
	/**
	 * Sends join messages naming the configured branding item and the counts command.
	 */
	public class CritterFritter implements Listener {
		//Tell joining players how animal ownership works
	    @EventHandler 
	    public void onPlayerJoin(PlayerJoinEvent evt){

	        Player p = evt.getPlayer(); 
	    	String brandAnimalItem = getConfig().getString(pathBrandAnimalItem);
	        p.sendMessage("This server runs the critter plugin so you can own animals by breeding them or branding with a " + brandAnimalItem);
	        p.sendMessage("Use the /crittercounts all command to see how many animals you own (or may own).");
	    }
	}	
	
	/**
	 * Gives newborn animals to a nearby player, after checking the player's right to breed from
	 * parents that someone else owns.
	 */
	public class CritterOwner implements Listener {		
		//Assign ownership of bred animals to a nearby player
		@EventHandler
		public void MakingBabies(CreatureSpawnEvent event) {
			// A spawn that an earlier listener has cancelled is left alone.
			if (event.isCancelled()) return;
			// Only spawns with reason BREEDING are handled; natural spawns and other reasons keep
			// no ownership.
			if ((event.getEntity() instanceof Animals) && (event.getSpawnReason().equals(CreatureSpawnEvent.SpawnReason.BREEDING))) {	
				
				Boolean setParentsOwner = getConfig().getBoolean(pathSetParentsOwner);
				Integer searchRadius = getConfig().getInt(pathSearchRadius);
				Player Owner = null;
				String OwnerName0 = "??";
				String OwnerName = OwnerName0;
							
				//Searching for owning player - anyone standing within currently specified radius of breeding spot
				for (int r = 0; (r <= searchRadius) && (Owner == null); r++){ 
					List<Entity> bystanders = event.getEntity().getNearbyEntities(r, r, r);
					for (Entity e : bystanders) {
						if (e instanceof Player) {
							Owner = ((Player) e).getPlayer();
							OwnerName = ((Player) e).getPlayer().getName();
							// The break leaves only the inner loop; the outer loop then ends
							// because Owner is no longer null.
							break;
						}
					}
				} //Search for owner loop end
				
				// OwnerName still equals the "??" starting value only if no pass found a player.
				if (OwnerName.equals(OwnerName0)) { //Newborns will be unowned but only if there are absolutely no players within any search radius
					System.out.print(pluginName + ": Entity " + event.getEntity().getType() + " " + event.getEntity().getUniqueId() + " has been bred with no owner.");
					return;
				}
				
				// Entities of the newborn's type within one block in each direction count as its
				// parents.
				double dx = 1.0; 
				double dy = 1.0;
				double dz = 1.0;
				Integer parents = 0;
				Integer maxparents = 2;
				
				List<Entity> ent = event.getEntity().getNearbyEntities(dx, dy, dz);
				// parents is not raised in this loop, so every same-type neighbour in the box is
				// checked, not just two.
				for (Entity e : ent) { //Check permission to breed from owned parents - owner might not be the same as this player
					if ((event.getEntity().getType() == e.getType()) && (parents < maxparents)) {
						if (Critter_Owners.containsKey(e.getUniqueId())){
							String ownerNameH = Critter_Owners.get(e.getUniqueId());
							String permNameP = "critter.breed." + ownerNameH;
							// Breeding from an animal that another player owns needs
							// critter.breed.<thatOwner>. Cancelling the spawn means the baby never
							// appears.
							if (!(OwnerName.equals(ownerNameH))) { //Check whether OwnerName has permissions from ownerNameH to breed from this animal
								if (! Owner.hasPermission(permNameP) ) { //Owner of the bred animals should be asking the other animal owner's permission
									Owner.sendMessage(ChatColor.RED + "You don't have permission to breed from this " + event.getEntity().getType());
									event.setCancelled(true);
									return;
								}
							}						
						}
					}
				}
				
				Integer MaxAnimals;
				Integer MaxAnimalsTotal;
				// Builds e.g. "Default.Max.COW" from the entity type, so a type missing from
				// config gets a limit of 0.
				String pathDflt = "Default.Max." + event.getEntity().getType();
				MaxAnimals = getConfig().getInt(pathDflt);
				MaxAnimalsTotal = getConfig().getInt (pathDfltTotal);

				// If a limit is reached, increaseCounts has already messaged the player; the baby
				// still spawns but stays unowned and gets no join instructions.
				if (!(increaseCounts(event.getEntity(), "newborn", OwnerName, MaxAnimalsTotal, MaxAnimals, "own"))) return;
				
				Owner.sendMessage("To give onwership to another player you both need to right-click it with a "+ getConfig().getString(pathChangeOwnerItem));
				Owner.sendMessage("To remove ownership information right-click it with a "+ getConfig().getString(pathResetOwnerItem));
									
				// Parents are claimed only when Set.Parents.Ownership is true.
				if (! setParentsOwner) return;
				else {
					// Here parents rises only on a successful claim, so at most two unowned
					// same-type neighbours are claimed. Each claim counts against the same limits
					// as the baby. With a COW limit of 5 and 4 owned, the baby makes 5 and a
					// parent claim fails at 6.
					parents = 0; 
					for (Entity e : ent) { //Now all permission has been checked, set the ParentsOwner from config if requested
						if ((event.getEntity().getType() == e.getType()) && (parents < maxparents)) {
							if (! Critter_Owners.containsKey(e.getUniqueId())) {
								if (increaseCounts(e, "parent", OwnerName, MaxAnimalsTotal, MaxAnimals, "own")) {
									parents += 1;
								}
							}
						}
					}
				return;	
				}
			}
		}
	}
	
	/**
	 * Warns a player who places TNT while TNT protection is on.
	 */
	public class CritterSplitter implements Listener {
		//Warn players placing TNT when TNT protection of owned animals is enabled
		@EventHandler
		public void onTNTBlockPlace(BlockPlaceEvent event) {
			
			Boolean TNTCancel = getConfig().getBoolean (pathTNTCancel);
			Integer TNTRadius = getConfig().getInt(pathTNTRadius);
			// Protection counts as off when the flag is false or the radius is 0, the same test
			// PreBang uses, so the warning appears only when cancelling can happen.
			if ((! TNTCancel) || (TNTRadius == 0)) return;

			Player player = event.getPlayer();
			Block block = event.getBlockPlaced();
			if (block.getType() == Material.TNT) player.sendMessage(ChatColor.YELLOW + "Warning: TNT will be blocked from killing animals owned by players."); 
		}
	}

	/**
	 * Cancels the priming of TNT when an owned animal is near it, so the explosion does not
	 * happen.
	 */
	public class CritterPreBang implements Listener {
		@EventHandler
		public void PreBang(ExplosionPrimeEvent event) {
			if (event.isCancelled()) return;
			
			Integer TNTRadius = getConfig().getInt(pathTNTRadius);
			Boolean TNTCancel = getConfig().getBoolean (pathTNTCancel);
			if ((! TNTCancel) || (TNTRadius == 0)) return;

			Entity banger = event.getEntity();
			// Primed TNT is recognised by comparing its entity type's legacy name string.
			if (banger.getType().getName().equals("PrimedTnt")) {
				double dx = TNTRadius;
				double dy = TNTRadius;
				double dz = TNTRadius;
				Boolean retFlag = false;	
				// getNearbyEntities takes half-sizes, so the searched box is 2*TNTRadius wide on
				// each axis, centred on the TNT.
				List<Entity> ent = event.getEntity().getNearbyEntities(dx, dy, dz);
				for (Entity e : ent) {
					// Any UUID present in Critter_Owners counts, including animals held by the
					// pending marker or the test owner.
					if ((e instanceof Animals) && (Critter_Owners.containsKey(e.getUniqueId()))){
						retFlag = true;
						break;
					}	
				} //Loop through entities check
				if (retFlag) {
					event.setCancelled(true);
					System.out.print("Primed TNT cancelled due to nearby owned animals");
				}
				return;
			}
			else return; //TNT priming check end
		}
	}
	
	/**
	 * Handles every right-click on an animal. The held item selects test assignment, branding,
	 * naming, reset or transfer. Where configured items coincide, the earliest branch wins: test
	 * item for ops, then brand, then written book, then reset, then change. LOWEST priority runs
	 * it before other listeners, and it never cancels the click.
	 */
	public class CritterCheck implements Listener {
		//PlayerInteractEntityEvent occurs whenever players right-click an entity
		@EventHandler(priority = EventPriority.LOWEST)		
		public void onAniClick(PlayerInteractEntityEvent event) {
			if (event.isCancelled()) return;
			String changeOwnerItem = getConfig().getString(pathChangeOwnerItem);
			String resetOwnerItem = getConfig().getString(pathResetOwnerItem);
			String brandAnimalItem = getConfig().getString(pathBrandAnimalItem);			
			String aniType = event.getRightClicked().getType().toString();		
			
			if (!(event.getRightClicked() instanceof Animals)) return; //Only treating animals differently

			String NewOwner = event.getPlayer().getName();
			Integer MaxAnimals;
			Integer MaxAnimalsTotal;
			// The limits are looked up before branching, so branding and taking a pending animal
			// both use the clicked animal's type limit.
			String pathDflt = "Default.Max." + event.getRightClicked().getType();
			MaxAnimals = getConfig().getInt(pathDflt);
			MaxAnimalsTotal = getConfig().getInt (pathDfltTotal);
			Integer CountN = 1;
			String AniNameTxt = "";
			String AniName = "";

			// Each click copies the name from the map onto metadata, or clears the key, so stale
			// metadata follows the map.
			if (Critter_Names.containsKey(event.getRightClicked().getUniqueId())) {			
				AniName = Critter_Names.get(event.getRightClicked().getUniqueId());
				AniNameTxt = " called " + AniName;
				setCritterMeta(event.getRightClicked(), "crittername", AniName);	
			}
			else {
				resetCritterMeta(event.getRightClicked(), "crittername");
			}
			
			// The op test path assigns the animal to testOwner without any limit check.
			// testOwner's counts are raised first, then the previous owner's counts are lowered.
			// If the animal already belonged to testOwner, its counts go +1 then -1 and end
			// unchanged.
			if ((event.getPlayer().getItemInHand().getTypeId() == Material.getMaterial(testOwnerItem).getId()) && (event.getPlayer().isOp())) {
			
				//Ops clicking with the test item assign the animal to the test owner
				String KeyT = testOwner + "." + event.getRightClicked().getType();	
				
				if (Critter_Counts.containsKey(testOwner)) {
					CountN = Critter_Counts.get(testOwner) + 1;
					Critter_Counts.put(testOwner, CountN);
				}
				else { //TestOwner is not yet defined - first time he/she has CLICKED a critter 
					Critter_Counts.put(testOwner, 1);	
				}
				if (Critter_Counts.containsKey(KeyT)) {
					CountN = Critter_Counts.get(KeyT) + 1;
					Critter_Counts.put(KeyT, CountN);
				}
				else {
					Critter_Counts.put(KeyT, 1);	
				}
				
				if (Critter_Owners.containsKey(event.getRightClicked().getUniqueId())){
					String ownerName = Critter_Owners.get(event.getRightClicked().getUniqueId());
					reduceCounts(ownerName, aniType);	
				}	
					Critter_Owners.put(event.getRightClicked().getUniqueId(), testOwner);
					setCritterMeta(event.getRightClicked(), "critterowner", testOwner);
					setCritterMeta(event.getRightClicked(), "critterpendingname", testOwner);
					return;
			}
			
			// Refreshes the owner metadata from the map before any branch changes ownership.
			if (Critter_Owners.containsKey(event.getRightClicked().getUniqueId())){
				String ownerName = Critter_Owners.get(event.getRightClicked().getUniqueId());
				setCritterMeta(event.getRightClicked(), "critterowner", ownerName);	
			}
			else {
				resetCritterMeta(event.getRightClicked(), "critterowner");
			}
					
			// Branding an unowned animal goes through increaseCounts, so the clicking player's
			// limits apply. Branding an owned animal only reports its owner.
			if (event.getPlayer().getItemInHand().getTypeId() == Material.getMaterial(brandAnimalItem).getId()) { //Player right-clicked with Owner item
				if (!(Critter_Owners.containsKey(event.getRightClicked().getUniqueId()))){ //Player right-clicked unowned animal with correct owner item
					//Set the animal metadata
					increaseCounts(event.getRightClicked(), "", NewOwner, MaxAnimalsTotal, MaxAnimals, "own");
				} //End setting new animal owner
				else {
					String ownerName = Critter_Owners.get(event.getRightClicked().getUniqueId());
					if (event.getPlayer().getName().equals(ownerName)) { //Player already owns it
						event.getPlayer().sendMessage("You already own this " + event.getRightClicked().getType() + AniNameTxt);
					}
					else { //Someone else already owns it					
						event.getPlayer().sendMessage("This " + event.getRightClicked().getType() + AniNameTxt + " is already owned by " + ownerName);
						
					}
				return;
				} 
			}
			else if (event.getPlayer().getItemInHand().getTypeId() == Material.getMaterial(nameAnimalItem).getId()) {
					if (!(Critter_Owners.containsKey(event.getRightClicked().getUniqueId()))){
						event.getPlayer().sendMessage("You can't name an unowned animal ");
						return;
					}
					String ownerName = Critter_Owners.get(event.getRightClicked().getUniqueId());
					if ((event.getPlayer().getName().equals(ownerName)) || (event.getPlayer().hasPermission("critter.name." + ownerName))){
						BookMeta meta = (BookMeta) event.getPlayer().getItemInHand().getItemMeta();
						String newAniName = meta.getTitle();
						Critter_Names.put(event.getRightClicked().getUniqueId(), newAniName);

						event.getPlayer().sendMessage("This " + event.getRightClicked().getType() + " is now called " + newAniName);
						event.getPlayer().getItemInHand().setType(Material.getMaterial("BOOK_AND_QUILL"));

					}
					else {
						event.getPlayer().sendMessage(ChatColor.RED + "You don't have permission to name this " + event.getRightClicked().getType());
					}			
					return;
			}
			else { //Player right-clicked with some other item
				// From here on, clicks with any other item on an unowned animal only report that
				// nobody owns it.
				if (!(Critter_Owners.containsKey(event.getRightClicked().getUniqueId()))){ //Player right-clicked unowned animal with some other item
					event.getPlayer().sendMessage("Nobody owns this " + event.getRightClicked().getType() + AniNameTxt);
					return;
				}
				String ownerName = Critter_Owners.get(event.getRightClicked().getUniqueId()); //There IS already an owner
				// A reset removes the owner entry and metadata and lowers the previous owner's
				// counts. For a pending animal the owner is the marker, whose count keys
				// reduceCounts finds absent unless the marker was ever counted.
				if (event.getPlayer().getItemInHand().getTypeId() == Material.getMaterial(resetOwnerItem).getId()) {
					if ((event.getPlayer().hasPermission("critter.reset." + ownerName)) || (event.getPlayer().getName().equals(ownerName))) {
						Critter_Owners.remove(event.getRightClicked().getUniqueId());
						resetCritterMeta(event.getRightClicked(), "critterowner");
						event.getPlayer().sendMessage("Ownership of this " + event.getRightClicked().getType() + AniNameTxt + " has been removed " );
						reduceCounts(ownerName, aniType);	
					}
					else {
						event.getPlayer().sendMessage(ChatColor.RED + "You don't have permission to reset ownership of this " + event.getRightClicked().getType());
					}
					return;
				}
				else if (Critter_Owners.get(event.getRightClicked().getUniqueId()).equals(event.getPlayer().getName())){ //Owner right-clicked with some other item
					if (event.getPlayer().getItemInHand().getTypeId() == Material.getMaterial(changeOwnerItem).getId()){
						Critter_Owners.put(event.getRightClicked().getUniqueId(), pendingNewOwner);
						setCritterMeta(event.getRightClicked(), "critterowner", pendingNewOwner);
						reduceCounts(ownerName, aniType);											
						event.getPlayer().sendMessage("Next player to right-click this " + event.getRightClicked().getType() + " with a " + changeOwnerItem + " will gain ownership.");
					}
					else {
						event.getPlayer().sendMessage("You own this " + event.getRightClicked().getType() + AniNameTxt);
					}
					return;
				}
			
				else if (event.getPlayer().getItemInHand().getTypeId() == Material.getMaterial(changeOwnerItem).getId()){ //Non-owner right-clicked with Change Owner item
					if (Critter_Owners.get(event.getRightClicked().getUniqueId()).equals(pendingNewOwner)) { //if pending receipt of ownership is active
						increaseCounts(event.getRightClicked(), "", NewOwner, MaxAnimalsTotal, MaxAnimals, "take ownership of");
					}	
					else if (event.getPlayer().hasPermission("critter.change." + ownerName)){ //Player has permission or is admin - can issue request to change of ownership
						Critter_Owners.put(event.getRightClicked().getUniqueId(), pendingNewOwner);
						setCritterMeta(event.getRightClicked(), "critterowner", pendingNewOwner);
						reduceCounts(ownerName, aniType);											
						event.getPlayer().sendMessage("Next player to right-click this " + event.getRightClicked().getType() + " with a " + changeOwnerItem + " will gain ownership.");
					}
					else { //Player does not have permission

						event.getPlayer().sendMessage(ChatColor.RED + "You don't have permission to change ownership of this " + event.getRightClicked().getType());
					}
					return;
				} //Non owner right-clicked with Change Owner item end
				
				else { //Player right-clicked with some other item
					// The owner name equals the marker while a transfer is open.
					if (ownerName.equals(pendingNewOwner)){
						event.getPlayer().sendMessage("This " + event.getRightClicked().getType() + AniNameTxt + " is awaiting a new owner");
					}
					else {
						event.getPlayer().sendMessage("This " + event.getRightClicked().getType() + AniNameTxt + " is owned by " + ownerName);
					}
				return;
				}
			} //Else player right-clicked with some other item
		} //Public void onPlayerClick end
	} //End CritterCheck	
			
	
	/**
	 * When an owned animal dies, lowers the counts of whatever name is stored as its owner.
	 */
	public class CritterKiller implements Listener {
		//Reduce the owner's counts when an owned animal dies
		@EventHandler
		public void onKill(EntityDeathEvent ekill) {
	
			if (!(ekill.getEntity() instanceof Animals)) return; //Only treating animals that have previously had ownership
			if (!Critter_Owners.containsKey(ekill.getEntity().getUniqueId())) return;
			
			String ownerName = Critter_Owners.get(ekill.getEntity().getUniqueId());
			String aniType = ekill.getEntity().getType().toString();		
			reduceCounts(ownerName, aniType);				
		}
	}

	/**
	 * Cancels damage from players, or from their projectiles, to animals they neither own nor hold
	 * critter.kill.<owner> for. At LOWEST priority it runs first, so later listeners see its
	 * decision and may change it.
	 */
	public class CritterHitter implements Listener {
		//Block players from damaging owned animals without permission
		@EventHandler(priority = EventPriority.LOWEST)
		public void onHit(EntityDamageByEntityEvent ehit) {
			Object damagerE = ehit.getDamager();
			// damagerE is an Object, so the shooter passes on whatever its type; non-player
			// shooters then fail the Player check and return.
			if (damagerE instanceof Projectile) damagerE = ((Projectile) damagerE).getShooter(); //A player's arrow hurts as the player
			if ( !(ehit.getEntity() instanceof Animals) || !(damagerE instanceof Player)) return; //Only assess whether it's permissable for players, to kill animals
			String AniName = "";
			String AniNameTxt = "";

			if (Critter_Names.containsKey(ehit.getEntity().getUniqueId())) {			
				AniName = Critter_Names.get(ehit.getEntity().getUniqueId());
				AniNameTxt = " called " + AniName;
				setCritterMeta(ehit.getEntity(), "crittername", AniName);	
			}
			else {
				resetCritterMeta(ehit.getEntity(), "crittername");
			}
			
			// Damage to an unowned animal is not touched, apart from clearing stale owner
			// metadata.
			if (!Critter_Owners.containsKey(ehit.getEntity().getUniqueId())){
				resetCritterMeta(ehit.getEntity(), "critterowner");
				return;
			}
			
			//Working out whether there's permission to kill the animal
			String ownerName = Critter_Owners.get(ehit.getEntity().getUniqueId());
			setCritterMeta(ehit.getEntity(), "critterowner", ownerName);	
			String damager = ((Player) damagerE).getName();
			Player damagerP = ((Player) damagerE);
			// For a pending animal the owner is the marker, so the needed node becomes
			// critter.kill.PendingRClick.
			String permName = "critter.kill." + ownerName;
	
			// An owner hitting their own animal is told so, and the event is left as it is.
			if (ownerName.equals(damager)) { //Owner hit their own animal
					damagerP.sendMessage("You own this " + ehit.getEntity().getType() + AniNameTxt);
				}
				else { //Non-owner
					if (ownerName.equals(pendingNewOwner)){
						damagerP.sendMessage("This " + ehit.getEntity().getType() + AniNameTxt + " is awaiting a new owner");
					}
					else {
						damagerP.sendMessage("This " + ehit.getEntity().getType() + AniNameTxt + " is owned by " + ownerName);
					}					
					if (damagerP.hasPermission(permName)) {
						// This clears any cancellation that another LOWEST listener set before
						// this one.
						ehit.setCancelled(false);
						damagerP.sendMessage("You have permission from " + ownerName + " to kill this animal");
					}
					else {
						ehit.setCancelled(true);
						damagerP.sendMessage(ChatColor.RED + "You do not have permission to kill this animal");
					}
				
				}
			return;
		} //Public void onHit end 
	} //End CritterHitter	

	/**
	 * Handles four commands by name. Returning false makes Bukkit show the command's usage text.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label,String[] args) {
			
			String[] permTypes = {"breed", "change", "kill","name", "reset"};
			List<String> permTypesList = Arrays.asList(permTypes);
			// These arrays run in parallel: index i in aniTypes matches index i in
			// aniTypesPlurals, and both are stepped together, so they must keep the same length
			// and order with "ALL" last.
			String[] aniTypes = {"COW","CHICKEN","MOOSHROOM","OCELOT","PIG","SHEEP","WOLF","ALL"};
			String[] aniTypesPlurals = {"COWS","CHICKENS","MOOSHROOMS","OCELOTS","PIGS","SHEEP","WOLVES","ALL"};
			List<String> aniTypesList = Arrays.asList(aniTypes);
			List<String> aniTypesPluralsList = Arrays.asList(aniTypesPlurals);
			
			if(cmd.getName().equalsIgnoreCase("critterreload")) { 
				if (args.length != 0) {
					sender.sendMessage(ChatColor.RED + "Invalid parameters - enter ");
					return false;
				}
				// Rereads config.yml only; the three maps in memory are not touched.
				reloadConfig();
				sender.sendMessage("Critter parameters have been reloaded from config.yml ");				
				return true;
			}			

			if(cmd.getName().equalsIgnoreCase("crittercounts")) { 
				// Usage is /crittercounts [type] [player], so a type (e.g. "all") must come before
				// a player name. Only ops may name a player other than themselves, compared
				// case-sensitively.
				if (args.length > 2)  {
					sender.sendMessage(ChatColor.RED + "Invalid parameters - enter");
					return false;
				}
				if ((args.length > 0) && (!(aniTypesList.contains(args[0].toUpperCase())))) {
					sender.sendMessage(ChatColor.RED + "Invalid parameters - enter ");
					return false;
				}
				
				String CountName = sender.getName();
				if (args.length == 2) {
					CountName = args[1];
					if ((!(CountName.equals(sender.getName()))) && (!(sender.isOp()))) {
						sender.sendMessage(ChatColor.RED + "You don't have permission to list another player's animals");
						return false;
					}
				}						
				String CountType;
				if (args.length == 0) CountType = "ALL"; 
				else CountType = args[0].toUpperCase();

				Integer MaxAnimals;
				Integer MaxAnimalsTotal;
				MaxAnimalsTotal = getConfig().getInt (pathDfltTotal);
				Iterator<String> aniType = aniTypesList.iterator();
			    Iterator<String> aniTypePlurals = aniTypesPluralsList.iterator();

				// "ALL" itself is skipped. A single type prints one line, and "ALL" prints all
				// seven listed types. Animals of other types still count toward the total shown
				// below.
				while (aniType.hasNext()) {
			    	String aniTypeL = aniType.next();
			    	String aniTypePlL = aniTypePlurals.next();
			    	String aniTypeMsg = aniTypePlL;
			    	String pathDflt = "Default.Max." + aniTypeL;
				    MaxAnimals = getConfig().getInt(pathDflt);

			    	if (aniTypeL.equals("ALL")) continue;
			    	if (!(aniTypeL.equalsIgnoreCase(CountType))) {
				    	if (!(CountType.equals("ALL"))) continue;
			    	}	
		    		String countQ = CountName + "." + aniTypeL;
					Integer count0 = Critter_Counts.get(countQ);
					if (count0 == null) count0 = 0;
					// Uses the singular type name when the count is exactly 1, e.g. "1 (of max. 5)
					// COW".
					if (count0 == 1) aniTypeMsg = aniTypeL;
					sender.sendMessage(ChatColor.WHITE + CountName + " owns " + count0 + " (of max. " +  MaxAnimals + ") " + aniTypeMsg);
				}
				if (CountType.equals("ALL")) {					
					// The total comes from the bare-name key that increaseCounts and reduceCounts
					// maintain.
					Integer CountAll = Critter_Counts.get(CountName);
					String animalsTxt = " ANIMALS";
					if (CountAll == null) CountAll = 0;
					if (CountAll == 1) animalsTxt = " ANIMAL";
					sender.sendMessage(ChatColor.WHITE + CountName + " owns a total of " + CountAll + " (of max. " + MaxAnimalsTotal + ") " + animalsTxt);
				}
				return true;
			}
			
			// Removes every ownership entry whose owner exactly equals the given name, then sets
			// that player's total and their seven listed type counts to 0.
			if(cmd.getName().equalsIgnoreCase("critterpurge")) { 
				if (args.length != 1) {
					sender.sendMessage(ChatColor.RED + "Invalid parameters - enter ");
					return false;
				}
				String purgePlayer = args[0];
				Integer remcount = 0;
			    // Entries are removed through the iterator, because removing them from the map
			    // while looping over it would throw ConcurrentModificationException.
			    Iterator<Map.Entry<UUID, String>> it1 = Critter_Owners.entrySet().iterator();
			    while (it1.hasNext()) {
			        Map.Entry<UUID, String> pairs = it1.next();
			        if( pairs.getValue().equals(purgePlayer) )
			        {
			            it1.remove();
			        }
			    }
				// The total is set to 0, not removed. increaseCounts then finds the key and
				// compares 1 against the limit, instead of refusing only when the limit is 0.
				Critter_Counts.put(purgePlayer,0);

				Iterator<String> aniType = aniTypesList.iterator();
				while (aniType.hasNext()) {
			    	String aniTypeP = aniType.next();
			    	// "ALL" is last in the list, so the break stops after the seven real types.
			    	if (aniTypeP.equals("ALL")) break;	
			    	String countQ = purgePlayer + "." + aniTypeP;
					Integer count0 = Critter_Counts.get(countQ);					
					if (count0 == null) count0 = 0;
					String purgeTxt = " ownerships ";
					if (count0 == 1) purgeTxt = " ownership ";
					sender.sendMessage(count0 + " " + aniTypeP + purgeTxt + "purged for player " + purgePlayer);
					// The reported total is the sum of the stored per-type counts, not the number
					// of entries removed above.
					remcount = remcount + count0;
			    	Critter_Counts.put(countQ, 0);
			    }
				String remcountTxt = " ownerships ";
				if (remcount == 1) remcountTxt = " ownership ";
				sender.sendMessage("A total of " + remcount + remcountTxt + "purged for player " + purgePlayer);
				return true;
			}

			// Usage is /critterperm <player> <type> [true|false]. The node critter.<type>.<sender>
			// lets the named player act on the sender's animals. The node and player are put into
			// the configured console commands. For example, sender p1 running "/critterperm p2
			// kill" with template "x %player %node" runs "x p2 critter.kill.p1".
			if(cmd.getName().equalsIgnoreCase("critterperm")) {
				if ((args.length < 2) || (args.length > 3))  {
					sender.sendMessage(ChatColor.RED + "Invalid parameters - enter ");
					return false;
				}
				// The permission type must exactly match one of the lowercase entries.
				if (!(permTypesList.contains(args[1]))) {
					sender.sendMessage(ChatColor.RED + "Invalid parameters - enter ");
					return false;
				}
				// The third argument must be exactly "true" or "false"; any other case or spelling
				// is rejected.
				if ((args.length == 3) && !((args[2].equals("true")) || args[2].equals("false"))) {
					sender.sendMessage(ChatColor.RED + "Invalid parameters - enter " + args[0] + args[1] + args[2]);
					return false;
				}
				String permName = "critter." + args[1] + "." + sender.getName();
				String commandTxt1 = "";
				String commandTxt2 = "";
				// Leaving out the third argument grants the permission, the same as "true".
				if ((args.length == 2) || (args[2].equals("true"))) {
					if (!(getConfig().getString(pathAllowCmd1).equals(""))) {
						commandTxt1 = getConfig().getString(pathAllowCmd1).replace("%node", permName); 
						commandTxt1 = commandTxt1.replace("%player", args[0]);
						// The command runs as the console, and whether dispatch reported success
						// is echoed to the sender.
						if(Bukkit.dispatchCommand(Bukkit.getConsoleSender(), commandTxt1)) {
							sender.sendMessage(ChatColor.WHITE + commandTxt1 + ChatColor.ITALIC + " executed successfully");
						}
						else {
							sender.sendMessage(ChatColor.YELLOW + commandTxt1 + ChatColor.ITALIC + " failed");
						}	
					}
					else {
						sender.sendMessage(ChatColor.YELLOW + "Critter permissions have not been configured - please contact your adminstrator.");	
					}
					// The second command is optional and is skipped silently when its config value
					// is empty; only an empty first command produces the warning.
					if (!(getConfig().getString(pathAllowCmd2).equals(""))) {
						commandTxt2 = getConfig().getString(pathAllowCmd2).replace("%node", permName);
						commandTxt2 = commandTxt2.replace("%player", args[0]);
						if(Bukkit.dispatchCommand(Bukkit.getConsoleSender(), commandTxt2)) {
							sender.sendMessage(ChatColor.WHITE + commandTxt2 + ChatColor.ITALIC + " executed successfully");
						}
						else {						
							sender.sendMessage(ChatColor.YELLOW + commandTxt2 + ChatColor.ITALIC + " failed");
						}	
					}
				}
				else {
					if (!(getConfig().getString(pathDenyCmd1).equals(""))) {
						commandTxt1 = getConfig().getString(pathDenyCmd1).replace("%node", permName);
						commandTxt1 = commandTxt1.replace("%player", args[0]);
						if(Bukkit.dispatchCommand(Bukkit.getConsoleSender(), commandTxt1)) {
							sender.sendMessage(ChatColor.WHITE + commandTxt1 + ChatColor.ITALIC + " executed successfully");
						}
						else {
							sender.sendMessage(ChatColor.YELLOW + commandTxt1 + ChatColor.ITALIC + " failed");
						}	
					}
					else {
						sender.sendMessage(ChatColor.YELLOW + "Critter permissions have not been configured - please contact your adminstrator.");	
					}
					if (!(getConfig().getString(pathDenyCmd2).equals(""))) {
						commandTxt2 = getConfig().getString(pathDenyCmd2).replace("%node", permName);
						commandTxt2 = commandTxt2.replace("%player", args[0]);
						if(Bukkit.dispatchCommand(Bukkit.getConsoleSender(), commandTxt2)){
							sender.sendMessage(ChatColor.WHITE + commandTxt2 + ChatColor.ITALIC + " executed successfully");
						}
						else {						
							sender.sendMessage(ChatColor.YELLOW + commandTxt2 + ChatColor.ITALIC + " failed");
						}	
					}
				}
				return true;
			}


			// Any other command name sent to this plugin gives false.
			return false;
		} //onCommand end

	/**
	 * Lowers the owner's total and per-type count by one each, and only for keys that already
	 * exist. For example, "p1"=3 and "p1.PIG"=1 become 2 and 0.
	 */
	public void reduceCounts(String currentOwner, String animalType) {
		
		String Key1 = currentOwner + "." + animalType;
		if (Critter_Counts.containsKey(currentOwner)){ //Player listed as owner of others which should be reduced by 1
			Integer CountNTotal = Critter_Counts.get(currentOwner) - 1;
			Critter_Counts.put(currentOwner, CountNTotal);
		}
		if (Critter_Counts.containsKey(Key1)){ //Player listed as owner of others which should be reduced by 1
			Integer CountN = Critter_Counts.get(Key1) - 1;
			Critter_Counts.put(Key1, CountN);
		}
	}
		
	/**
	 * Checks both limits, then records ownership. When a key is missing, the new count is 1,
	 * blocked only when the limit is 0; otherwise stored+1 must not exceed the limit. The total
	 * limit is checked first. Messages go to the online player with this name; all shown callers
	 * pass the name of an event's player.
	 */
	public Boolean increaseCounts(Entity Animal, String animalDesc, String currentOwner, Integer maxAnimalsTotal, Integer maxAnimals, String maxAnimalsMsg) {
		Player p = Bukkit.getPlayer(currentOwner);
		String animalType = Animal.getType().toString();
		
		Boolean maxAnimalsHit = false;
		Boolean maxAnimalsTotalHit = false;
		Integer countAnimalsTotal = 1;
		Integer CountN = 1;
		String Key1 = currentOwner + "." + animalType;
		if (Critter_Counts.containsKey(currentOwner)){
			countAnimalsTotal = Critter_Counts.get(currentOwner) + 1;
			if (countAnimalsTotal > maxAnimalsTotal) maxAnimalsTotalHit = true;			
		}
		else if (maxAnimalsTotal == 0) maxAnimalsTotalHit = true;
		
		if (Critter_Counts.containsKey(Key1)) {
			CountN = Critter_Counts.get(Key1) + 1;
			// With a COW limit of 3 and "p1.COW"=2, CountN is 3, which is not above 3, so the
			// claim succeeds.
			if (CountN > maxAnimals) maxAnimalsHit = true;
		}
		else if (maxAnimals == 0) maxAnimalsHit = true;

			
		if (maxAnimalsTotalHit) {
			p.sendMessage(ChatColor.RED + "You have already reached your maximum total animals (" + maxAnimalsTotal + ") and cannot " + maxAnimalsMsg + " this " + animalDesc + " " + animalType);
			return false;
		}
		if (maxAnimalsHit) {
			p.sendMessage(ChatColor.RED + "You have already reached your maximum (" + maxAnimals + ") and cannot " + maxAnimalsMsg + " this " + animalDesc + " " + animalType);
			return false;
		}
		
		// Counts are written only after both checks pass, so a refused claim changes nothing.
		Critter_Counts.put(Key1,CountN);	
		Critter_Counts.put(currentOwner, countAnimalsTotal);
		
		Critter_Owners.put(Animal.getUniqueId(), currentOwner);
		setCritterMeta(Animal, "critterowner", currentOwner);
		
		String msgColour = "WHITE";
		// intValue is needed because == on two Integer objects compares references, which fails
		// for values outside the small cached range.
		if (CountN.intValue() == maxAnimals.intValue()) msgColour = "YELLOW";

		// The message turns yellow when this claim brings the type count exactly to its limit.
		p.sendMessage(ChatColor.valueOf(msgColour) + "You now own this " + animalDesc + " " + animalType + " (" + CountN + " of max. " + maxAnimals + ")");
		return true;
		}	

		/**
		 * Serializes the whole map, replacing the file's contents. Any exception is printed and
		 * swallowed, so callers never learn that a save failed.
		 */
		public void saveN(Map<UUID, String> map, String path) {
		    try {
		        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(path));
		        oos.writeObject(map);
		        oos.flush();
		        oos.close();
		    } catch (Exception e) { e.printStackTrace(); }
		}

		public void saveO(Map<UUID, String> map, String path) {
		    try {
		        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(path));
		        oos.writeObject(map);
		        oos.flush();
		        oos.close();
		    } catch (Exception e) { e.printStackTrace(); }
		}
		
		public void saveC(Map<String, Integer> map, String path) {
		    try {
		        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(path));
		        oos.writeObject(map);
		        oos.flush();
		        oos.close();
		    } catch (Exception e) { e.printStackTrace(); }
		}	
			
				/**
				 * Metadata is kept in memory only, under this plugin; the maps remain the stored
				 * record, and handlers copy them back onto entities.
				 */
				public void setCritterMeta(Entity animal, String key, Object value) {
				    animal.setMetadata(key, new FixedMetadataValue(this, value));
				}
				
				/**
				 * Removes only the value this plugin set under the key.
				 */
				public void resetCritterMeta(Entity animal, String key) {
				    animal.removeMetadata(key, this);
				}	

		/**
		 * Reads one serialized object and casts it. A missing, corrupt or wrong-type file prints
		 * the error and yields a new empty map.
		 */
		@SuppressWarnings("unchecked")
		public HashMap<UUID, String> loadN(String path) {
		    try (FileInputStream fis = new FileInputStream(path); ObjectInputStream ois = new ObjectInputStream(fis)) {
		        Object result = ois.readObject();
		        return (HashMap<UUID, String>) result;
		    } catch (Exception e) { e.printStackTrace(); }
		    return new HashMap<UUID, String>();
		}
			
		@SuppressWarnings("unchecked")
		public HashMap<UUID, String> loadO(String path) {
		    try (FileInputStream fis = new FileInputStream(path); ObjectInputStream ois = new ObjectInputStream(fis)) {
		        Object result = ois.readObject();
		        return (HashMap<UUID, String>) result;
		    } catch (Exception e) { e.printStackTrace(); }
		    return new HashMap<UUID, String>();
		}
		
		@SuppressWarnings("unchecked")
		public HashMap<String, Integer> loadC(String path) {
		    try (FileInputStream fis = new FileInputStream(path); ObjectInputStream ois = new ObjectInputStream(fis)) {
		        Object result = ois.readObject();
		        return (HashMap<String, Integer>) result;
		    } catch (Exception e) { e.printStackTrace(); }
		    return new HashMap<String, Integer>();
		}
		
			/**
			 * Runs once at enable and walks every entity loaded in every world, printing a log
			 * line for each. Entities loaded later get their metadata when a player clicks or hits
			 * them.
			 */
			public void loadMetadata()
			{
				Integer entCount = 0;
				for(World world : Bukkit.getServer().getWorlds())
				{
				//this goes through every entity on the server and is cpu intensive
					for(Entity ent : world.getEntities()){
					entCount += 1;
					System.out.print(entCount + "Entity " + ent.getType() + "UUID: " + ent.getUniqueId());
						if (Critter_Owners.containsKey(ent.getUniqueId())) {
							String metaOwner = Critter_Owners.get(ent.getUniqueId());
							setCritterMeta(ent, "critterowner", metaOwner);
							System.out.print("UUID: " + ent.getUniqueId() + "Owner: " + metaOwner + "loaded" );
						}
						if (Critter_Names.containsKey(ent.getUniqueId())) {
							String metaName = Critter_Names.get(ent.getUniqueId());
							setCritterMeta(ent, "crittername", metaName);
							System.out.print("UUID: " + ent.getUniqueId() + "Name: " + metaName + "loaded" );
						}    
					}
				}
			}

			/**
			 * Copies the default values from the config.yml bundled in the plugin into the live
			 * config, and writes the result to the data folder.
			 */
			public void loadConfiguration() {
				getConfig().options().copyDefaults(true);
				saveConfig();
			}
			
}
