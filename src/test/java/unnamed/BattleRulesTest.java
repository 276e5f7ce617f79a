/*
 * Builds the game's binary records in memory, hands them to the game's own readers and checks the
 * state and rules that follow. The helper w appends typed values to one shared buffer, and take
 * turns everything written so far into a new stream and clears the buffer, so each record must be
 * closed with take before the next one starts. arena, turn, strike, join, playerState and quest
 * all follow that pattern. The static catalog set up first feeds the player block's skill values.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/** Battle turns on the arena's units, quest requirements and the player-state block, read from their streams. */
public class BattleRulesTest {

    /**
     * Bytes collect here across calls to w until take copies and clears them; JUnit makes a fresh
     * instance for each test, so nothing carries over between tests.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /** GameClient (reached via state syncs) needs a device; the player's skills index the start-up catalog. */
    @BeforeClass
    public static void setUp() {
        DeviceFactory.setDevice(new J2SEDevice());
        Catalog.count = 2;
        Catalog.entries = new Catalog[] {new Catalog(), new Catalog()};
        // The shares of 40 and 2 checked in the player-state test come from these value arrays.
        Catalog.entries[0].values = new int[] {0, 5, 10, 20, 40, 80};
        Catalog.entries[1].slotIndex = 1;
        Catalog.entries[1].values = new int[] {0, 1, 2};
    }

    /** MicroEmulator's headless host (StandInSessionTest) sets up its own device only where none is set. */
    @AfterClass
    public static void tearDown() throws Exception {
        // The field is not public, hence getDeclaredField and setAccessible; null lets the next
        // test class install its own device.
        Field device = DeviceFactory.class.getDeclaredField("device");
        device.setAccessible(true);
        device.set(null, null);
    }

    @Test
    public void strikesChangeEnergyWithinTheGaugeAndKillAtZero() throws Exception {
        Area area = arena();
        // Unit 2 goes from 50 to 20 on a 30 hit, the miss leaves unit 1 at 4, and a damage of -500
        // raises unit 3 from 99 only to the cap of 100.
        area.applyTurns(new Turn[] {strike(2, true, 30), strike(1, false, 30), strike(3, true, -500)});
        assertEquals(20L, area.getUnit(2).energy);
        assertEquals(4L, area.getUnit(1).energy);
        assertEquals(100L, area.getUnit(3).energy);
        assertFalse(area.getUnit(2).dead);
        assertFalse(area.isWaitingForServer());
        // A 90 hit on 20 energy stops at 0 instead of going negative, and reaching 0 marks the
        // unit dead.
        area.applyTurns(new Turn[] {strike(2, true, 90)});
        assertEquals(0L, area.getUnit(2).energy);
        assertTrue(area.getUnit(2).dead);
    }

    @Test
    public void turnsMoveRemoveReplaceAddAndKillUnitsAndUseItems() throws Exception {
        Area area = arena();
        // The first batch moves unit 1 to (2, 1), removes unit 3, replaces unit 2 with a 77-energy
        // record, adds unit 4 and uses one of the two potions in slot 3.
        area.applyTurns(new Turn[] {turn("biii", 8, 1, 2, 1), turn("biiii", 5, 0, 0, 1, 3), join(2, 9, 77), join(4, 7, 60),
                turn("bii", 4, 1, 3)});
        assertEquals(2, area.getUnit(1).X);
        assertTrue(area.getUnit(1).moving);
        assertEquals(null, area.getUnit(3));
        assertEquals(77L, area.getUnit(2).energy);
        assertEquals(3, Area.getUnits().length);
        assertEquals(1, ((ItemData) area.level.lookup.get(new Byte((byte) 3))).count);
        // The second batch kills unit 4, stops unit 1 and leaves slot 3 at 0 potions.
        area.applyTurns(new Turn[] {turn("bii", 6, 4, 0), turn("bii", 4, 1, 3), turn("bii", 4, 1, 3)});
        assertFalse(area.getUnit(1).moving);
        assertTrue(area.getUnit(4).dead);
        assertEquals(1, Area.getActiveUnits().length);
        assertEquals(0, ((ItemData) area.level.lookup.get(new Byte((byte) 3))).count);
    }

    @Test
    public void poisonDrainsToDeathAndRegenerationStopsAtTheGaugeWhileTheBattleRuns() throws Exception {
        Area area = arena();
        // deltaTime is static, so every tick below uses 1500.
        GameUtil.deltaTime = 1500L;
        // Before init, the tick leaves unit 1 at its 4 energy.
        area.tick();
        assertEquals(4L, area.getUnit(1).energy);
        area.init();
        // After init, two ticks take unit 1 from 4 to 1 and a third to 0, which marks it dead;
        // unit 3 regenerates from 99 but holds at the cap of 100.
        area.tick();
        area.tick();
        assertEquals(1L, area.getUnit(1).energy);
        area.tick();
        assertEquals(0L, area.getUnit(1).energy);
        assertTrue(area.getUnit(1).dead);
        assertEquals(100L, area.getUnit(3).energy);
    }

