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
    /** Map-object types the client acts on (QuestActionHandler.activate), one of each. */
    static final int FIRST_OBJECT_TYPE = 401, LAST_OBJECT_TYPE = 409;
    /** Cells of a hero's walk kept for other clients' map syncs. */
    static final int PATH_KEEP = 64;
    /** Milliseconds per pixel that the client's actors walk at (Actor.straightCost). */
    static final short WALK_MS = 29;

    static final class Hero {
        final int id;
        final String name;
        final int race, gender;
        int level = 1;
        /** The hero's purse: the profile's gold and crystals (Strategy.readBody). */
        int gold = 500, crystals = 5;
        int map = MAP_ID;
        int x, y;
        /** Set while the hero is on the map (entered by map section 1, left on disconnect). */
        boolean inWorld;
        /** Walked cells {x, y, ms, facing}; cells before dropped were trimmed. */
        final List<int[]> path = new ArrayList<int[]>();
        int dropped;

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
        final String password;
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
        int chatRead;
    }

    /** A creature on the map: section 6 gives its record, section 8 its state. */
    static final class Creature {
        final int id;
        final String name;
        final boolean monster;
        final int x, y;
        int level = 1;
        boolean enabled = true;

        Creature(int id, String name, boolean monster, int x, int y) {
            this.id = id;
            this.name = name;
            this.monster = monster;
            this.x = x;
            this.y = y;
        }
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final List<Hero> heroes = new ArrayList<Hero>();
    private final List<String> chat = new ArrayList<String>();
    private final Creature[] creatures = {
        new Creature(0, "monster", true, centre(7), centre(3)),
        new Creature(1, "npc", false, centre(3), centre(5))
    };
    private final int[] objectStates = new int[LAST_OBJECT_TYPE - FIRST_OBJECT_TYPE + 1];
    private final String dataVersion;
    private final long mapChecksum;

    World(int dataId) {
        dataVersion = Integer.toString(dataId);
        // A hero of the stand-in itself, so that the map shows another hero; no one knows its password.
        Hero resident = newHero("resident", 0, 0, centre(5), centre(2));
        resident.inWorld = true;
        accounts.put(key(resident.name), new Account(resident.name, Long.toString(System.nanoTime(), 36), resident));
        // The client reuses its cached sections 2, 3, 5 only when their Adler-32 (each without the
        // leading reply code) equals this checksum.
        Adler32 sum = new Adler32();
        int[] hashed = {2, 3, 5};
        for (int i = 0; i < hashed.length; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                staticSection(hashed[i], new DataOutputStream(bytes));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            sum.update(bytes.toByteArray());
        }
        mapChecksum = sum.getValue();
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

    /** The hero with this id, or this name, or null. */
    Hero hero(int id) {
        for (int i = 0; i < heroes.size(); i++) {
            if (heroes.get(i).id == id) {
                return heroes.get(i);
            }
        }
        return null;
    }

    Hero hero(String name) {
        Account account = accounts.get(key(name));
        return account == null ? null : account.hero;
    }

    /** The other heroes in the world on the hero's map. */
    List<Hero> heroesWith(Hero hero) {
        List<Hero> found = new ArrayList<Hero>();
        for (int i = 0; i < heroes.size(); i++) {
            Hero other = heroes.get(i);
            if (other != hero && other.inWorld && other.map == hero.map) {
                found.add(other);
            }
        }
        return found;
    }

    /** The player-state block of the session's hero (PSU in the battle replies). */
    void state(Session session, DataOutputStream out) throws IOException {
        playerState(session, session.account.hero, out);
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
     * 1100040: U name, U password, ... (GameClient.requestSignIn). 1100001 z clearBan, i = logged in;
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
        out.writeInt(0);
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
            case 1: // position, map, player state, quests (none), records (none), cache key
                hero.inWorld = true;
                out.writeInt(hero.x);
                out.writeInt(hero.y);
                out.writeInt(hero.map);
                playerState(session, hero, out);
                out.writeBoolean(true); // GameState.readQuests: s count, z has active quest
                out.writeShort(0);
                out.writeBoolean(false);
                out.writeShort(0); // GameState.readRecords
                out.writeUTF(dataVersion);
                out.writeInt(1);
                out.writeLong(mapChecksum);
                break;
            case 2: case 3: case 4: case 5: case 6: case 18:
                staticSection(section, out);
                break;
            case 8: // stage 7: n (= creature count), [i id, z enabled, i level, z locked, i x, i y]
                out.writeInt(creatures.length);
                for (int i = 0; i < creatures.length; i++) {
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
                out.writeInt(objectStates.length);
                for (int i = 0; i < objectStates.length; i++) {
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
                out.writeInt(0); // stage 6: n [i, i, i] blocks
                out.writeShort(0); // m [s, s, s] entities
                out.writeUTF(MAP_NAME);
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
    private void staticSection(int section, DataOutputStream out) throws IOException {
        switch (section) {
            case 2: // stage 1: layers, timeout ms, short timeout ms, flags, i, labels, spawn points, 4 edges
                out.writeInt(1);
                out.writeInt(30000);
                out.writeInt(3000);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(0);
                out.writeBoolean(true); // edge 0 (east) is the exit
                out.writeBoolean(false);
                out.writeBoolean(false);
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
                out.writeInt(objectStates.length);
                for (int type = FIRST_OBJECT_TYPE; type <= LAST_OBJECT_TYPE; type++) {
                    int n = type - FIRST_OBJECT_TYPE;
                    out.writeShort(n); // tile x, y
                    out.writeShort(ROWS - 2);
                    out.writeShort(-1); // no sprite
                    out.writeShort(-1);
                    out.writeShort(0); // height, hit radius
                    out.writeShort(0);
                    out.writeInt(0);
                    out.writeShort(type);
                    out.writeShort(0); // link: zone 0 for 409
                    out.writeUTF("object " + type);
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
                out.writeInt(creatures.length);
                for (int i = 0; i < creatures.length; i++) {
                    Creature c = creatures[i];
                    out.writeUTF(c.name);
                    out.writeUTF("");
                    out.writeUTF(c.monster ? "" : "no"); // "no": it does not act
                    out.writeInt(1); // one waypoint: x, y, wait, bubble ms, z bubble, U text, z last
                    out.writeInt(c.x);
                    out.writeInt(c.y);
                    out.writeInt(0);
                    out.writeInt(0);
                    out.writeBoolean(false);
                    out.writeUTF("");
                    out.writeBoolean(true);
                    out.writeBoolean(c.enabled);
                    out.writeInt(1); // route: idle
                    out.writeInt(0); // body, head (the one of each in the static data)
                    out.writeInt(0);
                    out.writeInt(0); // speed, range
                    out.writeInt(0);
                    out.writeInt(c.monster ? 2 : 1); // reaction: 2 approaches
                    out.writeInt(0);
                    out.writeInt(c.monster ? c.level : 0); // level shown on monsters only
                    out.writeBoolean(false);
                    out.writeInt(0);
                }
                break;
            case 18: // TriggerGroup(in, i): U, U, U, b mode, s delay, z, z, s conditions; one zone for 409
                out.writeShort(1);
                out.writeUTF("zone0");
                out.writeUTF("");
                out.writeUTF("");
                out.writeByte(0);
                out.writeShort(54);
                out.writeBoolean(false);
                out.writeBoolean(false);
                out.writeShort(0);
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
    private static void playerState(Session session, Hero hero, DataOutputStream out) throws IOException {
        out.writeInt(++session.stateVersion);
        out.writeBoolean(true);
        out.writeUTF(hero.name);
        out.writeByte(0); // kind
        out.writeShort(0); // income
        out.writeInt(hero.gold);
        out.writeInt(0);
        out.writeShort(0);
        out.writeUTF(""); // description
        out.writeInt(hero.crystals);
        appearance(out);
        out.writeByte(0);
        out.writeInt(0);
        out.writeByte(0); // unit counts
        out.writeByte(0); // scheduled items
        out.writeInt(0); // reserve, stock, bonus
        out.writeInt(0);
        out.writeInt(0);
        out.writeByte(0); // tier
        out.writeByte(-1); // no effect
        out.writeLong(0L);
        out.writeBoolean(false);
        out.writeLong(0L);
        out.writeInt(0); // power
        out.writeShort(0); // effects
        out.writeInt(0); // range
        for (int i = 0; i < 10; i++) { // maxIncome, maxA..C, limitA..D, baseB, baseC
            out.writeInt(0);
        }
        out.writeInt(1000); // intervalMs
        out.writeInt(0);
        out.writeInt(0);
        out.writeBoolean(false); // ready
        out.writeInt(0);
        out.writeInt(0);
        out.writeBoolean(false); // no title
        out.writeByte(0); // mode
        out.writeInt(0);
        out.writeBoolean(false);
        out.writeByte(0); // unit bonuses
        out.writeInt(0); // score
        out.writeByte(0); // records
        out.writeBoolean(false); // locked, paused
        out.writeBoolean(false);
        out.writeBoolean(true); // enabled
        out.writeByte(1); // speed
        out.writeBoolean(true); // visible
        out.writeByte(hero.level);
        out.writeShort(0); // deals
    }

    /** Character2.read: b skill, 17 s stage ids; -1 = none (no sprite stages are served). */
    private static void appearance(DataOutputStream out) throws IOException {
        out.writeByte(-1);
        for (int i = 0; i < 17; i++) {
            out.writeShort(-1);
        }
    }

    /**
     * 1400000 (GlobalMapThread.tick): b flags, [bit 0: z changed [z has [U, s, s]]], [bit 1: s n,
     * n s], L ms, z viewport changed, z full sync wanted, PATH walked = s n [s x, s y, i ms, b
     * facing]. The walk moves the hero. 1400001 answers with the other heroes on the map as actors,
     * b 0 (no records), i 9 (no event).
     */
    synchronized void sync(Session session, DataInputStream req, DataOutputStream out) throws IOException {
        if (session.account == null || !session.account.hero.inWorld) {
            out.writeInt(StandInServer.UNKNOWN);
            return;
        }
        Hero hero = session.account.hero;
        int flags = req.readByte();
        if ((flags & 1) != 0 && req.readBoolean() && req.readBoolean()) {
            req.readUTF();
            req.readShort();
            req.readShort();
        }
        if ((flags & 2) != 0) {
            for (int n = req.readShort(); n > 0; n--) {
                req.readShort();
            }
        }
        req.readLong();
        boolean names = req.readBoolean();
        if (req.readBoolean()) {
            session.shown = new ArrayList<Hero>();
        }
        for (int n = req.readShort(); n > 0; n--) {
            int x = Math.max(0, Math.min(COLS * TILE - 1, req.readShort()));
            int y = Math.max(0, Math.min(ROWS * TILE - 1, req.readShort()));
            int ms = req.readInt();
            int facing = req.readByte();
            if (x != hero.x || y != hero.y || ms > 0) {
                hero.x = x;
                hero.y = y;
                hero.path.add(new int[] {x, y, ms, facing});
            }
        }
        while (hero.path.size() > PATH_KEEP) {
            hero.path.remove(0);
            hero.dropped++;
        }
        List<Hero> actors = new ArrayList<Hero>();
        for (int i = 0; i < heroes.size(); i++) {
            Hero other = heroes.get(i);
            if (other != hero && other.inWorld && other.map == hero.map) {
                actors.add(other);
            }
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
            out.writeShort(0); // unit type
            out.writeInt(0);
            out.writeShort(0);
            out.writeShort(WALK_MS);
            out.writeBoolean(false); // not an enemy
            out.writeBoolean(false); // not hidden
            out.writeInt(other.id);
            out.writeBoolean(true);
            appearance(out);
            out.writeShort(-1); // no rank, no group
            out.writeInt(0);
            out.writeShort(end - from);
            for (int c = from; c < end; c++) {
                int[] cell = other.path.get(c - other.dropped);
                out.writeShort(cell[0]);
                out.writeShort(cell[1]);
                out.writeInt(index < 0 ? 0 : cell[2]);
                out.writeByte(cell[3]);
            }
            if (names) {
                if (index >= 0) {
                    out.writeBoolean(true);
                }
                out.writeUTF(other.name);
                out.writeUTF("");
            }
            session.sentCells.put(other, Integer.valueOf(end));
        }
        session.shown = actors;
        out.writeByte(0);
        if (battles != null && battles.event(session, out)) {
            return;
        }
        out.writeInt(9);
    }

    /**
     * 1421000 U text (GameClient.fetchMessages; "" polls): a text is added to the chat under the
     * hero's name. 1421001 z no title, z no unread mail, n:i lines new to this client.
     */
    synchronized void chat(Session session, String text, DataOutputStream out) throws IOException {
        if (session.account == null) {
            out.writeInt(StandInServer.UNKNOWN);
            return;
        }
        if (text.trim().length() > 0) {
            chat.add(session.account.name + ": " + text);
        }
        out.writeInt(1421001);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeInt(chat.size() - session.chatRead);
        for (int i = session.chatRead; i < chat.size(); i++) {
            out.writeUTF(chat.get(i));
        }
        session.chatRead = chat.size();
    }
}
