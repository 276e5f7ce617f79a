/*
 * Stand-in for the game's server, which can't be had. This part answers the requests of battles: offers, fights, results, rejoining, battle records
 * from the state that World keeps.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A battle is fought on an arena of ARENA_COLS x ARENA_ROWS cells laid over the map where the hero
 * stands: the hero's unit against the monster's or the other hero's, which the stand-in leads. A
 * turn is worked out every TURN_MS from the orders the client sent since the last one: a move
 * (order kind 0 without a target), an attack on a target (kind 0 with one; the unit keeps striking
 * it each turn), the rage attack (kind 1, double damage) and an item slot (kind 2: 0 a healing
 * potion on the own unit, 1 a throwing knife at an enemy; each item ordered is used at the next
 * turn). The foe strikes the hero's unit each turn. Every battle is kept as a record that can be
 * replayed.
 */
final class BattleJobs {

    /** A turn lasts whole seconds, which the battle's clock shows (the constants' battleTimeout). */
    static final int TURN_MS = 2000, ARENA_COLS = 6, ARENA_ROWS = 4, HEALTH = 100;
    static final int HIT = 30, FOE_HIT = 20, POTION = 30, KNIFE = 20;
    /** The west cells of the map where heroes enter: no hero may attack or be attacked there. */
    static final int SAFE_COLS = 3;
    /** A monster beaten is gone from the map for this long (the setting -Dstubs.respawnMs). */
    static final long RESPAWN_MS = 60000L;
    /** A hero this many levels above a monster wins at once. */
    static final int OUTCLASS = 3;
    /** Experience per battle won (a level-1 hero needs 300 for level 2, HeroJobs.expNeeded), and gold. */
    static final int WIN_EXP = 400, WIN_GOLD = 20;
    /** The monster's dialog text (map section 6): with one, a monster that catches the hero starts a battle. */
    static final String MONSTER_TEXT = "Р-р-р! Сразись со мной!";
    /** Unit indexes in every battle: the hero's unit and the foe's. */
    static final int OWN = 1, FOE = 2;
    /**
     * How long an offered battle waits for the hero's answer: the timer of the battle info
     * (1310001), counted from the offer; the client's countdown then answers yes by itself.
     */
    static final long OFFER_MS = 20000L;
    /**
     * An offer not taken up by then has lapsed, refused ('Нет' sends nothing; it stops the
     * client's countdown): the client's countdown adds 10 s to the offer's time and answers a
     * second after it reaches 0 (GameClient.loadBattleInfo, Notifier.updateTimers).
     */
    static final long LAPSE_MS = OFFER_MS + 15000L;

    private final World world;

    /** A battle offered, waiting or running, per hero; kept after its end until the result is taken. */
    private final Map<World.Hero, Fight> fights = new HashMap<World.Hero, Fight>();
    private final Map<World.Creature, Long> beaten = new HashMap<World.Creature, Long>();
    /**
     * The war of each clan at war (started by SocialJobs; a clan made anew, even under an old name, has
     * its own), per hero of the clan: told that it waits (event 0 true), its round fought, told that it
     * is over (event 0 false). The client asks to join every CLAN_WAR_POLL_MS while it waits.
     */
    private final Map<SocialJobs.Clan, Map<World.Hero, Integer>> clanWars = new HashMap<SocialJobs.Clan, Map<World.Hero, Integer>>();
    /** The war each hero was told waits, until it is told the war is over, whatever clan it is in by then. */
    private final Map<World.Hero, Map<World.Hero, Integer>> toldWars = new HashMap<World.Hero, Map<World.Hero, Integer>>();
    static final Integer WAR_WAITS = Integer.valueOf(1), WAR_FOUGHT = Integer.valueOf(2), WAR_OVER = Integer.valueOf(3);
    static final long CLAN_WAR_POLL_MS = 5000L;
    static final String CLAN_FOE = "Воин чужого клана";
    /** Heroes who have had their tournament round; the round is offered once a hero has applied. */
    private final List<World.Hero> tournament = new ArrayList<World.Hero>();
    private final List<Record> records = new ArrayList<Record>();
    private final Map<World.Session, Record> watching = new HashMap<World.Session, Record>();