    @Test
    public void playerStateIsReadWholeThenChangedByEventBatchesInVersionOrder() throws Exception {
        Strategy p = Strategy.instance;
        Strategy.clearPending();
        p.loadStrategy(playerState(5));
        assertArrayEquals(new int[] {3, 4}, p.unitCounts);
        assertEquals("Knight", p.title);
        assertArrayEquals(new String[] {"Wins", "5", "2"}, p.records[0]);
        assertEquals(60, p.expNeeded);
        assertEquals(40, p.shares[0]);
        assertEquals(2, p.shares[1]);
        // This batch, version 7, comes ahead of 6, so it is held and gold stays at the block's
        // 120.
        w("izsbi", 7, false, 1, -117, 500);
        p.loadStrategyWith(take(), true, false);
        assertEquals(120, p.gold);
        // Version 6 follows the loaded 5 and applies at once.
        w("izsbs", 6, false, 1, -118, 9);
        p.loadStrategyWith(take(), true, false);
        assertEquals(9, p.income);
        assertEquals(120, p.gold);
        // With 6 applied, the held batch 7 now applies.
        Strategy.processPending();
        assertEquals(500, p.gold);
        // A later full block read this way leaves gold at 500, though it carries 120.
        p.loadStrategyWith(playerState(9), true, false);
        assertEquals(500, p.gold);
    }

    @Test
    public void questRewardNeedsTheLastKillThereTheGoldAndRoomInTheBackpack() throws Exception {
        // Progress so far: 1 wolf, 1 herb, 2 gate visits; one more forest kill meets the wolf goal
        // of 2.
        RuleSet quest = quest(1, 1, 2);
        Strategy p = Strategy.instance;
        p.gold = 50;
        p.bonus = 1;
        TileMap map = new TileMap();
        map.label = "Forest";
        // The cave is not the listed place, so this kill does not count.
        GameState.instance.onItemCollected("wolf", "cave");
        assertEquals("NOTHING", GameState.instance.collectRewards(map, 4, null, p, false)[0]);
        // Wolves reach 2 and every goal is met, yet the reward cannot be given; the message names
        // the quest and the count of 2.
        GameState.instance.onItemCollected("wolf", "forest");
        String[] result = GameState.instance.collectRewards(map, 4, null, p, false);
        assertEquals("CANT_GIVE_REWARD", result[0]);
        assertTrue(result[1], result[1].startsWith("Wolves\n\n") && result[1].indexOf(" 2 ") > 0);
        // a quiet check (only1) still tells of the full backpack
        assertEquals("CANT_GIVE_REWARD", GameState.instance.collectRewards(map, 4, null, p, true)[0]);
        // With the map labelled differently, the same finished quest gives NOTHING.
        map.label = "Elsewhere";
        assertEquals("NOTHING", GameState.instance.collectRewards(map, 4, null, p, false)[0]);
        // One gold short of the 50 needed makes the quest ineligible.
        p.gold = 49;
        assertFalse(quest.header.isEligible(p, quest));
    }

    @Test
    public void questEventsCountOnlyListedPlacesAndEachVisitOnce() throws Exception {
        RuleSet quest = quest(2, 0, 0);
        Strategy.instance.gold = 50;
        // Only the meadow is listed for herbs, so the swamp pick does not count.
        assertTrue(GameState.instance.dispatchStart("meadow", (short) 1, "herb"));
        assertFalse(GameState.instance.dispatchStart("swamp", (short) 1, "herb"));
        // Visit 7 counts once and a repeat does not; one of two visits is not enough, and visit 8
        // completes the goal.
        assertTrue(GameState.instance.dispatchComplete("town", (short) 7, "gate"));
        assertFalse(GameState.instance.dispatchComplete("town", (short) 7, "gate"));
        assertFalse(quest.header.isEligible(Strategy.instance, quest));
        GameState.instance.dispatchComplete("town", (short) 8, "gate");
        assertTrue(quest.header.isEligible(Strategy.instance, quest));
    }

    /** A 5x4 arena; player 7 owns unit 1 (poisoned, 4 energy) and 3 (regenerating, 99); 2 potions in slot 3. */
    private Area arena() throws Exception {
        // Header, player and item records come first, then the three units, all read through a
        // single take.
        w("iiiiiiiiiiiiiiiiiiLi", 5, 4, 0, 0, 0, 0, 0, 0, 0, 500, 1, 0, 0, 0, 0, 2, 3, 800, 1000L, 1);
        w("iiiiiiiiiiiiiiiiiiiiiiii", 0, 7, 0, 0);
        w("iiiUUUiiiiiiizzzzzzzziibiiziiiisi", 0, 1, 0, "potion", "", "", 2, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 3);
        unit(1, 7, 1, 1, 4, 1, 0);
        unit(2, 9, 3, 1, 50, 0, 0);
        unit(3, 7, 1, 2, 99, 0, 1);
        // getUnits and getActiveUnits are static, so the area is made current for them.
        Area area = new Area(new TileMap(), take());
        Area.setCurrentArea(area);
        return area;
    }

