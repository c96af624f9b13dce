/*
 * Runs the critter plug-in end to end. A test may write config.yml into a temporary server folder,
 * then feeds a script to a new Server through run and checks the printed text. Both run helpers
 * end in one path, which locates the compiled plug-in and captures every player, console and
 * server line as UTF-8. Files under plugins/critter persist between runs of one test, so a later
 * run sees what an earlier one saved. config must therefore come before the run it should affect.
 */
package com.github.DalvaBex.critter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test starts the stand-in server of stubs/ on the plug-in built here, found through its plugin.yml, with typed lines.
public class CritterTest {
	/**
	 * A fresh root per test keeps saved ownerships and config from leaking between tests, while
	 * runs within one test share it.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * alice stands at the origin, bob 20 blocks off on x, and cow1 one block from alice (handles
	 * count per type from 1 in each run). alice brands cow1 and keeps holding the tag, so under
	 * the default limits later lines start with alice owning 1 of 5 COWs.
	 */
	private static final String PLAYERS = "join alice 0 64 0\njoin bob 20 64 0\nspawn COW 1 64 0\nhold alice NAME_TAG\nclick alice cow1\n";

	private String run(String lines) throws Exception {
		return run(new BufferedReader(new StringReader(lines)));
	}

	private String run(BufferedReader lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// new File(URI) needs a file: URI, so this works only while plugin.yml sits in a classes
		// folder, not inside a jar.
		File plugin = new File(CritterTest.class.getResource("/plugin.yml").toURI()).getParentFile();
		// A new Server per call means a full enable and disable around the script, so a second run
		// in one test acts like a server restart.
		new Server(dir.getRoot(), plugin, new PrintStream(out, true, "UTF-8")).run(lines);
		return out.toString("UTF-8");
	}