    /** One battle: the two units, the orders standing, and the record written as it is fought. */
    private static final class Fight {
        final World.Hero hero;
        final String foeName;
        /** The foe's description in the battle info: its level, or the kind of battle. */
        final String about;
        /** 0 a creature (targetId = its creature index), 2 a hero or the tournament. */
        final int battleType, targetId;
        final World.Creature creature;
        final boolean refusable;
        final long offeredAt = System.currentTimeMillis();
        int arenaX, arenaY;
        int ownX, ownY, foeX, foeY;
        long own = HEALTH, foe = HEALTH;
        int[] items = {2, 1};
        int target = -1;
        boolean rage;
        final List<Integer> itemSlots = new ArrayList<Integer>();
        boolean started, ended, won, fled, credited;
        long startedAt, nextTurn;
        int turn;
        final List<String> chat = new ArrayList<String>();
        Record record;

        Fight(World.Hero hero, String foeName, String about, int battleType, int targetId, World.Creature creature,
                boolean refusable) {
            this.hero = hero;
            this.foeName = foeName;
            this.about = about;
            this.battleType = battleType;
            this.targetId = targetId;
            this.creature = creature;
            this.refusable = refusable;
        }
    }

    /** A battle's replay: REPLAY blocks (i len, i type, body), 1500 the battle, 1600 a turn, 1700 the end. */
    private static final class Record {
        final int id;
        final String name, description;
        final ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        boolean finished;

        Record(int id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }

        void block(int type, byte[] body) throws IOException {
            DataOutputStream out = new DataOutputStream(blocks);
            out.writeInt(body.length + 4);
            out.writeInt(type);
            out.write(body);
        }
    }

    /** The constants reply's value at index (StaticData.CONSTANTS), or false: 157 the turn's seconds (GameClient.battleTimeout). */
    static boolean constant(int index, DataOutputStream out) throws IOException {
        switch (index) {
            case 157: out.writeInt(TURN_MS / 1000); return true;
            default: return false;
        }
    }

    BattleJobs(World world) {
        this.world = world;
        world.battles = this;
    }

    /** Answers op and returns true, or returns false for an op that another part serves. */
    boolean answer(World.Session session, int op, DataInputStream req, DataOutputStream out) throws IOException {
        switch (op) {
            case 1300000: case 1310000: case 1321000: case 1300010: case 1300100: case 1300200: case 1500000:
            case 1600000: case 1320000: case 1322000: case 1323000: case 1458100: case 4623000: case 4620000:
            case 4621000: case 4622000:
                break;
            default:
                return false;
        }
        synchronized (world) {
            if (session.account == null) {
                out.writeInt(StandInServer.UNKNOWN);
                return true;
            }
            World.Hero hero = session.account.hero;
            switch (op) {
                case 1300000: offer(session, hero, req, out); break;
                case 1310000: info(hero, out); break;
                case 1321000: case 1300010: start(hero, op, out); break;
                case 1300100: case 1300200: turn(hero, op, req, out); break;
                case 1500000: result(hero, out); break;
                case 1600000: close(session, hero, out); break;
                case 1320000: resume(hero, out); break;
                case 1322000: join(hero, req, out); break;
                case 1323000: challenge(hero, req.readInt(), out); break;
                case 1458100: nearby(hero, out); break;
                case 4623000: list(out); break;
                case 4620000: replay(session, req.readInt(), out); break;
                case 4621000: watching.remove(session); out.writeInt(4621001); break;
                default: // 4622000, polled while a replay plays: 4622002 once there is none to watch
                    out.writeInt(watching.containsKey(session) ? 4622001 : 4622002);
                    break;
            }
        }
        return true;
    }