    /** Unit.load's layout with only the fields these rules read set; energy cap 100, gauge stat 0. */
    private void unit(int index, int team, int x, int y, long energy, int poisoned, int regen) throws IOException {
        // Five writes make one unit record: the index, then the poison and regeneration flags,
        // then position, team, energy and the cap of 100.
        w("iziiiLiziziiiLLiiizi", index);
        w("iiiziiiiiiiiiiiiiLLLiiiiiiiib", poisoned, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, regen);
        w("iiiisssiiiiiiLL", x, y, 0, 0, 0, 0, 0, 0, 0, 0, 0, team, 0, energy, 100L);
        w("iiiiiiiiiiiiiizzzziiiiiiiiiiUzzzzLzb");
        w("bsssssssssssssssss", -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1); // no appearance
    }

    private Turn strike(int target, boolean hit, int damage) throws Exception {
        // The leading fields are the same for every strike; only hit, target and damage vary.
        return turn("biiiiizii", 0, 1, 0, 0, 3, 1, hit, target, damage);
    }

    private Turn join(int index, int team, long energy) throws Exception {
        // A byte 7 and an int 0 come before a whole unit record at (5, 5), so an index already in
        // the arena is replaced.
        w("bi", 7, 0);
        unit(index, team, 5, 5, energy, 0, 0);
        return new Turn(take());
    }

    private Turn turn(String types, Object... values) throws Exception {
        w(types, values);
        return new Turn(take());
    }

    /** A full block: Hero, gold 120, skills {3, 4} with bonus {1, 0}, a title, a record, level 4. */
    private DataInputStream playerState(int version) throws IOException {
        // The version comes first, so the same block can be built with any version number.
        w("izUbsiisUi", version, true, "Hero", 0, 0, 120, 0, 0, "", 7);
        w("bsssssssssssssssss", -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1); // no appearance
        w("bibssbiiibbLzLisi", 0, 0, 2, 3, 4, 0, 0, 0, 0, 0, -1, 0L, false, 0L, 0, 0, 0);
        w("iiiiiiiiiiiiizii", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1000, 0, 0, false, 0, 0);
        w("zUbizbssibUiizzzbzbs", true, "Knight", 0, 0, false, 2, 1, 0, 0, 1, "Wins", 5, 2, false, false, true, 1, true, 4, 0);
        return take();
    }

    /** The only quest, at Forest (4, 5): gold 50, 2 wolves in the forest, 1 herb, 2 gate visits; a 3-place drop. */
    private RuleSet quest(int wolves, int herbs, int visits) throws Exception {
        w("sUssiiiiiiiibb", 1, "Forest", 4, 5, 0, 99999, 0, 99999, 0, 99999, 0, 99999);
        w("UUizszszssUUiiisUz", "Wolves", "", -1, false, 0, false, 0, false, 2, 1, "wolf", "", 2, 0, 0, 1, "forest", false);
        w("iizssUssUzsUssUz", 50, 0, false, 0, 1, "herb", 1, 1, "meadow", false, 1, "gate", 2, 1, "town", false);
        w("iiiiisLiUziiiszLbLis", 0, 0, 0, 0, 0, 1, 1L, 1, "pelt", false, 0, 3, 1, -1, false, 0L, 0, 0L, 0, 0);
        w("sUUssszUzLzi", 0, "", "", 0, 0, -1, false, "", false, 0L, false, -1);
        // The arguments go here, as the counts already made toward wolf, herb and gate.
        w("sUssUssUsssbbbbbbbz", 1, "wolf", wolves, 1, "herb", herbs, 1, "gate", visits, 0, 0);
        GameState.instance.readQuests(take(), false);
        return (RuleSet) GameState.instance.quests.elementAt(0);
    }

    /** Writes one value per type letter (b s i L z U); values left out are zero, false or "". */
    private void w(String types, Object... values) throws IOException {
        // Each letter takes the value at the same position; once the values run out, null writes
        // 0, false or an empty string.
        for (int i = 0; i < types.length(); i++) {
            Object v = i < values.length ? values[i] : null;
            // Non-numbers, Booleans included, give 0; the writes narrow the long, so a byte keeps
            // only its low 8 bits.
            long n = v instanceof Number ? ((Number) v).longValue() : 0L;
            switch (types.charAt(i)) {
                case 'b': out.writeByte((int) n); break;
                case 's': out.writeShort((int) n); break;
                case 'i': out.writeInt((int) n); break;
                case 'L': out.writeLong(n); break;
                case 'z': out.writeBoolean(Boolean.TRUE.equals(v)); break;
                // U and any other letter write modified UTF-8, so their values must be strings.
                default: out.writeUTF(v == null ? "" : (String) v); break;
            }
        }
    }

    private DataInputStream take() {
        // toByteArray copies, so later writes do not reach the returned stream, and reset starts
        // the next record empty.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        bytes.reset();
        return in;
    }
}