	private void config(String yaml) throws IOException {
		// The folder must match the name in plugin.yml, since the server puts the data folder at
		// plugins/<name>. Writing here replaces any config a previous run saved.
		File file = new File(dir.getRoot(), "plugins/critter/config.yml");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), yaml.getBytes("UTF-8"));
	}

	@Test
	public void enableWritesEveryDefaultAndKeepsTheAdminsSettings() throws Exception {
		// Only COW is set, to 7, so the saved file must keep that value and gain the other
		// defaults such as TOTAL: 20.
		config("Default:\n  Max:\n    COW: 7\n");
		run("");
		String yaml = new String(Files.readAllBytes(dir.getRoot().toPath().resolve("plugins/critter/config.yml")), "UTF-8");
		assertTrue(yaml, yaml.contains("COW: 7") && yaml.contains("TOTAL: 20") && yaml.contains("Owner: GOLD_NUGGET") && yaml.contains("Cmd2: ''"));
		assertTrue(new File(dir.getRoot(), "plugins/critter/Critter_Owners.bin").exists());
	}

	@Test
	public void joiningPlayerIsToldHowOwnershipWorks() throws Exception {
		assertTrue(run("join alice 0 64 0").contains("[alice] This server runs the critter plugin so you can own animals by breeding them or branding with a NAME_TAG"));
	}

	@Test
	public void bredAnimalsAndTheirParentsBelongToTheNearestPlayer() throws Exception {
		// alice, the only player, stands beside cow1 and cow2. The bred cow3 is reported as her
		// first COW, yet the count afterwards is 3: the newborn plus both parents.
		String out = run("join alice 0 64 0\nspawn COW 1 64 0\nspawn COW 1 64 1\nbreed COW 1 64 0\n/crittercounts cow alice");
		assertTrue(out, out.contains("[alice] \u00a7fYou now own this newborn COW (1 of max. 5)"));
		assertTrue(out, out.contains("[CONSOLE] \u00a7falice owns 3 (of max. 5) COWS"));
	}

	@Test
	public void breedingRules() throws Exception {
		// carol stands on the breeding spot beside alice's cow1, so her first breed is refused
		// until she holds critter.breed.alice. The pig is bred far from every player and stays
		// unowned.
		String out = run(PLAYERS + "join carol 1 64 1\nbreed COW 1 64 1\n/perm carol critter.breed.alice true\nbreed COW 1 64 1\n"
				+ "spawn PIG 90 64 90\nbreed PIG 90 64 90\nhold bob AIR\nclick bob pig2");
		// The refused newborn cow2 is removed at once, but the per-type handle counter is not
		// rolled back, so the next newborn is cow3.
		assertTrue(out, out.contains("[carol] \u00a7cYou don't have permission to breed from this COW\ncow2 is gone"));
		assertTrue(out, out.contains("[carol] \u00a7fYou now own this newborn COW (1 of max. 5)"));
		assertTrue(out, out.contains("[bob] Nobody owns this PIG"));
	}

	@Test
	public void brandingAnOwnedAnimalSaysByWhom() throws Exception {
		String out = run(PLAYERS + "hold bob NAME_TAG\nclick bob cow1\nclick alice cow1");
		assertTrue(out, out.contains("[alice] \u00a7fYou now own this  COW (1 of max. 5)"));
		assertTrue(out, out.contains("[bob] This COW is already owned by alice"));
		assertTrue(out, out.contains("[alice] You already own this COW"));
	}

	@Test
	public void perTypeAndTotalMaxima() throws Exception {
		// After cow1 and pig1, alice holds 2 animals, which is the TOTAL limit, so pig2 is refused
		// even though the PIG limit of 3 would allow it. The COW message is yellow (§e) because it
		// reaches its limit of 1, while the PIG one is white.
		config("Default:\n  Max:\n    COW: 1\n    PIG: 3\n    TOTAL: 2\n");
		String out = run(PLAYERS + "spawn COW 2 64 0\nclick alice cow2\nspawn PIG 2 64 0\nclick alice pig1\nspawn PIG 2 64 0\nclick alice pig2");
		assertTrue(out, out.contains("[alice] \u00a7eYou now own this  COW (1 of max. 1)"));
		assertTrue(out, out.contains("[alice] \u00a7cYou have already reached your maximum (1) and cannot own this  COW"));
		assertTrue(out, out.contains("[alice] \u00a7fYou now own this  PIG (1 of max. 3)"));
		assertTrue(out, out.contains("[alice] \u00a7cYou have already reached your maximum total animals (2) and cannot own this  PIG"));
	}

	@Test
	public void maximumOfZeroRefusesTheFirstAnimalOfThatType() throws Exception {
		config("Default:\n  Max:\n    WOLF: 0\n");
		String out = run("join alice 0 64 0\nspawn WOLF 1 64 0\nhold alice NAME_TAG\nclick alice wolf1\nhold alice AIR\nclick alice wolf1");
		assertTrue(out, out.contains("[alice] \u00a7cYou have already reached your maximum (0) and cannot own this  WOLF"));
		assertTrue(out, out.contains("[alice] Nobody owns this WOLF"));
	}

	@Test
	public void ownerNamesAnAnimalWithAWrittenBook() throws Exception {
		// hold keeps the rest of the line as the book's text, spaces included.
		String out = run(PLAYERS + "hold alice WRITTEN_BOOK Bessie the Brave\nclick alice cow1\nhold bob AIR\nclick bob cow1");
		assertTrue(out, out.contains("[alice] This COW is now called Bessie the Brave"));
		assertTrue(out, out.contains("[bob] This COW called Bessie the Brave is owned by alice"));
	}

	@Test
	public void namingRules() throws Exception {
		// Naming needs an owner, and a non-owner also needs critter.name.<owner>; bob takes a
		// fresh book before retrying.
		String out = run(PLAYERS + "spawn PIG 2 64 0\nhold alice WRITTEN_BOOK Babe\nclick alice pig1\nhold bob WRITTEN_BOOK Rex\nclick bob cow1\n"
				+ "/perm bob critter.name.alice true\nhold bob WRITTEN_BOOK Rex\nclick bob cow1");
		assertTrue(out, out.contains("[alice] You can't name an unowned animal"));
		assertTrue(out, out.contains("[bob] \u00a7cYou don't have permission to name this COW"));
		assertTrue(out, out.contains("[bob] This COW is now called Rex"));
	}

	@Test
	public void resetItemRemovesOwnership() throws Exception {
		String out = run(PLAYERS + "hold bob STICK\nclick bob cow1\nhold alice STICK\nclick alice cow1\nas alice /crittercounts cow");
		assertTrue(out, out.contains("[bob] \u00a7cYou don't have permission to reset ownership of this COW"));
		assertTrue(out, out.contains("[alice] Ownership of this COW has been removed"));
		assertTrue(out, out.contains("[alice] \u00a7falice owns 0 (of max. 5) COWS"));
	}

	@Test
	public void changeItemHandsAnAnimalOn() throws Exception {
		String out = run(PLAYERS + "hold alice GOLD_NUGGET\nclick alice cow1\nhold bob GOLD_NUGGET\nclick bob cow1\nhold alice AIR\nclick alice cow1");
		assertTrue(out, out.contains("[alice] Next player to right-click this COW with a GOLD_NUGGET will gain ownership."));
		assertTrue(out, out.contains("[bob] \u00a7fYou now own this  COW (1 of max. 5)"));
		assertTrue(out, out.contains("[alice] This COW is owned by bob"));
	}

	@Test
	public void pendingChangeOfOwnerRules() throws Exception {
		// bob needs critter.change.alice to open a change. While the cow waits, carol still cannot
		// kill it, but she takes it with her own nugget.
		String out = run(PLAYERS + "join carol 30 64 0\nhold bob GOLD_NUGGET\nclick bob cow1\n/perm bob critter.change.alice true\nclick bob cow1\n"
				+ "hold carol AIR\nclick carol cow1\nhit carol cow1\nhold carol GOLD_NUGGET\nclick carol cow1");
		assertTrue(out, out.contains("[bob] \u00a7cYou don't have permission to change ownership of this COW"));
		assertTrue(out, out.contains("[bob] Next player to right-click this COW with a GOLD_NUGGET will gain ownership."));
		assertTrue(out, out.contains("[carol] This COW is awaiting a new owner"));
		assertTrue(out, out.contains("[carol] \u00a7cYou do not have permission to kill this animal"));
		assertTrue(out, out.contains("[carol] \u00a7fYou now own this  COW (1 of max. 5)"));
	}

	@Test
	public void opWithGhastTearGivesTheAnimalToTheTestOwner() throws Exception {
		// The op's GHAST_TEAR click moves cow1 to the TestOwnerName owner and off alice's count.
		String out = run(PLAYERS + "join admin 5 64 5 op\nhold admin GHAST_TEAR\nclick admin cow1\nclick bob cow1\n/crittercounts cow alice");
		assertTrue(out, out.contains("[bob] This COW is owned by TestOwnerName"));
		assertTrue(out, out.contains("[CONSOLE] \u00a7falice owns 0 (of max. 5) COWS"));
	}

	@Test
	public void otherItemTellsWhoOwnsTheAnimal() throws Exception {
		String out = run(PLAYERS + "spawn SHEEP 3 64 0\nhold bob TNT\nclick bob sheep1\nclick bob cow1\nhold alice TNT\nclick alice cow1");
		assertTrue(out, out.contains("[bob] Nobody owns this SHEEP"));
		assertTrue(out, out.contains("[bob] This COW is owned by alice"));
		assertTrue(out, out.contains("[alice] You own this COW"));
	}

	@Test
	public void onlyTheOwnerOrAPermittedPlayerHurtsAnOwnedAnimal() throws Exception {
		// An arrow is blamed on its shooter and first adds an owner notice. The hit only goes
		// through once bob holds critter.kill.alice.
		String out = run(PLAYERS + "hit bob cow1\nshoot bob cow1\n/perm bob critter.kill.alice true\nhit bob cow1");
		assertTrue(out, out.contains("[bob] \u00a7cYou do not have permission to kill this animal\ncow1 is not hurt\n[bob] This COW is owned by alice\n[bob] \u00a7cYou do not have permission to kill this animal\ncow1 is not hurt"));
		assertTrue(out, out.contains("[bob] You have permission from alice to kill this animal\ndies: cow1"));
	}

	@Test
	public void deadAnimalLowersItsOwnersCounts() throws Exception {
		String out = run(PLAYERS + "hit alice cow1\n/crittercounts all alice");
		assertTrue(out, out.contains("[alice] You own this COW\ndies: cow1"));
		assertTrue(out, out.contains("[CONSOLE] \u00a7falice owns a total of 0 (of max. 20)  ANIMALS"));
	}

	@Test
	public void placingTntWarnsWhenProtectionIsOn() throws Exception {
		// The first run warns under the defaults. The second run's config.yml, written over the
		// one the first run saved, turns the near-animal cancel off.
		assertTrue(run("join alice 0 64 0\nplace alice TNT").contains("[alice] \u00a7eWarning: TNT will be blocked from killing animals owned by players."));
		config("TNT:\n  Cancel:\n    Nearanimals: false\n");
		assertFalse(run("join alice 0 64 0\nplace alice TNT").contains("Warning"));
	}

	@Test
	public void primedTntNearAnOwnedAnimalDoesNotExplode() throws Exception {
		// Primed TNT reaches animals within 4 blocks on each axis. At 3,64,0 it is 2 blocks from
		// alice's cow1 and does not explode; at 52,64,50 it finds only the unowned pig1, which
		// dies.
		String out = run(PLAYERS + "prime 3 64 0\nspawn PIG 50 64 50\nprime 52 64 50");
		assertTrue(out, out.contains("the TNT does not explode"));
		assertTrue(out, out.contains("dies: pig1"));
	}

	@Test
	public void counts() throws Exception {
		String out = run(PLAYERS + "as alice /crittercounts cow\nas bob /crittercounts cow alice\nas alice /crittercounts horse");
		assertTrue(out, out.contains("[alice] \u00a7falice owns 1 (of max. 5) COW"));
		assertTrue(out, out.contains("[bob] \u00a7cYou don't have permission to list another player's animals"));
		assertTrue(out, out.contains("[alice] /crittercounts [all|cow|chicken|mooshroom|ocelot|pig|sheep|wolf] [player]"));
	}

	@Test
	public void purgeDropsAPlayersOwnershipsAndCounts() throws Exception {
		String out = run(PLAYERS + "/critterpurge alice\nclick bob cow1\n/crittercounts all alice");
		assertTrue(out, out.contains("[CONSOLE] 1 COW ownership purged for player alice"));
		assertTrue(out, out.contains("[bob] Nobody owns this COW"));
		assertTrue(out, out.contains("[CONSOLE] \u00a7falice owns a total of 0 (of max. 20)  ANIMALS"));
	}

	@Test
	public void permRunsTheConfiguredSecurityCommands() throws Exception {
		assertTrue(run("join alice 0 64 0\nas alice /critterperm bob kill true").contains("[alice] \u00a7eCritter permissions have not been configured"));
		// %node becomes critter.kill.alice for alice's grant to bob. The perm command obeys only
		// ops and the console, and alice is no op, so the grant taking effect shows the plug-in
		// sends the command with such a sender.
		config("Security:\n  Allow:\n    Cmd1: perm %player %node true\n  Deny:\n    Cmd1: perm %player %node false\n");
		// alice brands cow2 with the tag she still holds, then revokes through the Deny command,
		// so bob's hit on cow2 fails.
		String out = run(PLAYERS + "as alice /critterperm bob kill true\nhit bob cow1\nspawn COW 1 64 0\nclick alice cow2\nas alice /critterperm bob kill false\nhit bob cow2");
		assertTrue(out, out.contains("[alice] \u00a7fperm bob critter.kill.alice true\u00a7o executed successfully"));
		assertTrue(out, out.contains("dies: cow1"));
		assertTrue(out, out.contains("cow2 is not hurt"));
	}

	@Test
	public void permWithoutTrueOrFalseGrants() throws Exception {
		config("Security:\n  Allow:\n    Cmd1: perm %player %node true\n");
		String out = run(PLAYERS + "as alice /critterperm bob kill\nhit bob cow1");
		assertTrue(out, out.contains("[alice] \u00a7fperm bob critter.kill.alice true\u00a7o executed successfully"));
		assertTrue(out, out.contains("dies: cow1"));
	}

	@Test
	public void reloadReadsConfigAgain() throws Exception {
		// Server.run reads a line before acting on it, so the config changes after bob's join is
		// handled and before the reload runs.
		String out = run(new BufferedReader(new StringReader("join bob 0 64 0\n/critterreload\njoin alice 0 64 0")) {
			@Override
			public String readLine() throws IOException {
				String line = super.readLine();
				if ("/critterreload".equals(line)) config("Item:\n  Brand:\n    Animal: STICK\n"); // the admin edits config.yml while the server runs
				return line;
			}
		});
		assertTrue(out, out.contains("[bob] This server runs the critter plugin so you can own animals by breeding them or branding with a NAME_TAG"));
		assertTrue(out, out.contains("[alice] This server runs the critter plugin so you can own animals by breeding them or branding with a STICK"));
	}

	@Test
	public void ownershipsNamesAndCountsSurviveARestart() throws Exception {
		String out = run(PLAYERS + "hold alice WRITTEN_BOOK Bessie\nclick alice cow1\nreload\nhold bob AIR\nclick bob cow1");
		assertTrue(out, out.contains("[bob] This COW called Bessie is owned by alice"));
		// A new server on the same folder restores alice's count of 1 from the saved data, even
		// though cow1 itself is gone.
		assertTrue(run("/crittercounts cow alice").contains("[CONSOLE] \u00a7falice owns 1 (of max. 5) COW"));
		// An owners file that is not a saved map must not stop the next run from enabling and
		// branding.
		Files.write(dir.getRoot().toPath().resolve("plugins/critter/Critter_Owners.bin"), "not a map".getBytes("UTF-8"));
		assertTrue(run(PLAYERS).contains("[alice] \u00a7fYou now own this  COW"));
	}

	@Test
	public void reloadPutsOwnerAndNameMetadataBack() throws Exception {
		// Server.disable strips the plug-in's metadata from every entity, so these keys were set
		// again on enable; list prints them sorted by key.
		String out = run(PLAYERS + "hold alice WRITTEN_BOOK Bessie\nclick alice cow1\nreload\nlist");
		assertTrue(out, out.contains("cow1 COW 1.0 64.0 0.0 crittername=[Bessie] critterowner=[alice]"));
	}
}