    /**
     * 1300000 U target, i tx, i ty, i px, i py (GameClient.compareStatus). The target is a
     * creature's name, IF/IP/F/P + a hero's id or name (challenges), or "Tournament2"/"ClanWar" from
     * the map sync. 1300001 a battle is offered; 1300002 nothing to fight (a creature that does not
     * fight or is beaten, the hero is gone, the hero already fights, no tournament or clan war
     * waits); 1300004 the creature is outclassed: i exp, i 0, i reputation, PSU; 1300005 the hero
     * attacked refuses attacks (its settings or its safety).
     */
    private void offer(World.Session session, World.Hero hero, DataInputStream req, DataOutputStream out) throws IOException {
        String target = req.readUTF();
        if (fighting(hero)) {
            out.writeInt(1300002);
            return;
        }
        Fight fight = null;
        World.Creature creature = world.creature(target);
        // a creature that speaks to the hero it catches fights it: the monster and the guard (the NPC only greets)
        if (creature != null && creature.talk.length() > 0 && alive(creature)) {
            if (hero.level >= creature.level + OUTCLASS) {
                beat(creature);
                out.writeInt(1300004);
                out.writeInt(gain(hero, ShopJobs.heroismTimes(hero)));
                out.writeInt(0);
                out.writeInt(1);
                World.playerState(session, session.account.hero, out);
                return;
            }
            fight = new Fight(hero, creature.name, level(creature.level), 0, creature.id, creature, true);
        } else if (target.equals("Tournament2") && world.social.inTournament(hero) && !tournament.contains(hero)) {
            tournament.add(hero);
            fight = new Fight(hero, "Чемпион арены", "Турнир", 2, -1, null, false);
        } else if (target.equals("ClanWar") && WAR_WAITS.equals(clanWar(hero).get(hero))) {
            clanWar(hero).put(hero, WAR_FOUGHT);
            fight = new Fight(hero, CLAN_FOE, "Война кланов", 2, -1, null, false);
        } else if (target.startsWith("IF") || target.startsWith("IP") || target.startsWith("F") || target.startsWith("P")) {
            World.Hero other = target.startsWith("I") ? world.heroById(number(target.substring(2)))
                    : world.heroNamed(target.substring(1));
            if (other != null && attackable(hero, other) && (other.refuseAttacks || ShopJobs.safe(other))) {
                // the hero's settings refuse every attack (SettingsJobs, 1458000 flag 1), as its safety does (6201000)
                out.writeInt(1300005);
                return;
            }
            if (other != null && attackable(hero, other)) {
                fight = new Fight(hero, other.name, level(other.level), 2, -1, null, false);
            }
        }
        if (fight == null) {
            out.writeInt(1300002);
            return;
        }
        fights.put(hero, fight);
        out.writeInt(1300001);
    }

    /** The clan's heroes are told at their next map sync that a clan war waits for them. */
    void startClanWar(SocialJobs.Clan clan) {
        clanWars.put(clan, new HashMap<World.Hero, Integer>());
    }

    /**
     * The war the hero was told waits, else the war of its clan, its state per hero (none at war: an
     * empty map of its own).
     */
    private Map<World.Hero, Integer> clanWar(World.Hero hero) {
        Map<World.Hero, Integer> war = toldWars.containsKey(hero) ? toldWars.get(hero) : clanWars.get(world.social.clan(hero));
        return war != null ? war : new HashMap<World.Hero, Integer>();
    }

    /** The hero's battle has started and not ended (an offer not taken up may be replaced). */
    boolean fighting(World.Hero hero) {
        Fight fight = fights.get(hero);
        return fight != null && fight.started && !fight.ended;
    }

