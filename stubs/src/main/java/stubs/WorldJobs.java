/*
 * Stand-in for the game's server, which can't be had. This part answers the requests of the world: walking extras, locations, map objects, quests, server events
 * from the state that World keeps.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class WorldJobs {

    /** Gold a quest of the 402 object costs; gold the 404 entry costs; gold the 403 reward costs a level-1 hero. */
    static final int QUEST_PRICE = 100, ENTRY_PRICE = 50, REWARD_PRICE = 200;
    /** The kind (item stamp) of the 403 object's reward. */
    static final int TAME_BEAST = 109;
    /** Gold found at the 401 object. */
    static final int FOUND_GOLD = 50;
    /** Where the 405 object carries the hero (cell). */
    static final int MOVE_COL = 4, MOVE_ROW = 1;
    /** Cells the 406 object (a lever) lays a bridge on: col, row, decoration. */
    static final int[][] LEVER_TILES = {{5, 4, 0}, {6, 4, 0}};

    /**
     * The map creatures' chase values of the constants reply (GameClient.loadConstants, after the
     * stat texts: Entity.catchRangeSq, loseRangeSq, escapeRatio, routes): a creature catches the
     * hero CATCH_RANGE pixels near; one that has been evaded notices the hero again LOSE_RANGE away;
     * a chaser turns back past ESCAPE_RATIO tenths of its sight range; one random route of
     * {dx, dy, ms to wait} points.
     */
    static final int CATCH_RANGE = 18, LOSE_RANGE = 72, ESCAPE_RATIO = 15;
    static final int[][][] ROUTES = {{{0, 0, 1000}, {World.TILE, 0, 1000}}};

    /** Writes constant index (StaticData.CONSTANTS) and returns true, or false for one another part writes. */
    static boolean constant(int index, DataOutputStream out) throws IOException {
        switch (index) {
            case 9: out.writeInt(CATCH_RANGE * CATCH_RANGE); return true;
            case 10: out.writeInt(LOSE_RANGE * LOSE_RANGE); return true;
            case 11: out.writeInt(ESCAPE_RATIO); return true;
            case 12: // n:i routes, each n:i points, each n:i values
                out.writeInt(ROUTES.length);
                for (int r = 0; r < ROUTES.length; r++) {
                    out.writeInt(ROUTES[r].length);
                    for (int p = 0; p < ROUTES[r].length; p++) {
                        out.writeInt(ROUTES[r][p].length);
                        for (int v = 0; v < ROUTES[r][p].length; v++) {
                            out.writeInt(ROUTES[r][p][v]);
                        }
                    }
                }
                return true;
            default:
                return false;
        }
    }

    private final World world;

    WorldJobs(World world) {
        this.world = world;
        world.jobs = this;
    }

    /** How long a hero plays before the rest prompt (event 12), and the letters it asks for. */
    static final long REST_MS = 2 * 60 * 60 * 1000L;
    static final String REST_LETTERS = "АБВГДЕЖИКЛМНОПРСТУФ";

    /** The hero's purse and level, as the player state carries them. */
    static String stateKey(World.Hero hero) {
        return hero.gold + ":" + hero.crystals + ":" + hero.level + ":" + hero.items.size(); // a thing got in a deal too
    }

    /**
     * The map sync's events that the state calls for (World.sync, before it answers), each queued
     * only when none waits, so that it goes out in this very answer:
     * 100 U text, player state = the hero's gold grew since the client's last player state (a lot
     * sold on the market, a deal closed) with the sum; 6 player state, z false (no quests) = its
     * purse, level or things changed otherwise (a price paid with no state in the answer);
     * 8 z, z, z, z = the HUD's location chat, clan chat, mail and squad chat icons blink: the first
     * when the general chat has lines this client has not read (the other channels are SocialJobs');
     * 12 U letter = the hero has played REST_MS since entering or the last prompt (178 asks it
     * to type the letter to go on).
     */
    void events(World.Session session, World.Hero hero, long now) throws IOException {
        if (!session.events.isEmpty()) {
            return;
        }
        if (session.sentState != null && !session.sentState.equals(stateKey(hero))) {
            int grew = hero.gold - Integer.parseInt(session.sentState.substring(0, session.sentState.indexOf(':')));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream event = new DataOutputStream(bytes);
            if (grew > 0) {
                event.writeUTF("Получено " + grew + " золота.");
            }
            World.playerState(session, hero, event);
            if (grew <= 0) {
                event.writeBoolean(false);
            }
            World.event(session, grew > 0 ? 100 : 6, bytes.toByteArray());
        } else if (world.chatSize() > Math.max(session.chatRead, session.chatSignalled)) {
            session.chatSignalled = world.chatSize(); // new lines in the general chat: its HUD icon blinks
            World.event(session, 8, new byte[] {1, 0, 0, 0});
        } else if (now - session.restAsked >= REST_MS) {
            session.restAsked = now;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(REST_LETTERS.substring((int) (now % REST_LETTERS.length()))
                    .substring(0, 1));
            World.event(session, 12, bytes.toByteArray());
        }
    }

    /** Answers op and returns true, or returns false for an op that another part serves. */
    boolean answer(World.Session session, int op, DataInputStream req, DataOutputStream out) throws IOException {
        switch (op) {
            case 6100000:
                synchronized (world) {
                    usePortal(session, req.readInt(), req.readInt(), req.readInt(), out);
                }
                return true;
            case 4141020:
                synchronized (world) {
                    handIn(session, req, out);
                }
                return true;
            case 4140100: case 4140210: case 4140310: case 4140320: case 4140410: case 4140420: case 4140510: case 4140520:
            case 4140610: case 4140620: case 4140700: case 4140800:
                synchronized (world) {
                    useObject(session, op, req.readUTF(), out);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * 6100000 i edge (0 east, 1 south, 2 west, 3 north), i x, i y (GameClient.usePortal). 6100001 =
     * the hero is on the other location, on the row it left from (the south edge: the column), whose
     * map the next sync's event 3 (restart) makes the client load; 6100002 = 'passage blocked': an
     * edge with no passage, or the first location's south edge for a hero below World.SOUTH_LEVEL.
     */
    private void usePortal(World.Session session, int edge, int x, int y, DataOutputStream out) throws IOException {
        World.Hero hero = session.account == null ? null : session.account.hero;
        int to = -1;
        if (hero != null && hero.map == World.MAP_ID && (edge == 0 || edge == 1 && hero.level >= World.SOUTH_LEVEL)) {
            to = World.SECOND_MAP;
        } else if (hero != null && hero.map == World.SECOND_MAP && edge == 2) {
            to = World.MAP_ID;
        }
        if (to < 0) {
            out.writeInt(6100002);
            return;
        }
        hero.map = to;
        moveTo(hero, edge == 1 ? x : to == World.MAP_ID ? World.centre(World.COLS - 2) : World.centre(1),
                edge == 1 ? World.centre(1) : y);
        World.event(session, 3, new byte[0]);
        out.writeInt(6100001);
    }

    private static void moveTo(World.Hero hero, int x, int y) {
        hero.x = x;
        hero.y = y;
        hero.path.add(new int[] {x, y, 0, 0});
    }

    /**
     * The map-object requests (QuestActionHandler), each U object name (MapObject.extraName). A
     * name not on the hero's location gets 4140004 (integrity broken); an object already used gets
     * 4140002, which the client shows as an error.
     */
    private void useObject(World.Session session, int op, String name, DataOutputStream out) throws IOException {
        World.Hero hero = session.account == null ? null : session.account.hero;
        int n = -1;
        for (int i = 0; hero != null && hero.map == World.MAP_ID && i < World.OBJECT_TYPES.length; i++) {
            if (name.equals("object" + World.OBJECT_TYPES[i])) {
                n = i;
            }
        }
        if (n < 0 || World.OBJECT_TYPES[n] != op / 100 - 41400 + 400) {
            out.writeInt(4140004);
            return;
        }
        if (world.objectStates[n] != 0 && op != 4140800 && op / 100 != 41403 && op != 4140410 && op != 4140420) {
            out.writeInt(4140002);
            return;
        }
        switch (op) {
            case 4140100: // 4140101 U text, player state: the gold is the hero's, the object is gone
                hero.gold += FOUND_GOLD;
                world.objectStates[n] = 1;
                out.writeInt(4140101);
                out.writeUTF("Найдено " + FOUND_GOLD + " золота.");
                World.playerState(session, session.account.hero, out);
                break;
            case 4140210: // 4140211 U note, quests, rewards (HeroData rows); 4140212 GATE when the gold is short
                if (world.questOf(hero) != 0) {
                    gate(out, 4140212, "Этот квест уже взят.", 0, 0);
                    break;
                }
                if (hero.gold < QUEST_PRICE) {
                    gate(out, 4140212, "Для квеста нужно " + QUEST_PRICE + " золота.", 0, QUEST_PRICE);
                    break;
                }
                hero.gold -= QUEST_PRICE;
                world.quests.put(hero, Integer.valueOf(1)); // taken: the next sync's event 21 brings it
                world.tracked.remove(hero);
                world.questEvent(session, hero);
                out.writeInt(4140211);
                out.writeUTF("Старосте у дороги нужна весть из деревни.");
                out.writeInt(1); // quests: U name, U suffix, U text, HD, i base, i bonus, i count, z disabled
                heroRow(out, World.QUEST_TITLE, World.QUEST_TEXT);
                out.writeInt(1);
                out.writeInt(0);
                out.writeInt(1);
                out.writeBoolean(false);
                out.writeInt(1); // rewards: U name, U suffix, U text, HD, i count, i base, i bonus, z disabled
                heroRow(out, "Золото", World.QUEST_REWARD + " золота");
                out.writeInt(World.QUEST_REWARD);
                out.writeInt(0);
                out.writeInt(0);
                out.writeBoolean(false);
                break;
            case 4140310: // 4140311 i body, i head (the reward's picture: HintPanel.select), U text = the
                // reward offered (free from level 2, else for REWARD_PRICE gold: dialog 189, whose OK takes
                // it, 4140320); 4140312 the same + L the price = the hero's gold is short of it (the
                // client offers crystals for what it lacks, then the offer)
                int price = rewardPrice(hero);
                out.writeInt(hero.gold >= price ? 4140311 : 4140312);
                out.writeInt(0); // the one body and head of the static data
                out.writeInt(0);
                out.writeUTF(price == 0 ? "Ручной зверь ждёт хозяина." : "Ручной зверь ждёт хозяина. Забрать за " + price + " золота?");
                if (hero.gold < price) {
                    out.writeLong(price);
                }
                break;
            case 4140320: // 4140321 player state = the reward taken: a tame beast among the hero's pets, its
                // price paid; 4140322 when the gold is short
                if (hero.gold < rewardPrice(hero)) {
                    out.writeInt(4140322);
                    break;
                }
                hero.gold -= rewardPrice(hero);
                hero.items.add(tameBeast(hero));
                out.writeInt(4140321);
                World.playerState(session, hero, out);
                break;
            case 4140410: // 4140411 z false, U terms (confirm 186, whose OK sends it again forced, then
                // 4140420); 4140412 GATE when the gold is short
                if (hero.gold < ENTRY_PRICE) {
                    gate(out, 4140412, "Вход стоит " + ENTRY_PRICE + " золота.", 0, ENTRY_PRICE);
                    break;
                }
                out.writeInt(4140411);
                out.writeBoolean(false);
                out.writeUTF("Войти за " + ENTRY_PRICE + " золота?");
                break;
            case 4140420: // 4140421 z true, player state (the fee paid); the hero is let into the second
                // location, which the client then loads (GameClient.enterWorld)
                if (hero.gold < ENTRY_PRICE) {
                    gate(out, 4140412, "Вход стоит " + ENTRY_PRICE + " золота.", 0, ENTRY_PRICE);
                    break;
                }
                hero.gold -= ENTRY_PRICE;
                hero.map = World.SECOND_MAP;
                moveTo(hero, World.centre(1), World.centre(World.ROWS / 2));
                out.writeInt(4140421);
                out.writeBoolean(true);
                World.playerState(session, session.account.hero, out);
                break;
            case 4140510: // 4140511 z false, U terms (confirm 187, whose OK sends it again forced, then 4140520)
                out.writeInt(4140511);
                out.writeBoolean(false);
                out.writeUTF("Переправиться на другой берег?");
                break;
            case 4140520: // 4140521 i x, i y, z animate, z no player state
                moveTo(hero, World.centre(MOVE_COL), World.centre(MOVE_ROW));
                out.writeInt(4140521);
                out.writeInt(hero.x);
                out.writeInt(hero.y);
                out.writeBoolean(true);
                out.writeBoolean(false);
                break;
            case 4140610: // 4140611 U text (alert 188, whose OK forces 4140620)
                out.writeInt(4140611);
                out.writeUTF("Рычаг опустит мост через ручей.");
                break;
            case 4140620: // 4140621 n [i col, i row, i decoration], z no player state: the bridge is laid;
                // the other heroes on the map see it through event 23 (s 0 progress, s n [s col, s row, s decoration])
                world.objectStates[n] = 1;
                ByteArrayOutputStream cells = new ByteArrayOutputStream();
                DataOutputStream event = new DataOutputStream(cells);
                event.writeShort(0);
                event.writeShort(LEVER_TILES.length);
                for (int i = 0; i < LEVER_TILES.length; i++) {
                    for (int k = 0; k < 3; k++) {
                        event.writeShort(LEVER_TILES[i][k]);
                    }
                }
                world.eventToMap(hero.map, 23, cells.toByteArray(), session);
                out.writeInt(4140621);
                out.writeInt(LEVER_TILES.length);
                for (int i = 0; i < LEVER_TILES.length; i++) {
                    out.writeInt(LEVER_TILES[i][0]);
                    out.writeInt(LEVER_TILES[i][1]);
                    out.writeInt(LEVER_TILES[i][2]);
                }
                out.writeBoolean(false);
                break;
            case 4140700: // 4140701 U text: the rubble is cleared (the object is done)
                world.objectStates[n] = 1;
                out.writeInt(4140701);
                out.writeUTF("Завал разобран.");
                break;
            case 4140800: // 4140801 U the sign's text
                out.writeInt(4140801);
                out.writeUTF("На восток - второй край. На юг - проход для героев от " + World.SOUTH_LEVEL + " уровня.");
                break;
            default:
                out.writeInt(4140004);
                break;
        }
    }

    /**
     * 4141020 NPOS (U map, s zone, s quest: GameState.collectRewards, Header.writeTo). 4141021 U
     * reward text, player state = handed in, the reward paid; 4141022 = the hero holds no such quest
     * or has not been to the elder (the map sync counts the visit).
     */
    private void handIn(World.Session session, DataInputStream req, DataOutputStream out) throws IOException {
        String map = req.readUTF();
        int zone = req.readShort();
        int row = req.readShort();
        World.Hero hero = session.account == null ? null : session.account.hero;
        if (hero == null || !World.MAP_NAME.equals(map) || zone != World.QUEST_ZONE || row != World.QUEST_ROW
                || world.questOf(hero) != 1 || !world.visited.contains(hero)) {
            out.writeInt(4141022);
            return;
        }
        world.quests.put(hero, Integer.valueOf(2));
        hero.gold += World.QUEST_REWARD;
        // the first quest raises a level-1 hero to level 2 (event 7, with the experience within the level),
        // then asks the player to rate the game (event 22: z false = not after an attack)
        if (hero.level < 2) {
            hero.level = 2;
            World.event(session, 7, progress(hero));
            World.event(session, 22, new byte[] {0});
        }
        out.writeInt(4141021);
        out.writeUTF("Весть доставлена! Награда: " + World.QUEST_REWARD + " золота и новый уровень.");
        World.playerState(session, session.account.hero, out);
    }

    /**
     * The map sync's event 7 (GlobalMapThread): i the experience within the level (the HUD's and the status's, against
     * Strategy.expNeeded), i level, i stars (none). Sent on entering the world and whenever either changes.
     */
    static byte[] progress(World.Hero hero) {
        return java.nio.ByteBuffer.allocate(12).putInt(hero.exp).putInt(hero.level).putInt(0).array();
    }

    /**
     * The refusal package (QuestActionHandler): code, U text, i crystals, L gold, OSR (z false: no
     * item). The gold is the price: the client's prompt tells the hero what it lacks of it.
     */
    private static void gate(DataOutputStream out, int code, String text, int crystals, long gold) throws IOException {
        out.writeInt(code);
        out.writeUTF(text);
        out.writeInt(crystals);
        out.writeLong(gold);
        out.writeBoolean(false);
    }

    /** Gold the 403 object's reward costs this hero: free from level 2. */
    private static int rewardPrice(World.Hero hero) {
        return hero.level >= 2 ? 0 : REWARD_PRICE;
    }

    /** The 403 object's reward: a pet like the one a new hero carries (HeroJobs.starterItems), of its own kind. */
    private static HeroJobs.Item tameBeast(World.Hero hero) {
        int id = 0;
        for (HeroJobs.Item item : hero.items) {
            id = Math.max(id, item.id);
        }
        HeroJobs.Item beast = null;
        for (HeroJobs.Item item : HeroJobs.starterItems()) {
            beast = item.pet ? item : beast;
        }
        beast.id = id + 1;
        beast.stamp = TAME_BEAST;
        beast.name = "Ручной зверь";
        return beast;
    }

    /** The start of a HeroData row: U name, U suffix, U text, HD (z no range, b 0 levels, b 0 pairs). */
    private static void heroRow(DataOutputStream out, String name, String text) throws IOException {
        out.writeUTF(name);
        out.writeUTF("");
        out.writeUTF(text);
        out.writeBoolean(false);
        out.writeByte(0);
        out.writeByte(0);
    }
}
