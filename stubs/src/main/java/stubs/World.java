/*
 * Stand-in for the game's server, which can't be had. This part holds the state in memory
 * (accounts, heroes, chat, one small map) and answers log in, registration, the map sections, the
 * map sync and the chat poll from that state.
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
import java.util.zip.Adler32;

final class World {

    static final int RACES = 2;
    /** The map: COLS x ROWS cells of StaticData.TILE pixels; one exit on its east edge. */
    static final int MAP_ID = 0, COLS = 10, ROWS = 8, TILE = StaticData.TILE;
    static final String MAP_NAME = "map0";
    /** The second location, east of the first (MAP_ID): the same size, no objects and no creatures. */
    static final int SECOND_MAP = 1;
    static final String[] MAP_NAMES = {MAP_NAME, "map1"};
    /** The level a hero needs to pass the first location's south edge (a lower one gets 'passage blocked'). */
    static final int SOUTH_LEVEL = 3;
    /** Map-object types the client acts on (QuestActionHandler.activate), one of each. */
    static final int FIRST_OBJECT_TYPE = 401, LAST_OBJECT_TYPE = 409;
    /** Cells of a hero's walk kept for other clients' map syncs. */
    static final int PATH_KEEP = 64;
    /** Milliseconds per pixel that the client's actors walk at (Actor.straightCost). */
    static final short WALK_MS = 29;
    /**
     * The cost of the cell each actor's path ends in (GlobalMapThread.readPath leaves it out of the
     * path's length): Actor.advance walks on while the time passes each cell's cost, so the last
     * cell holds the hero where it stands until the next sync replaces it (the copy of the actor
     * drops it).
     */
    static final int HOLD_MS = Integer.MAX_VALUE;

    static final class Hero {
        final int id;
        final String name;
        /** Chosen at registration; the shop changes them (1457200, 4675000). */
        int race, gender;
        int level = 1;
        /** Experience in all (the player state's totalA) and within the level (event 7); BattleJobs.gain adds it. */
        int experience, exp;
        /** The hero's purse: the profile's gold and crystals (Strategy.readBody); the crystals buy each paid service once. */
        int gold = 500, crystals = ShopJobs.STARTING_CRYSTALS;
        /** The paid services the hero holds (ShopJobs). */
        final ShopJobs.Services services = new ShopJobs.Services();
        int map = MAP_ID;
        int x, y;
        /** The settings menu's flags (1458000): the refusals of deals, attacks and groups, the minimap. */
        boolean refuseDeals, refuseAttacks, refuseGroup, minimap = true;
        /** Set while the hero is on the map (entered by map section 1, left on disconnect). */
        boolean inWorld;
        /** The open deals the hero is a side of (ShopJobs); refuseDeals makes each offered one fail (4360017). */
        final List<ShopJobs.Deal> deals = new ArrayList<ShopJobs.Deal>();
        /** Walked cells {x, y, ms, facing}; cells before dropped were trimmed. */
        final List<int[]> path = new ArrayList<int[]>();
        int dropped;
        /** The backpack, the skill levels (Catalog order), unspent skill points, the 'about me' text. */
        final List<HeroJobs.Item> items = HeroJobs.starterItems();
        final int[] skills = new int[HeroJobs.SKILL_TITLES.length];
        int skillPoints = 1;
        String about = "";
        /** The Master-Player named at registration: the hero whose ward this one is (4200000). */
        String master = "";
        /** The hero's friends, clan, squad and unread privates (SocialJobs), once it has any. */
        SocialJobs.Social social;

        Hero(int id, String name, int race, int gender, int x, int y) {
            this.id = id;
            this.name = name;
            this.race = race;
            this.gender = gender;
            this.x = x;
            this.y = y;
            path.add(new int[] {x, y, 0, 0});
        }
    }

    static final class Account {
        final String name;
        String password;
        final Hero hero;
        Session session;

        Account(String name, String password, Hero hero) {
            this.name = name;
            this.password = password;
            this.hero = hero;
        }
    }

    /** One client connection. */
    static final class Session {
        Account account;
        /** The player-state block version last sent (Strategy.readStrategy applies version + 1). */
        int stateVersion = -1;
        /** The actors of the last map sync, in the order the client indexes them. */
        List<Hero> shown = new ArrayList<Hero>();
        final Map<Hero, Integer> sentCells = new HashMap<Hero, Integer>();
        /** Each actor's kind and attack flag as last sent (kind(viewer, actor)). */
        final Map<Hero, Integer> sentKinds = new HashMap<Hero, Integer>();
        int chatRead;
        /** Server events for this client, one sent at the end of each full map sync (GlobalMapThread). */
        final List<byte[]> events = java.util.Collections.synchronizedList(new ArrayList<byte[]>());
        /** The actors whose names this client has (they come only while its camera rests). */
        final java.util.Set<Hero> named = new java.util.HashSet<Hero>();
        /** The purse and level of the last player state this client got (WorldJobs.stateKey), null before the first. */
        String sentState;
        /** When this client last had the rest prompt (event 12), or entered the world. */
        long restAsked;
        /** The general chat's length when this client was last told of new lines (event 8). */
        int chatSignalled;
        /** The deal events for this client's player state, kept until its next map sync (ShopJobs.tell, news). */
        final List<byte[]> dealNews = new ArrayList<byte[]>();
        /**
         * The monster's last walk (event 10) not yet sent, which goes out when no other event waits: a
         * client that syncs seldom (GlobalMapThread) gets the newest walk, and its other events are not held up.
         */
        byte[] walk;
    }

    /** A creature on the map: section 6 gives its record, section 8 its state. */
    static final class Creature {
        final int id;
        final String name;
        final boolean monster;
        int x, y;
        int level = 1;
        boolean enabled = true;
        /** Where a creature that roams walks to and fro (its waypoint and one cell further). */
        final int homeX;
        /** What it says to a hero it catches (Entity.dialogText): "" for none. */
        String talk = "";

        Creature(int id, String name, boolean monster, int x, int y) {
            this.id = id;
            this.name = name;
            this.monster = monster;
            this.x = x;
            this.y = y;
            this.homeX = x;
        }
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final List<Hero> heroes = new ArrayList<Hero>();
    /** The part that keeps the market (ShopJobs), where the inventory puts its lots (HeroJobs, 3110400). */
    ShopJobs shop;
    private final List<String> chat = new ArrayList<String>();
    private final Creature[] creatures = {
        new Creature(0, "monster", true, centre(7), centre(3)),
        new Creature(1, "npc", false, centre(3), centre(5)),
        new Creature(GUARD, "guard", false, centre(1), centre(0))
    };
    /**
     * The guard stands in the north-west corner and stops a hero that comes up to it
     * (WorldJobs.CATCH_RANGE): the client then asks for a battle offer against it (1300000).
     */
    static final int GUARD = 2;
    static final String GUARD_TALK = "Стой! Кто идёт?";
    /**
     * The first location's map objects: one of each type 401 to 409 on row ROWS - 2 (409 the
     * elder), then a monster (type 0), then a second 409 (the well, on cell WELL_COL, WELL_ROW).
     */
    static final int[] OBJECT_TYPES = {401, 402, 403, 404, 405, 406, 407, 408, 409, 0, 409};
    /** Where the monster object (type 0) stands. */
    static final int MONSTER_OBJECT_COL = 8, MONSTER_OBJECT_ROW = 1;
    /** How near (pixels, both axes) the hero steps to an object to use it (TileMap.findNearbyObject). */
    static final int OBJECT_REACH = 12;
    final int[] objectStates = new int[OBJECT_TYPES.length];
    private final String dataVersion;
    private final long[] mapChecksum = new long[MAP_NAMES.length];

    World(int dataId) {
        dataVersion = Integer.toString(dataId);
        creatures[GUARD].talk = GUARD_TALK;
        creatures[0].talk = BattleJobs.MONSTER_TEXT; // a monster that catches the hero attacks (MapScreen)
        // A hero of the stand-in itself, so that the map shows another hero; no one knows its password.
        Hero resident = newHero("resident", 0, 0, centre(5), centre(2));
        resident.inWorld = true;
        accounts.put(key(resident.name), new Account(resident.name, Long.toString(System.nanoTime(), 36), resident));
        // The client reuses its cached sections 2, 3, 5 only when their Adler-32 (each without the
        // leading reply code) equals this checksum.
        for (int map = 0; map < MAP_NAMES.length; map++) {
            Adler32 sum = new Adler32();
            int[] hashed = {2, 3, 5};
            for (int i = 0; i < hashed.length; i++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    staticSection(map, hashed[i], new DataOutputStream(bytes));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                sum.update(bytes.toByteArray());
            }
            mapChecksum[map] = sum.getValue();
        }
    }

    /** The NPC's greeting bubble (its waypoint's text) and how long it shows. */
    static final String GREETING = "Здравствуй, путник!";
    static final int GREETING_MS = 4000;

    int creaturesOn(int map) {
        return map == MAP_ID ? creatures.length : 0;
    }

    int objectsOn(int map) {
        return map == MAP_ID ? OBJECT_TYPES.length : 0;
    }

    /** The hero with this id, or null. */
    synchronized Hero heroById(int id) {
        for (int i = 0; i < heroes.size(); i++) {
            if (heroes.get(i).id == id) {
                return heroes.get(i);
            }
        }
        return null;
    }

    static int centre(int cell) {
        return cell * TILE + TILE / 2;
    }

    /** The battles' part (BattleJobs): asked for the trailing event of each map sync. */
    BattleJobs battles;

    /** The creature of this name on the map, or null. */
    Creature creature(String name) {
        for (int i = 0; i < creatures.length; i++) {
            if (creatures[i].name.equals(name)) {
                return creatures[i];
            }
        }
        return null;
    }

    private static String key(String name) {
        return name.trim().toLowerCase();
    }

    private Hero newHero(String name, int race, int gender, int x, int y) {
        Hero hero = new Hero(heroes.size() + 1, name, race, gender, x, y);
        heroes.add(hero);
        return hero;
    }

    /**
     * 1100040: U name, U password, ... (GameClient.requestSignIn). 1100001 z clearBan, i hero id = logged in;
     * 1100002 i reason: 2 no such name, 3 wrong password, 5 the hero is in game on another connection.
     */
    synchronized void login(Session session, DataInputStream req, DataOutputStream out) throws IOException {
        String name = req.readUTF();
        String password = req.readUTF();
        Account account = accounts.get(key(name));
        int reason = account == null ? 2 : !account.password.equals(password) ? 3
                : account.session != null && account.session != session ? 5 : 0;
        if (reason != 0) {
            out.writeInt(1100002);
            out.writeInt(reason);
            return;
        }
        bind(session, account);
        out.writeInt(1100001);
        out.writeBoolean(false);
        out.writeInt(account.hero.id); // the hero's id (Strategy.id: squad, battle join)
    }

    /**
     * 1100050: U name, U password, U device, L ban, i, i gender, i race, ...
     * (GameClient.requestRegistration). 1100011 z clearBan = registered and logged in; 1100012 U a
     * free name when the name is taken.
     */
    synchronized void register(Session session, DataInputStream req, DataOutputStream out) throws IOException {
        String name = req.readUTF().trim();
        String password = req.readUTF();
        req.readUTF();
        req.readLong();
        req.readInt();
        int gender = req.readInt();
        int race = req.readInt();
        String master = "";
        if (req.available() > 0) { // U build info, z, U build, z, z, U contact, then U Master-Player
            req.readUTF();
            req.readBoolean();
            req.readUTF();
            req.readBoolean();
            req.readBoolean();
            req.readUTF();
            master = req.readUTF();
        }
        if (accounts.containsKey(key(name))) {
            int n = 1;
            while (accounts.containsKey(key(name + n))) {
                n++;
            }
            out.writeInt(1100012);
            out.writeUTF(name + n);
            return;
        }
        Hero hero = newHero(name, Math.max(0, Math.min(RACES - 1, race)), gender == 1 ? 1 : 0, centre(2), centre(2));
        hero.master = master;
        Account account = new Account(name, password, hero);
        accounts.put(key(name), account);
        bind(session, account);
        out.writeInt(1100011);
        out.writeBoolean(false);
    }

    private void bind(Session session, Account account) {
        if (session.account != null && session.account != account) {
            release(session);
        }
        session.account = account;
        session.stateVersion = -1;
        session.chatRead = chat.size();
        account.session = session;
    }

    synchronized void leave(Session session) {
        release(session);
    }

    private void release(Session session) {
        if (session.account != null) {
            session.account.hero.inWorld = false;
            session.account.session = null;
            session.account = null;
        }
        session.shown = new ArrayList<Hero>();
        session.sentCells.clear();
    }

    /**
     * 1200000 + section (GameClient.loadCache, TileMap.loadStage: section 2..6 -> stage 1..5, 18 ->
     * 18, 8 -> 7, 19 -> 16 then fields then 6). The leading code is dropped by the client.
     */
    synchronized void mapSection(Session session, int section, DataOutputStream out) throws IOException {
        if (session.account == null) {
            out.writeInt(StandInServer.UNKNOWN);
            return;
        }
        Hero hero = session.account.hero;
        out.writeInt(StandInServer.MAP + 1);
        switch (section) {
            case 1: // position, the hero's id, player state, quests (none), records (none), cache key
                hero.inWorld = true;
                session.restAsked = System.currentTimeMillis();
                session.shown = new ArrayList<Hero>(); // the client starts its actors afresh
                session.sentCells.clear();
                session.named.clear();
                event(session, 1, notice("Вы пришли: " + MAP_TITLES[hero.map] + ".", NOTICE_MS));
                event(session, 7, WorldJobs.progress(hero)); // the experience within the level
                out.writeInt(hero.x);
                out.writeInt(hero.y);
                out.writeInt(hero.id); // the player's own id: a side of its deals (Strategy.currentId)
                playerState(session, hero, out);
                out.writeBoolean(true); // GameState.readQuests: s count, quests, z has active quest
                quests(hero, out);
                records(hero, out); // GameState.readRecords
                out.writeUTF(dataVersion);
                out.writeInt(hero.map + 1); // the map's version: the client caches each location apart
                out.writeLong(mapChecksum[hero.map]);
                break;
            case 2: case 3: case 4: case 5: case 6: case 18:
                staticSection(hero.map, section, out);
                break;
            case 8: // stage 7: n (= creature count), [i id, z enabled, i level, z locked, i x, i y]
                out.writeInt(creaturesOn(hero.map));
                for (int i = 0; i < creaturesOn(hero.map); i++) {
                    Creature c = creatures[i];
                    out.writeInt(c.id);
                    out.writeBoolean(c.enabled);
                    out.writeInt(c.level);
                    out.writeBoolean(false);
                    out.writeInt(c.x);
                    out.writeInt(c.y);
                }
                break;
            case 19: // stage 16: object states; GameClient.loadCache's fields; stage 6
                out.writeInt(objectsOn(hero.map));
                for (int i = 0; i < objectsOn(hero.map); i++) {
                    out.writeInt(objectStates[i]);
                }
                out.writeInt(0);
                out.writeUTF(""); // playerTitle
                out.writeUTF("");
                out.writeUTF(hero.name); // playerNickname
                out.writeUTF("");
                out.writeBoolean(false); // bonusEnabled
                out.writeBoolean(false);
                out.writeInt(TILE); // gridWidth, gridHeight
                out.writeInt(TILE);
                out.writeUTF(""); // regionsUser
                boolean bridge = hero.map == MAP_ID && objectStates[LEVER] != 0; // stage 6: n [i col, i row, i decoration] blocks
                out.writeInt(bridge ? WorldJobs.LEVER_TILES.length : 0);
                for (int i = 0; bridge && i < WorldJobs.LEVER_TILES.length; i++) {
                    for (int k = 0; k < 3; k++) {
                        out.writeInt(WorldJobs.LEVER_TILES[i][k]);
                    }
                }
                out.writeShort(0); // m [s, s, s] entities
                out.writeUTF(MAP_NAMES[hero.map]);
                out.writeBoolean(true); // isLoaded
                out.writeBoolean(false); // hasBorder
                out.writeBoolean(false); // isDirty
                break;
            default:
                System.out.println("map section " + section + " not served");
                break;
        }
    }

    /** The map sections that never change (the client may cache 2..6 and 18). */
    private void staticSection(int map, int section, DataOutputStream out) throws IOException {
        switch (section) {
            case 2: // stage 1: layers, timeout ms, short timeout ms, flags, i, labels, spawn points, 4 edges
                out.writeInt(1);
                out.writeInt(30000);
                out.writeInt(3000);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(0);
                out.writeBoolean(map == MAP_ID); // edge 0 (east): to the second location
                out.writeBoolean(map == MAP_ID); // edge 1 (south): open from level SOUTH_LEVEL
                out.writeBoolean(map == SECOND_MAP); // edge 2 (west): back to the first
                out.writeBoolean(false);
                break;
            case 3: // stage 2: cols, rows, then per column land ids, then per column decorations (-1 none)
                out.writeInt(COLS);
                out.writeInt(ROWS);
                for (int pass = 0; pass < 2; pass++) {
                    out.writeInt(0);
                    for (int x = 0; x < COLS; x++) {
                        out.writeInt(0);
                        for (int y = 0; y < ROWS; y++) {
                            out.writeShort(pass == 0 ? 0 : -1);
                        }
                    }
                }
                break;
            case 4: // stage 3: two passes of per column, per cell (i, s, s) edge pieces, none
                for (int pass = 0; pass < 2; pass++) {
                    out.writeInt(0);
                    for (int x = 0; x < COLS; x++) {
                        out.writeInt(0);
                        for (int y = 0; y < ROWS; y++) {
                            out.writeInt(0);
                            out.writeShort(-1);
                            out.writeShort(-1);
                        }
                    }
                }
                break;
            case 5: // stage 4: per cell no placed decorations, then the map objects (MapObject.read)
                for (int i = 0; i < COLS * ROWS; i++) {
                    out.writeShort(0);
                }
                out.writeInt(objectsOn(map));
                for (int n = 0; n < objectsOn(map); n++) {
                    int type = OBJECT_TYPES[n];
                    out.writeShort(type == 0 ? MONSTER_OBJECT_COL : n == WELL ? WELL_COL : n); // tile x, y
                    out.writeShort(type == 0 ? MONSTER_OBJECT_ROW : n == WELL ? WELL_ROW : ROWS - 2);
                    out.writeShort(-1); // no sprite
                    out.writeShort(-1);
                    out.writeShort(0); // height, hit radius
                    out.writeShort(OBJECT_REACH);
                    out.writeInt(0);
                    out.writeShort(type);
                    out.writeShort(n == WELL ? QUEST_ZONE : 0); // link: the 409's zone
                    out.writeUTF(type == 0 ? "monster" : n == ELDER ? ELDER_LABEL : ""); // label: the monster's name, the elder's
                    out.writeShort(0); // state: section 19 sends the current one
                    out.writeUTF("");
                    out.writeUTF("object" + type); // the name the object requests send
                    if (type == 402) {
                        out.writeBoolean(false);
                        out.writeShort(0);
                    } else if (type == 404 || type == 405) {
                        out.writeBoolean(false);
                    }
                }
                break;
            case 6: // stage 5: creatures, Entity.load(in, true, true)
                out.writeInt(creaturesOn(map));
                for (int i = 0; i < creaturesOn(map); i++) {
                    creatureRecord(creatures[i], true, out);
                }
                break;
            case 18: // TriggerGroup(in, i): U, U, U, b mode, s delay, z, z, s conditions; two zones for 409:
                // the elder's, whose one condition is a quest for heroes from level SOUTH_LEVEL ('level too
                // low' below), and the well's
                out.writeShort(2);
                for (int zone = 0; zone < 2; zone++) {
                    out.writeUTF("zone" + zone);
                    out.writeUTF("");
                    out.writeUTF("");
                    out.writeByte(0);
                    out.writeShort(54);
                    out.writeBoolean(false);
                    out.writeBoolean(false);
                    out.writeShort(zone == 0 ? 1 : 0);
                    if (zone == 0) {
                        questHeader(out, 0, SOUTH_QUEST_ROW, "Поход на юг", "Разведай земли за южным проходом.", SOUTH_LEVEL, "");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The full player-state block (Strategy.readStrategy, readBody): i version, z full, then the hero.
     * Each one sent is numbered one above the last, since the client applies only version + 1 once
     * it holds a state.
     */
    static void playerState(Session session, Hero hero, DataOutputStream out) throws IOException {
        session.sentState = WorldJobs.stateKey(hero);
        out.writeInt(++session.stateVersion);
        out.writeBoolean(true);
        out.writeUTF(hero.name);
        out.writeByte(hero.race); // kind: the race the skills' level needs are per
        out.writeShort(hero.level); // income: the level the skills and quests compare with
        out.writeInt(hero.gold);
        out.writeInt(hero.experience); // totalA: the experience in all, whose growth the client shows after a battle
        out.writeShort(hero.skillPoints); // totalB: skill points to learn with
        out.writeUTF(""); // description
        out.writeInt(hero.crystals);
        appearance(out);
        out.writeByte(hero.gender); // spreadA: the gender (the shop's menu 82, the race list 2)
        out.writeInt(0);
        out.writeByte(hero.skills.length); // unit counts: the skill levels learnt
        for (int i = 0; i < hero.skills.length; i++) {
            out.writeShort(hero.skills[i]);
        }
        HeroJobs.Item pet = HeroJobs.pet(hero);
        out.writeByte(pet == null ? 0 : 1); // schedule: the summoned pet, i body, i head, i amount (UnitTypes.drawUnit)
        if (pet != null) {
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(1);
        }
        out.writeInt(0); // reserve, stock
        out.writeInt(0);
        ShopJobs.writeServices(hero, out); // bonus .. boostTime: places bought, heroism, safety
        out.writeInt(0); // power
        out.writeShort(hero.items.size()); // effects: the items (Strategy.readEffect)
        for (int i = 0; i < hero.items.size(); i++) {
            hero.items.get(i).write(hero, out);
        }
        out.writeInt(0); // range
        out.writeInt(BattleJobs.HEALTH); // maxIncome: the health (the status 72, the HUD's bar)
        for (int i = 0; i < 9; i++) { // maxA..C, limitA..D, baseB, baseC
            out.writeInt(0);
        }
        out.writeInt(WALK_MS); // intervalMs: ms a pixel of the hero's walk
        out.writeInt(0);
        out.writeInt(0);
        out.writeBoolean(false); // ready
        out.writeInt(BattleJobs.HEALTH); // incomeRate: the health now, whole between battles
        out.writeInt(0);
        SocialJobs.socialBlock(hero, out); // title (clan), mode (squad role), counter (unread privates), flagF
        out.writeByte(hero.skills.length); // unit bonuses: none over the skill levels
        for (int i = 0; i < hero.skills.length; i++) {
            out.writeShort(0);
        }
        out.writeInt(0); // score
        out.writeByte(0); // records
        out.writeBoolean(hero.refuseDeals); // locked, paused, enabled: the refusals (settings flags 0, 1, 2)
        out.writeBoolean(hero.refuseAttacks);
        out.writeBoolean(hero.refuseGroup);
        out.writeByte(1); // speed
        out.writeBoolean(hero.minimap); // visible: the minimap (settings flag 5)
        out.writeByte(hero.level);
        ShopJobs.writeDeals(hero, out); // deals
    }

    /** Whether a client plays the hero now (the stand-in's own hero has none). */
    synchronized boolean online(Hero hero) {
        Account account = accounts.get(key(hero.name));
        return account != null && account.session != null;
    }

    /** Character2.read: b skill, 17 s stage ids; -1 = none (no sprite stages are served). */
    static void appearance(DataOutputStream out) throws IOException {
        out.writeByte(-1);
        for (int i = 0; i < 17; i++) {
            out.writeShort(-1);
        }
    }

    /**
     * 1400000 (GlobalMapThread.tick): b flags, [bit 0: z changed [z has [U, s, s]]], [bit 1: s n,
     * n s], L ms, z viewport changed, z full sync wanted, PATH walked = s n [s x, s y, i ms, b
     * facing]. The walk moves the hero; a cell off the map or farther than the hero walks in its ms
     * gets 1400113 i x, i y (the position the stand-in keeps). 1400001 answers with the other heroes
     * on the map as actors (the cells walked since the last sync, then the cell held), b 0 (no
     * records), then one server event (i id + payload) or i 9 (none); 1400002 when none of it
     * changed since the last one.
     */
    synchronized void sync(Session session, DataInputStream req, DataOutputStream out) throws IOException {
        if (session.account == null || !session.account.hero.inWorld) {
            out.writeInt(StandInServer.UNKNOWN);
            return;
        }
        Hero hero = session.account.hero;
        int flags = req.readByte();
        if ((flags & 1) != 0 && req.readBoolean()) { // the quest the player tracks now (GameState.writeActiveQuest)
            boolean quest = req.readBoolean();
            String map = quest ? req.readUTF() : "";
            int zone = quest ? req.readShort() : -1;
            int row = quest ? req.readShort() : -1;
            tracked.put(hero, Boolean.valueOf(map.equals(MAP_NAME) && zone == QUEST_ZONE && row == QUEST_ROW));
        }
        if ((flags & 2) != 0) { // the quest objects the client counted (QuestActionHandler.checkQuestCompletion)
            boolean counted = false;
            for (int n = req.readShort(); n > 0; n--) {
                counted |= req.readShort() == ELDER && hero.map == MAP_ID && questOf(hero) == 1 && visited.add(hero);
            }
            if (counted) {
                questEvent(session, hero);
            }
        }
        req.readLong();
        boolean names = req.readBoolean();
        if (req.readBoolean()) {
            session.shown = new ArrayList<Hero>();
        }
        boolean fix = false;
        for (int n = req.readShort(); n > 0; n--) {
            int x = req.readShort();
            int y = req.readShort();
            int ms = req.readInt();
            int facing = req.readByte();
            if (x < 0 || y < 0 || x >= COLS * TILE || y >= ROWS * TILE
                    || Math.abs(x - hero.x) + Math.abs(y - hero.y) > Math.max(0, ms) / WALK_MS + TILE) {
                fix = true;
            } else if (x != hero.x || y != hero.y || ms > 0) {
                hero.x = x;
                hero.y = y;
                hero.path.add(new int[] {x, y, ms, facing});
            }
        }
        trim(hero);
        if (fix) {
            out.writeInt(1400113);
            out.writeInt(hero.x);
            out.writeInt(hero.y);
            return;
        }
        roam(System.currentTimeMillis());
        if (shop != null) {
            shop.news(session, hero);
        }
        if (jobs != null) {
            jobs.events(session, hero, System.currentTimeMillis());
        }
        List<Hero> actors = new ArrayList<Hero>();
        for (int i = 0; i < heroes.size(); i++) {
            Hero other = heroes.get(i);
            if (other != hero && other.inWorld && other.map == hero.map) {
                actors.add(other);
            }
        }
        boolean news = !session.events.isEmpty() || session.walk != null || !actors.equals(session.shown)
                || names && !session.named.containsAll(actors);
        for (int i = 0; i < actors.size(); i++) {
            Integer sent = session.sentCells.get(actors.get(i));
            news |= sent == null || sent.intValue() < actors.get(i).dropped + actors.get(i).path.size();
            news |= !Integer.valueOf(kind(hero, actors.get(i))).equals(session.sentKinds.get(actors.get(i)));
        }
        if (!news) {
            out.writeInt(1400002);
            return;
        }
        out.writeInt(1400001);
        out.writeInt(actors.size());
        for (int i = 0; i < actors.size(); i++) {
            Hero other = actors.get(i);
            int index = session.shown.indexOf(other);
            int end = other.dropped + other.path.size();
            Integer sent = session.sentCells.get(other);
            int from = index < 0 || sent == null ? end - 1 : Math.max(sent.intValue(), other.dropped);
            out.writeShort(index);
            out.writeInt(0); // base index
            int kind = kind(hero, other);
            out.writeShort(kind >> 1); // unit type: 6 a hero in a battle, which a tap challenges (1323000)
            out.writeInt(0);
            out.writeShort(0);
            out.writeShort(WALK_MS);
            out.writeBoolean(false); // not an enemy
            out.writeBoolean((kind & 1) != 0); // Actor.talkable: the viewer may attack it once it reaches it
            out.writeInt(other.id);
            out.writeBoolean(true);
            appearance(out);
            if (HeroJobs.pet(other) == null) {
                out.writeShort(-1); // no rank, no group
            } else { // the summoned pet: rank = body, group = head (UnitTypes.drawUnit)
                out.writeShort(0);
                out.writeShort(0);
            }
            out.writeInt(0);
            out.writeShort(end - from + 1);
            for (int c = from; c <= end; c++) { // the cells walked since the last sync, then the one it holds
                int[] cell = other.path.get(Math.min(c, end - 1) - other.dropped);
                out.writeShort(cell[0]);
                out.writeShort(cell[1]);
                out.writeInt(c == end ? HOLD_MS : index < 0 ? 0 : cell[2]);
                out.writeByte(cell[3]);
            }
            if (names) {
                if (index >= 0) {
                    out.writeBoolean(true);
                }
                out.writeUTF(other.name);
                out.writeUTF("");
                session.named.add(other);
            } else if (index < 0) {
                session.named.remove(other);
            }
            session.sentCells.put(other, Integer.valueOf(end));
            session.sentKinds.put(other, Integer.valueOf(kind));
        }
        session.shown = actors;
        out.writeByte(0);
        if (battles != null && battles.event(session, out)) {
            return;
        }
        if (!session.events.isEmpty()) {
            out.write(session.events.remove(0));
        } else if (session.walk != null) {
            out.write(session.walk);
            session.walk = null;
        } else {
            out.writeInt(9);
        }
    }

    /** Another hero's unit type (6 in a battle, else 0) times two, plus one when the viewer may attack it. */
    private int kind(Hero viewer, Hero other) {
        return battles == null ? 0 : (battles.fighting(other) ? 12 : 0) + (battles.attackable(viewer, other) ? 1 : 0);
    }

    private static void trim(Hero hero) {
        while (hero.path.size() > PATH_KEEP) {
            hero.path.remove(0);
            hero.dropped++;
        }
    }

    /** Milliseconds between the resident's steps and between the monster's walks. */
    static final int RESIDENT_STEP_MS = 1500, MONSTER_STEP_MS = 4000;
    private long residentMoved, monsterMoved;

    /**
     * The stand-in's own walkers: the resident hero paces one cell to and fro (the syncs carry its
     * cells), the monster walks between its waypoint and the cell west of it (event 10 to each
     * client on its map: i creature, i 1, i x, i y).
     */
    private void roam(long now) throws IOException {
        Hero resident = heroes.get(0);
        if (now - residentMoved >= RESIDENT_STEP_MS && resident.inWorld && sessionOf(resident) == null) {
            residentMoved = now;
            int x = resident.x == centre(5) ? centre(6) : centre(5);
            resident.path.add(new int[] {x, resident.y, Math.abs(x - resident.x) * WALK_MS, x > resident.x ? 0 : 1});
            resident.x = x;
            trim(resident);
        }
        Creature monster = creatures[0];
        if (now - monsterMoved >= MONSTER_STEP_MS && monster.enabled) {
            monsterMoved = now;
            monster.x = monster.x == monster.homeX ? monster.homeX - TILE : monster.homeX;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream event = new DataOutputStream(bytes);
            event.writeInt(0);
            event.writeInt(1);
            event.writeInt(monster.x);
            event.writeInt(monster.y);
            eventToMap(MAP_ID, 10, bytes.toByteArray());
        }
        for (int i = 0; i < creatures.length; i++) {
            if (!creatures[i].enabled && battles != null && battles.alive(creatures[i])) {
                // back after RESPAWN_MS: event 10 with count 0 and the full record of
                // Entity.load(in, false, false), which enables it on the clients again
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream event = new DataOutputStream(bytes);
                event.writeInt(i);
                event.writeInt(0);
                creatureRecord(creatures[i], false, event);
                eventToMap(MAP_ID, 10, bytes.toByteArray());
            }
        }
    }

    /**
     * A creature's record as Entity.load reads it: with its route (the static section 6) or
     * without (event 10's full record).
     */
    private static void creatureRecord(Creature c, boolean route, DataOutputStream out) throws IOException {
        boolean stands = c.monster || c.talk.length() > 0;
        out.writeUTF(c.name);
        out.writeUTF(c.talk); // what it says when it catches a hero; "" bursts
        out.writeUTF(c.monster ? "" : "no"); // "no": it does not act
        if (route) {
            // waypoints: x, y, wait, bubble ms, z bubble, U text, z last. The monster and the
            // guard stand at one (the stand-in walks the monster, event 10); the NPC paces between
            // two cells and greets who passes by at each
            out.writeInt(stands ? 1 : 2);
            for (int w = 0; w < (stands ? 1 : 2); w++) {
                out.writeInt(c.homeX + w * TILE);
                out.writeInt(c.y);
                out.writeInt(stands ? 0 : GREETING_MS);
                out.writeInt(stands ? 0 : GREETING_MS);
                out.writeBoolean(!stands);
                out.writeUTF(stands ? "" : GREETING);
                out.writeBoolean(stands);
            }
        }
        out.writeBoolean(c.enabled);
        if (route) {
            out.writeInt(stands ? 1 : 0); // route: the monster and the guard idle, the NPC patrols
        }
        out.writeInt(0); // body, head (the one of each in the static data)
        out.writeInt(0);
        if (route) {
            out.writeInt(stands ? 0 : WALK_MS); // speed (ms a step), range
            out.writeInt(0);
        }
        out.writeInt(c.monster ? 2 : 1); // reaction: 2 approaches
        out.writeInt(0);
        out.writeInt(c.monster ? c.level : 0); // level shown on monsters only
        out.writeBoolean(false);
        out.writeInt(0);
    }

    /** The locations' names for their notices, and how long a notice shows (event 1). */
    static final String[] MAP_TITLES = {"Придорожье", "Заречье"};
    static final int NOTICE_MS = 3000;
    /** The index of the lever (type 406) among the first location's objects. */
    static final int LEVER = 5;

    /** Event 1's payload: U text, i ms. */
    static byte[] notice(String text, int ms) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(text);
        out.writeInt(ms);
        return bytes.toByteArray();
    }

    /** Queues server event id (GlobalMapThread's trailing event) with its payload for a session. */
    static void event(Session session, int id, byte[] payload) {
        byte[] event = new byte[4 + payload.length];
        event[0] = (byte) (id >>> 24);
        event[1] = (byte) (id >>> 16);
        event[2] = (byte) (id >>> 8);
        event[3] = (byte) id;
        System.arraycopy(payload, 0, event, 4, payload.length);
        if (id == 10 && payload.length == 16) { // the monster's walk (roam): only its newest waits
            session.walk = event;
            return;
        }
        session.events.add(event);
    }

    void eventToMap(int map, int id, byte[] payload) {
        eventToMap(map, id, payload, null);
    }

    /** The event to each client on the map but one (null: all). */
    void eventToMap(int map, int id, byte[] payload, Session but) {
        for (Account account : accounts.values()) {
            if (account.session != null && account.session != but && account.hero.inWorld && account.hero.map == map) {
                event(account.session, id, payload);
            }
        }
    }

    /**
     * The quest the 402 object gives and the 409 object (zone 0) takes back: its header names the
     * map (label), the zone (col) and the quest (row). 0 = not taken, 1 = taken, 2 = handed in.
     */
    static final int QUEST_ROW = 1, SOUTH_QUEST_ROW = 2, QUEST_REWARD = 200;
    static final String QUEST_TITLE = "Весть старосте", QUEST_TEXT = "Передай весть старосте у дороги и вернись к колодцу.";
    /**
     * The quest is handed in at the well (the 409 object WELL, zone QUEST_ZONE) once the hero has
     * been to the elder (the 409 object ELDER, zone 0, labelled ELDER_LABEL: the quest's place to
     * visit, Header.visitRequirements).
     */
    static final int QUEST_ZONE = 1, ELDER = 8, WELL = 10, WELL_COL = 2, WELL_ROW = 4;
    static final String ELDER_LABEL = "староста";
    final Map<Hero, Integer> quests = new HashMap<Hero, Integer>();
    /** The heroes whose visit to the elder the map sync counted (the quest's place visited). */
    final java.util.Set<Hero> visited = new java.util.HashSet<Hero>();
    /** Whether the player tracks the taken quest (the map sync's flag bit 0); a taken quest is tracked. */
    final Map<Hero, Boolean> tracked = new HashMap<Hero, Boolean>();

    int questOf(Hero hero) {
        Integer state = quests.get(hero);
        return state == null ? 0 : state.intValue();
    }

    /**
     * GameState.readQuests: s n, [RuleSet]*n, z has active quest [NPOS]; the quest the player
     * tracks. RuleSet: header, L duration, z closed, SaveState (i -1: none), 5 tables (kills,
     * collects, visits and the objects visited per map, gathers: the elder once counted), 6 rule
     * matrices (the visit rule's target: code 6, the 409 of its label), codes (once it can be
     * handed in: 6, the 409 of its zone).
     */
    void quests(Hero hero, DataOutputStream out) throws IOException {
        boolean taken = questOf(hero) == 1;
        out.writeShort(taken ? 1 : 0);
        if (taken) {
            questHeader(out, QUEST_ZONE, QUEST_ROW, QUEST_TITLE, QUEST_TEXT, 0, ELDER_LABEL);
            out.writeLong(0L);
            out.writeBoolean(false);
            out.writeInt(-1);
            boolean been = visited.contains(hero);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(been ? 1 : 0);
            if (been) {
                out.writeUTF(ELDER_LABEL);
                out.writeShort(1);
            }
            out.writeShort(been ? 1 : 0);
            if (been) {
                out.writeUTF(MAP_NAME);
                out.writeShort(1);
                out.writeShort(ELDER);
            }
            out.writeShort(0);
            out.write(new byte[] {0, 0, 0, 0, 1, 1, 6, 0, 1, 6});
        }
        boolean active = taken && !Boolean.FALSE.equals(tracked.get(hero));
        out.writeBoolean(active);
        if (active) {
            out.writeUTF(MAP_NAME);
            out.writeShort(QUEST_ZONE);
            out.writeShort(QUEST_ROW);
        }
    }

    /** Queues event 21 (GameState.readQuests) with the hero's quests as they stand now. */
    void questEvent(Session session, Hero hero) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        quests(hero, new DataOutputStream(bytes));
        event(session, 21, bytes.toByteArray());
    }

    /** GameState.readRecords: s n, [U col:row, NPOS]*n, the quests handed in. */
    void records(Hero hero, DataOutputStream out) throws IOException {
        boolean done = questOf(hero) == 2;
        out.writeShort(done ? 1 : 0);
        if (done) {
            out.writeUTF(QUEST_ZONE + ":" + QUEST_ROW);
            out.writeUTF(MAP_NAME);
            out.writeShort(QUEST_ZONE);
            out.writeShort(QUEST_ROW);
        }
    }

    /**
     * Header.readFrom: NPOS (U map, s zone, s quest), ranges N, O, P, U (minN = the level asked),
     * b 0 types, b 0 counters, U title, U text, i time, z free, then empty lists and zero values
     * up to i rewardCoins = QUEST_REWARD, U hint "" (the quest is found by its map and zone); a
     * place to visit, when one is named, is a 409 object of that label on this map, once.
     */
    static void questHeader(DataOutputStream out, int zone, int row, String title, String text, int minLevel,
            String visit) throws IOException {
        out.writeUTF(MAP_NAME);
        out.writeShort(zone);
        out.writeShort(row);
        int[] ranges = {minLevel, 99999, 0, 99999, 0, 99999, 0, 99999};
        for (int i = 0; i < ranges.length; i++) {
            out.writeInt(ranges[i]);
        }
        out.writeByte(0);
        out.writeByte(0);
        out.writeUTF(title);
        out.writeUTF(text);
        out.writeInt(0); // time limit
        out.writeBoolean(false); // not free: once handed in it is not offered again
        out.writeShort(0); // obtain items
        out.writeBoolean(false); // secret
        out.writeShort(0); // give items
        out.writeBoolean(false); // boss
        out.writeShort(0); // level range
        out.writeShort(0); // kills
        out.writeInt(0); // min gold, min crystals
        out.writeInt(0);
        out.writeBoolean(false);
        out.writeShort(0); // items held, collected
        out.writeShort(0);
        out.writeShort(visit.length() > 0 ? 1 : 0); // places to visit: U name, s count, s n [U map, z no area]
        if (visit.length() > 0) {
            out.writeUTF(visit);
            out.writeShort(1);
            out.writeShort(1);
            out.writeUTF(MAP_NAME);
            out.writeBoolean(false);
        }
        out.writeInt(QUEST_REWARD); // reward coins, energy, mana, caps
        for (int i = 0; i < 4; i++) {
            out.writeInt(0);
        }
        out.writeShort(0); // drops
        out.writeShort(0); // scale stat
        out.writeBoolean(false);
        out.writeLong(0L); // safety
        out.writeByte(0); // heroism type, duration
        out.writeLong(0L);
        out.writeInt(0); // capacity bonus
        out.writeShort(0); // gathered, reward items
        out.writeShort(0);
        out.writeUTF(""); // transfer tag, target
        out.writeUTF("");
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(-1); // no aura
        out.writeBoolean(false);
        out.writeUTF(""); // hint
        out.writeBoolean(false);
    }

    /** The session of the account whose hero this is, or null. */
    Session sessionOf(Hero hero) {
        for (Account account : accounts.values()) {
            if (account.hero == hero) {
                return account.session;
            }
        }
        return null;
    }

    /**
     * 1421000 U text (GameClient.fetchMessages; "" polls): a text is added to the chat under the
     * hero's name. 1421001 z no title, z unread private mail (SocialJobs), n:i lines new to this client;
     * SocialJobs answers for a session in the clan, squad or a private channel.
     */
    synchronized void chat(Session session, String text, DataOutputStream out) throws IOException {
        if (session.account == null) {
            out.writeInt(StandInServer.UNKNOWN);
            return;
        }
        if (social != null && social.chat(session, text, out)) {
            return;
        }
        if (text.trim().length() > 0) {
            chat.add(session.account.name + ": " + text);
        }
        out.writeInt(1421001);
        out.writeBoolean(false);
        out.writeBoolean(social != null && social.unreadMail(session.account.hero)); // z unread private mail
        out.writeInt(chat.size() - session.chatRead);
        for (int i = session.chatRead; i < chat.size(); i++) {
            out.writeUTF(chat.get(i));
        }
        session.chatRead = chat.size();
    }

    /** The lines in the general chat so far. */
    int chatSize() {
        return chat.size();
    }

    /** The part that answers the world's requests; it sends the map sync's events the state calls for. */
    WorldJobs jobs;

    /** The part that answers the social requests; it keeps the chat channels other than the general one. */
    SocialJobs social;

    /** The hero of that name (any case), or null. */
    synchronized Hero heroNamed(String name) {
        Account account = accounts.get(key(name));
        return account == null ? null : account.hero;
    }

    /** The heroes on the map of hero, hero left out. */
    synchronized List<Hero> heroesBeside(Hero hero) {
        List<Hero> near = new ArrayList<Hero>();
        for (int i = 0; i < heroes.size(); i++) {
            Hero other = heroes.get(i);
            if (other != hero && other.inWorld && other.map == hero.map) {
                near.add(other);
            }
        }
        return near;
    }

    /** All heroes, the stand-in's own included. */
    synchronized List<Hero> allHeroes() {
        return new ArrayList<Hero>(heroes);
    }
}