    private static String level(int level) {
        return "Уровень " + level;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    boolean alive(World.Creature creature) {
        Long at = beaten.get(creature);
        if (at != null && System.currentTimeMillis() - at.longValue() >= Long.getLong("stubs.respawnMs", RESPAWN_MS)) {
            beaten.remove(creature);
            creature.enabled = true;
        }
        return creature.enabled;
    }

    private void beat(World.Creature creature) {
        creature.enabled = false;
        beaten.put(creature, Long.valueOf(System.currentTimeMillis()));
    }

    /**
     * Experience and gold for a battle won, times the multiplier (heroism's against a creature, ShopJobs.heroismTimes):
     * the level rises each time the experience within the level reaches what the level needs (HeroJobs.expNeeded, the
     * status's 'из'), and the client is told the experience within the level (event 7). Returns the experience.
     */
    private int gain(World.Hero hero, int times) {
        int won = WIN_EXP * times;
        hero.experience += won;
        for (hero.exp += won; hero.exp >= HeroJobs.expNeeded(hero.level); hero.level++) {
            hero.exp -= HeroJobs.expNeeded(hero.level);
        }
        hero.gold += WIN_GOLD * times;
        World.Session session = world.sessionOf(hero);
        if (session != null) {
            World.event(session, 7, WorldJobs.progress(hero));
        }
        return won;
    }

    /** Both heroes on one map, in the world, and out of the safe west cells. */
    boolean attackable(World.Hero hero, World.Hero other) {
        return other != hero && other.inWorld && other.map == hero.map && !safe(hero) && !safe(other);
    }

    private static boolean safe(World.Hero hero) {
        return hero.x / World.TILE < SAFE_COLS;
    }

    /**
     * 1310000 (GameClient.loadBattleInfo). 1310001 OPP, z running (join it now), z has timer [i ms
     * left of the offer's OFFER_MS]; a running battle has no timer; OPP = NpcInfo.read: U, U, U name,
     * U, i, z free refusal, z paid refusal, b n [i x, i y, i amount]*n, U description. A creature may
     * be refused for free; heroes and the tournament may not. 1310002 no battle offered.
     */
    private void info(World.Hero hero, DataOutputStream out) throws IOException {
        Fight fight = offered(hero);
        if (fight == null || fight.ended) {
            out.writeInt(1310002);
            return;
        }
        out.writeInt(1310001);
        opponent(fight, out);
        out.writeBoolean(fight.started);
        out.writeBoolean(!fight.started);
        if (!fight.started) {
            out.writeInt((int) Math.max(0L, fight.offeredAt + OFFER_MS - System.currentTimeMillis()));
        }
    }

    /** The hero's battle, unless it is an offer past LAPSE_MS: that one has lapsed and is dropped. */
    private Fight offered(World.Hero hero) {
        Fight fight = fights.get(hero);
        if (fight != null && !fight.started && System.currentTimeMillis() - fight.offeredAt > LAPSE_MS) {
            fights.remove(hero);
            return null;
        }
        return fight;
    }

    private static void opponent(Fight fight, DataOutputStream out) throws IOException {
        w(out, "UUUUizzbU", "", "", fight.foeName, "", 0, fight.refusable, false, 0, fight.about);
    }

    /**
     * 1321000 i 0 (join the running battle, GameClient.startBattle) / 1300010 i 0 (wait for its
     * start, waitForBattle): 1300011 BATTLE; the offered battle starts now. 1321002 no battle.
     */
    private void start(World.Hero hero, int op, DataOutputStream out) throws IOException {
        Fight fight = offered(hero);
        if (fight == null || fight.ended) {
            out.writeInt(op == 1321000 ? 1321002 : 1300012);
            return;
        }
        if (!fight.started) {
            begin(fight);
        }
        out.writeInt(1300011);
        arena(fight, out);
    }

    private void begin(Fight fight) throws IOException {
        World.Hero hero = fight.hero;
        fight.started = true;
        fight.startedAt = System.currentTimeMillis();
        fight.nextTurn = fight.startedAt + TURN_MS;
        fight.arenaX = Math.max(1, Math.min(World.COLS - ARENA_COLS - 1, hero.x / World.TILE - ARENA_COLS / 2));
        fight.arenaY = Math.max(1, Math.min(World.ROWS - ARENA_ROWS - 1, hero.y / World.TILE - ARENA_ROWS / 2));
        fight.ownX = World.centre(fight.arenaX);
        fight.ownY = World.centre(fight.arenaY + 1);
        fight.foeX = World.centre(fight.arenaX + ARENA_COLS - 1);
        fight.foeY = World.centre(fight.arenaY + 2);
        Record record = new Record(records.size() + 1, hero.name + " - " + fight.foeName,
                fight.battleType == 0 ? "Бой с монстром" : "Бой героев");
        records.add(record);
        fight.record = record;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        arena(fight, new DataOutputStream(bytes));
        record.block(1500, bytes.toByteArray());
    }

    /**
     * BATTLE, as Area's constructor reads it: i cols, i rows, n:i [i dx, i dy] layer offsets, I[]
     * sideOf, I[] rage thresholds, I[] rage colours, I[] damage per mille, i potency min, i max, i
     * popup ms, i time bonus step, I[] effect sprites, I[] type caps, I[] type ranks, I[] upgrade
     * per mille, i x, i y (tile origin of the field), i turn ms, L elapsed, i turn number, LEVEL, n:i
     * [UNIT]*n. LEVEL = LevelData: i, i owner (the hero's id), i side, n:i [i], 20 i bonuses, i
     * timer, n:i [ITEM]*n, z, i rage, i rage shown, i, i rage level, s 0 blocked kinds.
     */
    private static void arena(Fight fight, DataOutputStream out) throws IOException {
        w(out, "iii", ARENA_COLS, ARENA_ROWS, 2);
        w(out, "iiii", 0, 0, 0, -20);
        ints(out, 1, 0);
        ints(out, 0, 10, 25);
        ints(out, 0x808080, 0xffa000, 0xff2000);
        ints(out, 1000, 1500, 2000);
        w(out, "iiii", 900, 1100, 1000, 0);
        int[] sprites = new int[26];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = i;
        }
        ints(out, sprites);
        ints(out, HEALTH);
        ints(out, 1);
        ints(out, 1000);
        long elapsed = fight.started ? System.currentTimeMillis() - fight.startedAt : 0L;
        w(out, "iiiLi", fight.arenaX, fight.arenaY, TURN_MS, elapsed, fight.turn);
        w(out, "iiii", 0, fight.hero.id, 0, 0);
        for (int i = 0; i < 20; i++) {
            out.writeInt(0);
        }
        w(out, "ii", 0, 2);
        item(out, 0, "Зелье", "Лечит твоего бойца", fight.items[0], false, true);
        item(out, 1, "Нож", "Бросок во врага", fight.items[1], true, false);
        w(out, "ziiiis", false, 10, 10, 0, 1, 0);
        out.writeInt(2);
        unit(out, OWN, true, 0, fight.hero.id, fight.ownX, fight.ownY, fight.own, fight.hero.name);
        unit(out, FOE, false, 1, -1, fight.foeX, fight.foeY, fight.foe, fight.foeName);
    }

    /** ItemData: i, U name, U, U description, i count, FLAGS, i kind, i, b slot, i reload, i; FLAGS = ProfileFlags. */
    private static void item(DataOutputStream out, int slot, String name, String text, int count, boolean enemy, boolean self)
            throws IOException {
        w(out, "iUUUi", 0, name, "", text, count);
        w(out, "iiiiiizzzzzzzz", 20 + slot, 0, 0, 0, 0, 0, false, false, false, enemy, false, self, false, false);
        w(out, "iibii", slot, 0, slot, 0, 0);
    }

    /**
     * UNIT = Unit.load: i index, z own (commanded by this client), i side, ... L energy, L cap,
     * STATS (attack valueC, defence valueD), ..., U name, z, z bar shown, z dead, ..., APPEARANCE
     * (b -1, 17 s -1: none). Fields the client does not show are 0.
     */
    private static void unit(DataOutputStream out, int index, boolean own, int side, int owner, int x, int y, long energy,
            String name) throws IOException {
        w(out, "iziiiLiziziiiLLiiizi", index, own, side, 0, 0, energy);
        w(out, "iiiziiiiiiiiiiiiiLLLiiiiiiiib");
        w(out, "iiiisssiiiiiiLL", x, y, 0, 0, 0, 0, 0, 0, 0, 0, 0, owner, 0, energy, (long) HEALTH);
        w(out, "iiiiiiiiiiiiiizzzz", 10, 0, 0, 0, 0, 0, 0, 0, 0, 10, 10);
        w(out, "iiiiiiiiiiUzzzzLzb", 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, name, false, true, energy <= 0, false, 0L, false, 0);
        out.writeByte(-1);
        for (int i = 0; i < 17; i++) {
            out.writeShort(-1);
        }
    }

    /**
     * 1300100 z chat [U text], ORDERS = n:i [i unit, i target, i x, i y, b kind, i slot, i]*n
     * (BattleNetThread). 1300200 flees. Replies: 1300101 n:s [U chat]*n, n:i [TURN]*n (no turn
     * until TURN_MS passed); 1300111 won / 1300110 lost or fled: n:i [TURN]*n; 1300201 no running
     * battle. TURN = Turn: b kind, i unit, then by kind 0 strike (i x0, i y0, i x1, i y1, z hit, i
     * target, i damage), 4 item used (i slot), 5 units leave (i, n:i [i]*n), 6 dies (i), 8 moves
     * (i x, i y), 14 effect (b icon, s energy change); each exactly as Turn.readFrom reads it.
     */
    private void turn(World.Hero hero, int op, DataInputStream req, DataOutputStream out) throws IOException {
        Fight fight = fights.get(hero);
        if (fight == null || !fight.started || fight.ended) {
            out.writeInt(1300201);
            return;
        }
        List<byte[]> turns = new ArrayList<byte[]>();
        if (op == 1300200) {
            fight.fled = true;
            t(turns, "biiii", 5, OWN, 0, 1, OWN);
        } else {
            if (req.readBoolean()) {
                fight.chat.add(hero.name + ": " + req.readUTF());
            }
            for (int n = req.readInt(); n > 0; n--) {
                req.readInt();
                int target = req.readInt();
                int x = req.readInt();
                int y = req.readInt();
                int kind = req.readByte();
                int slot = req.readInt();
                req.readInt();
                if (kind == 0 && target < 0) {
                    fight.target = -1;
                    fight.ownX = Math.max(World.centre(fight.arenaX), Math.min(World.centre(fight.arenaX + ARENA_COLS - 1), x));
                    fight.ownY = Math.max(World.centre(fight.arenaY), Math.min(World.centre(fight.arenaY + ARENA_ROWS - 1), y));
                } else if (kind == 0) {
                    fight.target = target;
                } else if (kind == 1) {
                    fight.target = target;
                    fight.rage = true;
                } else if (kind == 2 && slot >= 0 && slot < fight.items.length) {
                    fight.itemSlots.add(Integer.valueOf(slot));
                }
            }
            if (System.currentTimeMillis() >= fight.nextTurn) {
                work(fight, turns);
            }
        }
        if (fight.fled || fight.own <= 0 || fight.foe <= 0) {
            fight.ended = true;
            fight.won = !fight.fled && fight.foe <= 0;
        }
        out.writeInt(fight.ended ? (fight.won ? 1300111 : 1300110) : 1300101);
        if (!fight.ended) {
            out.writeShort(fight.chat.size());
            for (int i = 0; i < fight.chat.size(); i++) {
                out.writeUTF(fight.chat.get(i));
            }
            fight.chat.clear();
        }
        out.writeInt(turns.size());
        for (byte[] one : turns) {
            out.write(one);
            fight.record.block(1600, one);
        }
        if (fight.ended) {
            fight.record.finished = true;
            ByteArrayOutputStream moment = new ByteArrayOutputStream();
            new DataOutputStream(moment).writeInt((int) (System.currentTimeMillis() - fight.startedAt));
            fight.record.block(1700, moment.toByteArray());
        }
    }

    /** One TURN written on its own (the record keeps each in a 1600 block). */
    private static void t(List<byte[]> turns, String types, Object... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        w(new DataOutputStream(bytes), types, values);
        turns.add(bytes.toByteArray());
    }

    /** One turn from the standing orders: the move as ordered, the item, the strike, the foe's strike. */
    private void work(Fight fight, List<byte[]> turns) throws IOException {
        fight.turn++;
        fight.nextTurn = System.currentTimeMillis() + TURN_MS;
        t(turns, "biii", 8, OWN, fight.ownX, fight.ownY);
        for (int slot : fight.itemSlots) {
            if (fight.items[slot] <= 0) {
                continue;
            }
            fight.items[slot]--;
            t(turns, "bii", 4, OWN, slot);
            if (slot == 0) {
                long heal = Math.min(POTION, HEALTH - fight.own);
                fight.own += heal;
                t(turns, "bibs", 14, OWN, 0, (int) heal); // no status icon, the energy healed
            } else {
                fight.foe -= KNIFE;
                strike(turns, OWN, fight.ownX, fight.ownY, fight.foeX, fight.foeY, FOE, KNIFE);
            }
        }
        fight.itemSlots.clear();
        if (fight.target == FOE && fight.foe > 0) {
            int damage = fight.rage ? 2 * HIT : HIT;
            fight.foe -= damage;
            strike(turns, OWN, fight.ownX, fight.ownY, fight.foeX, fight.foeY, FOE, damage);
        }
        fight.rage = false;
        if (fight.foe > 0) {
            fight.own -= FOE_HIT;
            strike(turns, FOE, fight.foeX, fight.foeY, fight.ownX, fight.ownY, OWN, FOE_HIT);
        }
        if (fight.foe <= 0 || fight.own <= 0) {
            t(turns, "bii", 6, fight.foe <= 0 ? FOE : OWN, 0);
        }
    }

    private static void strike(List<byte[]> turns, int unit, int x0, int y0, int x1, int y1, int target, int damage)
            throws IOException {
        t(turns, "biiiiizii", 0, unit, x0, y0, x1, y1, true, target, damage);
    }

    /**
     * 1500000 z (BattleScreen.loadBattleResources). 1500001 z won, z, i, i, i reputation, i, i
     * experience, i, i strength, i dexterity, i vitality, U text, i battle type, i target, n:i
     * [RULESET]*n (no rewards). The win is credited here, once. 1500002 no battle ended.
     */
    private void result(World.Hero hero, DataOutputStream out) throws IOException {
        Fight fight = fights.get(hero);
        if (fight == null || !fight.ended) {
            out.writeInt(1500002);
            return;
        }
        int times = fight.creature != null ? ShopJobs.heroismTimes(hero) : 1;
        int exp = fight.won ? WIN_EXP * times : 0;
        if (fight.won && !fight.credited) {
            fight.credited = true;
            gain(hero, times);
            if (fight.creature != null) {
                beat(fight.creature);
            }
        }
        out.writeInt(1500001);
        w(out, "zziiiiiiiiiUiii", fight.won, false, 0, 0, fight.won ? 1 : 0, 0, exp, 0, 0, 0, 0,
                fight.won ? "\nОпыт +" + exp + ", золото +" + WIN_GOLD * times : fight.fled ? "Ты сбежал из боя." : "",
                fight.battleType, fight.targetId, 0);
    }

    /** 1600000 (BattleScreen.finishBattle): 1600001 PSU, i x, i y; the battle is over for the server too. */
    private void close(World.Session session, World.Hero hero, DataOutputStream out) throws IOException {
        fights.remove(hero);
        out.writeInt(1600001);
        World.playerState(session, session.account.hero, out);
        out.writeInt(hero.x);
        out.writeInt(hero.y);
    }

    /** 1320000 (GameClient.resumeBattle): 1320001 i x, i y, OPP, BATTLE when the hero's battle runs; else 1320002. */
    private void resume(World.Hero hero, DataOutputStream out) throws IOException {
        Fight fight = fights.get(hero);
        if (fight == null || !fight.started || fight.ended) {
            out.writeInt(1320002);
            return;
        }
        w(out, "iii", 1320001, hero.x, hero.y);
        opponent(fight, out);
        arena(fight, out);
    }

    /**
     * 1322000 i battle, i hero id, i own id (GameClient.requestUpgrade): into the running battle of
     * the hero with that id, which must be the asking hero's own battle (its own id or its foe's: a
     * stand-in battle holds one hero of each side). 1322001 it runs (1310000 then says so and
     * 1321000 joins it); 1322002 no such battle.
     */
    private void join(World.Hero hero, DataInputStream req, DataOutputStream out) throws IOException {
        req.readInt();
        World.Hero other = world.heroById(req.readInt());
        Fight fight = fights.get(hero);
        if (other == null || fight == null || !fight.started || fight.ended
                || other != hero && !other.name.equals(fight.foeName)) {
            out.writeInt(1322002);
            return;
        }
        out.writeInt(1322001);
    }

    /** 1323000 i hero id (GameClient.sell, a tap on a hero): 1323001 OPP of that hero when it may be attacked; else 1323002. */
    private void challenge(World.Hero hero, int id, DataOutputStream out) throws IOException {
        World.Hero other = world.heroById(id);
        if (other == null || !attackable(hero, other)) {
            out.writeInt(1323002);
            return;
        }
        out.writeInt(1323001);
        opponent(new Fight(other, other.name, level(other.level), 2, -1, null, false), out);
    }

    /**
     * 1458100 (CommandMenu 40): 1458101 n:i [U name, U description, i, APPEARANCE, i hero id]*n, the
     * heroes on the map outside the safe cells; 1458102 when the hero itself stands in them.
     */
    private void nearby(World.Hero hero, DataOutputStream out) throws IOException {
        if (safe(hero)) {
            out.writeInt(1458102);
            return;
        }
        List<World.Hero> near = new ArrayList<World.Hero>();
        for (World.Hero other : world.heroesBeside(hero)) {
            if (attackable(hero, other)) {
                near.add(other);
            }
        }
        out.writeInt(1458101);
        out.writeInt(near.size());
        for (World.Hero other : near) {
            w(out, "UUib", other.name, "Уровень " + other.level, other.level, -1);
            for (int i = 0; i < 17; i++) {
                out.writeShort(-1);
            }
            out.writeInt(other.id);
        }
    }

    /** 4623000 (FightListMenu): 4623001 n:i [U name, U description, APPEARANCE, i record id, U label]*n, the finished battles. */
    private void list(DataOutputStream out) throws IOException {
        List<Record> done = new ArrayList<Record>();
        for (Record record : records) {
            if (record.finished) {
                done.add(record);
            }
        }
        out.writeInt(4623001);
        out.writeInt(done.size());
        for (Record record : done) {
            w(out, "UUb", record.name, record.description, -1);
            for (int i = 0; i < 17; i++) {
                out.writeShort(-1);
            }
            w(out, "iU", record.id, "#" + record.id);
        }
    }

    /**
     * 4620000 i record id, U label (GameClient.watchReplay): 4620001 i 0, REPLAY (the rest of the
     * frame); 4620003 U text while the battle is still fought; 4620002 no such record.
     */
    private void replay(World.Session session, int id, DataOutputStream out) throws IOException {
        Record record = id >= 1 && id <= records.size() ? records.get(id - 1) : null;
        if (record == null) {
            out.writeInt(4620002);
            return;
        }
        if (!record.finished) {
            out.writeInt(4620003);
            out.writeUTF("Бой ещё идёт");
            return;
        }
        watching.put(session, record);
        out.writeInt(4620001);
        out.writeInt(0);
        record.blocks.writeTo(out);
    }

    /**
     * The trailing event of a map sync (World.sync), or false for none: 0 with true once the hero's
     * clan is at war and false after its round (the client asks with "ClanWar" in between); 17 once a
     * hero has applied for the tournament (SocialJobs, 1453200) and has not had its round (it then
     * asks with "Tournament2").
     */
    boolean event(World.Session session, DataOutputStream out) throws IOException {
        World.Hero hero = session.account.hero;
        Integer war = clanWar(hero).get(hero);
        if (war == null && clanWars.containsKey(world.social.clan(hero)) && !fighting(hero)) {
            toldWars.put(hero, clanWar(hero));
            clanWar(hero).put(hero, WAR_WAITS);
            out.writeInt(0); // the clan war waits: the client asks to join it ("ClanWar")
            out.writeBoolean(true);
            return true;
        }
        if (war != null && war.intValue() == WAR_FOUGHT && !fighting(hero)) {
            clanWar(hero).put(hero, WAR_OVER);
            toldWars.remove(hero);
            out.writeInt(0); // no clan war waits any more
            out.writeBoolean(false);
            return true;
        }
        if (!world.social.inTournament(hero) || tournament.contains(hero) || fighting(hero)) {
            return false;
        }
        out.writeInt(17);
        return true;
    }

    private static void ints(DataOutputStream out, int... values) throws IOException {
        out.writeInt(values.length);
        for (int v : values) {
            out.writeInt(v);
        }
    }

    /**
     * Writes values by type letter: i int, z boolean, b byte, s short, L long, U UTF; a letter past
     * the values given writes 0, false or "".
     */
    static void w(DataOutputStream out, String types, Object... values) throws IOException {
        for (int i = 0; i < types.length(); i++) {
            Object v = i < values.length ? values[i] : null;
            switch (types.charAt(i)) {
                case 'i': out.writeInt(v == null ? 0 : ((Number) v).intValue()); break;
                case 'z': out.writeBoolean(v != null && ((Boolean) v).booleanValue()); break;
                case 'b': out.writeByte(v == null ? 0 : ((Number) v).intValue()); break;
                case 's': out.writeShort(v == null ? 0 : ((Number) v).intValue()); break;
                case 'L': out.writeLong(v == null ? 0L : ((Number) v).longValue()); break;
                default: out.writeUTF(v == null ? "" : (String) v); break;
            }
        }
    }
}
