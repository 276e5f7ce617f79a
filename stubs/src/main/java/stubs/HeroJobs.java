/*
 * Stand-in for the game's server, which can't be had. This part answers the requests of the hero, inventory and pets
 * from the state that World keeps.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class HeroJobs {

    static final int LEARN = 1402000, ABOUT = 1452000, PROFILE = 4630000, RENAME_PET = 4650000, EQUIP = 4310000,
            UNEQUIP = 4320000, USE = 4332000, SHARPEN = 4334000, REFORGE = 4335000, OPEN = 4336000, OPEN_MAX = 4339000,
            SUMMON = 4337000, TRAIN = 4338000, LOOK = 4350000, REPAIR = 4331000, REPAIR_ALL = 4333000, SELL = 4330000,
            MARKET = 3110400;

    /** Item groups (HeroData.cooldown, the inventory hub's PetTrainingScreen.SLOT_GROUPS): 0..10; 8 holds pets. */
    static final int GROUPS = 11, PET_GROUP = 8;
    /**
     * Constants the item screens read (GameClient.loadConstants; the client joins the EventConfig values to the
     * GameClient names): places every hero carries, the lowest and highest market price and the market fee in percent
     * of the item's value, the instant sale price in percent, the items each group may wear at once.
     */
    static final int PLACES = 20, MARKET_MIN = 50, MARKET_MAX = 200, MARKET_FEE = 10, SELL_PERCENT = 50;
    /**
     * Sharpening and pet training, per level reached, as the constants send them (the sharpen prompt 237 and the
     * training prompt 238 read the same letters): gold price ('p': buildCosts, baseCosts), success chance in
     * percent ('c': dropChances, goldBonus; always 100 here) and items needed ('n': eventIds, trainItemCount).
     */
    static final int[] PRICE = {10, 20, 30}, CHANCE = {100, 100, 100}, NEEDED = {1, 1, 1};
    /** A pet stat table (speed, pull, ... health): three levels, so a stat trains twice. */
    static final int[] PET_STAT = {0, 10, 20};
    /**
     * The experience table the constants send ('e', StaticData): (index + 1) * 100. The client reads its entry at
     * level + 1 as the experience within the level that the next level needs (Strategy.expNeeded: 300 at level 1), and
     * the sharpen prompt its entry at the level to reach as the percent that level adds to an item's stats.
     */
    static final int[] EXPERIENCE = new int[StaticData.LEVELS];

    static {
        for (int i = 0; i < EXPERIENCE.length; i++) {
            EXPERIENCE[i] = (i + 1) * 100;
        }
    }

    /** The experience within the level that a hero of this level needs for the next (BattleJobs.gain). */
    static int expNeeded(int level) {
        return at(EXPERIENCE, level + 1);
    }
    /** Crystals a pet rename costs (CrystalShop.renamePet; the shop's price GameClient.minLevel). */
    static final int RENAME_PRICE = 1;
    /** The sharpening stone's kind (stamp) and name: a sharpening uses up the NEEDED count of its level. */
    static final int STONE = 108;
    static final String STONE_NAME = "Точильный камень";
    /** Gold a chest holds. */
    static final int CHEST_GOLD = 50;

    /**
     * Skills (Catalog.load): title, description (shown on the skills list's highlighted row), hero level needed per
     * race over the levels learnt (so each level learnt needs one hero level more), values per level.
     */
    static final String[] SKILL_TITLES = {"Сила", "Ловкость"};
    static final String[] SKILL_TEXTS = {"Сила удара героя", "Уклонение от ударов"};
    static final int[] SKILL_LEVEL = {1, 2};
    static final int[] SKILL_VALUES = {0, 5, 10};

    /**
     * One thing the hero carries, sent as Strategy.readEffect reads it. stamp is the item's kind (the client counts
     * items of a kind by it); the client names an item in requests by its place in the list and its stamp.
     */
    static final class Item {
        int id, stamp, count = 1;
        /** 1 = worn (equipped), or summoned for a pet. */
        int state;
        String name, suffix = "", description = "";
        int group;
        /** Durability now and at most; gold to repair it all (0 = no repair). */
        int durability, maxDurability, repairPrice;
        /** Sharpening: level reached and the most. */
        int sharpened, maxSharpened;
        /** Can be used (drunk); can be made into a new item; wear; sold on the market; a pet. */
        boolean usable, reforge, wearable = true, marketable = true, pet;
        /** Open: 0 cannot, 1 opens by itself. */
        int opens;
        /** Appearance type it can take (-1 none) and the type it gives as a sample, which is then used up. */
        int takesLook = -1, givesLook = -1;
        /** Gold value (the sale and market prices scale it). */
        int value;
        /** Pet stat levels, 8 stats. */
        final int[] stats = new int[8];
        /** Item stats before sharpening (each sharpening level raises them by its bonus): damage, health. */
        int damage, health;

        Item(int id, int stamp, String name, int group) {
            this.id = id;
            this.stamp = stamp;
            this.name = name;
            this.group = group;
        }

        /**
         * Strategy.readEffect. A pet and an item that sharpens carry the marked block: the pet's stats each train
         * for crystals; an item is ready to sharpen while its owner holds a stone.
         */
        void write(World.Hero owner, DataOutputStream out) throws IOException {
            out.writeInt(id);
            out.writeInt(stamp);
            out.writeShort(count);
            out.writeByte(state);
            out.writeInt(durability); // xPos
            out.writeInt(sharpened); // minLevel
            out.writeBoolean(givesLook >= 0); // solid: may give its look to another item
            int trained = 0;
            for (int i = 0; i < stats.length; i++) {
                trained += stats[i] > 0 ? 1 : 0;
            }
            out.writeByte(trained); // attributes: b stat, i level
            for (int i = 0; i < stats.length; i++) {
                if (stats[i] > 0) {
                    out.writeByte(i);
                    out.writeInt(stats[i]);
                }
            }
            out.writeBoolean(false); // selected
            out.writeByte(opens); // sortKey: 1 opens by itself; > 0 adds U open text
            if (opens > 0) {
                out.writeUTF("Открыть: " + CHEST_GOLD + " золота внутри");
            }
            out.writeBoolean(usable || reforge); // locked: usable, then the new item's block
            if (usable || reforge) {
                out.writeUTF(name); // title
                out.writeInt(0); // rank: crystal price of the new item
                out.writeLong(0L); // expiry: gold price of the new item
                out.writeBoolean(true); // visible: the new item can be made now
            }
            out.writeInt(maxSharpened);
            out.writeUTF(name); // baseName, suffixName, description
            out.writeUTF(suffix);
            out.writeUTF(reforge ? "Сделать из этой вещи кольцо?" : description);
            out.writeBoolean(false); // HeroData.readFrom: no range, no levels, no pairs
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(group); // cooldown: the group
            out.writeInt(value); // baseValue, multiplier, bonusValue
            out.writeInt(0);
            out.writeInt(0);
            out.writeBoolean(marketable); // enabled, hasCost, hidden, disabled
            out.writeBoolean(false);
            out.writeBoolean(false);
            out.writeBoolean(false);
            out.writeInt(repairPrice); // zPos
            out.writeInt(maxDurability); // yPos
            out.writeBoolean(reforge); // flying
            out.writeBoolean(wearable); // interactive
            out.writeByte(givesLook); // minTier: the look it gives as a sample ('Дать образ')
            out.writeByte(takesLook); // maxTier: the look it can take from a sample
            out.writeBoolean(true); // scripted: stable
            out.writeByte(pet ? 0 : -1); // kindCode: the pet's index (a pet is summoned and trained)
            boolean sharpens = maxSharpened > 0;
            out.writeBoolean(pet || sharpens); // marked: the block of readiness flags
            if (pet || sharpens) {
                out.writeUTF(pet ? "Призвать питомца " + name + suffix : name + suffix); // label: the worn item's hub text
                // active, ready, ... : a pet's 8 stats train for gold alone (the constants name no training item);
                // ready also: the hero holds the stones the item's next sharpening needs
                out.writeBoolean(pet);
                out.writeBoolean(pet || count(owner, STONE) >= at(NEEDED, sharpened));
                for (int i = 2; i < 8; i++) {
                    out.writeBoolean(pet);
                }
            }
            out.writeInt(damage); // hp, mp, atk, def: the stats that a sharpening level's bonus raises
            out.writeInt(health);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(sharpened(damage)); // spd, luk, exp, gold: those stats now, at the level reached
            out.writeInt(sharpened(health));
            out.writeInt(0);
            out.writeInt(0);
        }

        /** count of this thing as a thing of its own (not worn), for the market and deals; it takes its id where it lands (give). */
        Item copy(int count) {
            Item c = new Item(id, stamp, name, group);
            c.count = count;
            c.suffix = suffix;
            c.description = description;
            c.durability = durability;
            c.maxDurability = maxDurability;
            c.repairPrice = repairPrice;
            c.sharpened = sharpened;
            c.maxSharpened = maxSharpened;
            c.usable = usable;
            c.reforge = reforge;
            c.wearable = wearable;
            c.marketable = marketable;
            c.pet = pet;
            c.opens = opens;
            c.takesLook = takesLook;
            c.givesLook = givesLook;
            c.value = value;
            System.arraycopy(stats, 0, c.stats, 0, stats.length);
            c.damage = damage;
            c.health = health;
            return c;
        }

        /** A stat raised by the bonus of the sharpening level reached (the prompt's "now >> then"). */
        int sharpened(int base) {
            return sharpened == 0 ? base : base * (100 + at(EXPERIENCE, sharpened)) / 100;
        }
    }

    private final World world;

    HeroJobs(World world) {
        this.world = world;
    }

    /** What a new hero carries: two swords (the old one a look sample), potions, chests, a pet, ore and sharpening stones. */
    static List<Item> starterItems() {
        List<Item> items = new ArrayList<Item>();
        Item sword = new Item(1, 101, "Меч", 0);
        sword.durability = 5;
        sword.maxDurability = 10;
        sword.repairPrice = 10;
        sword.maxSharpened = 2;
        sword.takesLook = 0;
        sword.value = 10;
        sword.damage = 10;
        items.add(sword);
        Item old = new Item(2, 102, "Старый меч", 0);
        old.durability = 2;
        old.maxDurability = 10;
        old.repairPrice = 4;
        old.givesLook = 0;
        old.value = 4;
        old.damage = 4;
        items.add(old);
        Item potion = new Item(3, 103, "Зелье", 1);
        potion.count = 3;
        potion.usable = true;
        potion.wearable = false;
        potion.value = 2;
        items.add(potion);
        Item chest = new Item(4, 104, "Сундук", 2);
        chest.count = 2;
        chest.opens = 1;
        chest.wearable = false;
        chest.marketable = false;
        items.add(chest);
        Item pet = new Item(5, 105, "Волк", PET_GROUP);
        pet.pet = true;
        pet.durability = 1;
        pet.maxDurability = 1;
        pet.wearable = false;
        pet.marketable = false;
        items.add(pet);
        Item ore = new Item(6, 106, "Руда", 3);
        ore.reforge = true;
        ore.wearable = false;
        ore.value = 1;
        items.add(ore);
        Item stone = new Item(7, STONE, STONE_NAME, 5);
        stone.count = 2;
        stone.wearable = false;
        stone.value = 1;
        items.add(stone);
        return items;
    }

    /**
     * The skills of request 1000000/1 after the index table (Catalog.load): n, [U title, subtitle (the description),
     * icon and sound (the prefixes of the level now and next), hint (their suffix), I[] levels per race, i slot (the
     * stat its values add to, Strategy.shares; 0 shows the level itself), i unit (the values' divisor), I[] values].
     */
    static void writeSkills(DataOutputStream out) throws IOException {
        out.writeInt(SKILL_TITLES.length);
        for (int i = 0; i < SKILL_TITLES.length; i++) {
            out.writeUTF(SKILL_TITLES[i]);
            out.writeUTF(SKILL_TEXTS[i]);
            out.writeUTF("Сейчас: ");
            out.writeUTF("Дальше: ");
            out.writeUTF("");
            out.writeInt(World.RACES);
            for (int race = 0; race < World.RACES; race++) {
                out.writeInt(SKILL_LEVEL[i]);
            }
            out.writeInt(i); // slot
            out.writeInt(1); // unit
            writeInts(out, SKILL_VALUES);
        }
    }

    /**
     * The constants of the item screens (StaticData.CONSTANTS letters): g items each group may wear, m places, l and
     * u market price bounds, f market fee, s instant sale percent, p crystal prices per level, c chances, t pet stat
     * tables, n items needed per level (one), r and k the name and kind of the sharpening stone. Returns false for a letter that is not one of these.
     */
    static boolean constant(char letter, DataOutputStream out) throws IOException {
        switch (letter) {
            case 'g':
                int[] counts = new int[GROUPS];
                java.util.Arrays.fill(counts, 1);
                writeInts(out, counts);
                return true;
            case 'm': out.writeInt(PLACES); return true;
            case 'l': out.writeInt(MARKET_MIN); return true;
            case 'u': out.writeInt(MARKET_MAX); return true;
            case 'f': out.writeInt(MARKET_FEE); return true;
            case 's': out.writeInt(SELL_PERCENT); return true;
            case 'p': writeInts(out, PRICE); return true;
            case 'c': writeInts(out, CHANCE); return true;
            case 't': writeInts(out, PET_STAT); return true;
            case 'n': writeInts(out, NEEDED); return true;
            case 'r': out.writeUTF(STONE_NAME); return true;
            case 'k': out.writeLong(STONE); return true;
            default: return false;
        }
    }

    /** The table's entry at level, the last one past its end (GameClient.valueAtClamped). */
    private static int at(int[] table, int level) {
        return table[Math.max(0, Math.min(level, table.length - 1))];
    }

    /** True with chance percent. */
    private static boolean roll(int chance) {
        return java.util.concurrent.ThreadLocalRandom.current().nextInt(100) < chance;
    }

    static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    /** Answers op and returns true, or returns false for an op that another part serves. */
    boolean answer(World.Session session, int op, DataInputStream req, DataOutputStream out) throws IOException {
        switch (op) {
            case LEARN: case ABOUT: case PROFILE: case RENAME_PET: case EQUIP: case UNEQUIP: case USE: case SHARPEN:
            case REFORGE: case OPEN: case OPEN_MAX: case SUMMON: case TRAIN: case LOOK: case REPAIR: case REPAIR_ALL:
            case SELL: case MARKET:
                break;
            default:
                return false;
        }
        if (session.account == null) {
            out.writeInt(StandInServer.UNKNOWN);
            return true;
        }
        synchronized (world) {
            World.Hero hero = session.account.hero;
            switch (op) {
                case LEARN: learn(session, hero, req.readInt(), out); break;
                case ABOUT: // U text -> i 1452001 (the client reads the code and drops it)
                    hero.about = req.readUTF();
                    out.writeInt(ABOUT + 1);
                    break;
                case PROFILE: profile(req.readInt(), out); break;
                case RENAME_PET: renamePet(session, hero, req.readUTF(), out); break;
                case TRAIN: train(session, hero, req, out); break;
                case REPAIR_ALL: repairAll(session, hero, out); break;
                default: itemAction(session, hero, op, req, out); break;
            }
        }
        return true;
    }

    /**
     * 1402000 i skill (Selection.onCommitValue) -> 1402001 PSU; 1402002 when the hero has no skill points, has too
     * low a level for the next one, or the skill is at its maximum (the checks the client makes first).
     */
    private void learn(World.Session session, World.Hero hero, int skill, DataOutputStream out) throws IOException {
        if (skill < 0 || skill >= hero.skills.length || hero.skillPoints <= 0
                || SKILL_LEVEL[skill] + hero.skills[skill] > hero.level
                || hero.skills[skill] + 1 > SKILL_VALUES.length - 1) {
            out.writeInt(LEARN + 2);
            return;
        }
        hero.skills[skill]++;
        hero.skillPoints--;
        out.writeInt(LEARN + 1);
        World.playerState(session, hero, out);
    }

    /**
     * 4630000 i hero id (GameClient.loadTerritory) -> 4630001 U name, U clan, APP, z online, b race, b gender,
     * n:i groups, n U slot names, n U slot titles, n U slot texts, n [z worn [Strategy.readEffect]], U about;
     * 4630002 when there is no such hero.
     */
    private void profile(int id, DataOutputStream out) throws IOException {
        World.Hero other = world.heroById(id);
        if (other == null) {
            out.writeInt(PROFILE + 2);
            return;
        }
        out.writeInt(PROFILE + 1);
        out.writeUTF(other.name);
        out.writeUTF(world.social.clanName(other));
        World.appearance(out);
        out.writeBoolean(other.inWorld);
        out.writeByte(other.race);
        out.writeByte(other.gender);
        out.writeInt(GROUPS);
        Item[] worn = new Item[GROUPS];
        for (int i = 0; i < other.items.size(); i++) {
            Item item = other.items.get(i);
            if (item.state == 1 && worn[item.group] == null) {
                worn[item.group] = item;
            }
        }
        for (int pass = 0; pass < 3; pass++) {
            for (int g = 0; g < GROUPS; g++) {
                out.writeUTF(worn[g] == null ? "" : pass == 0 ? worn[g].name : pass == 1 ? worn[g].name + worn[g].suffix
                        : worn[g].description);
            }
        }
        for (int g = 0; g < GROUPS; g++) {
            out.writeBoolean(worn[g] != null);
            if (worn[g] != null) {
                worn[g].write(other, out);
            }
        }
        out.writeUTF(other.about);
    }

    /**
     * 4650000 U name (CrystalShop.renamePet) -> 4650001 PSU: the summoned pet takes the name for RENAME_PRICE
     * crystals; 4650002 with no summoned pet, an empty name or too few crystals.
     */
    private void renamePet(World.Session session, World.Hero hero, String name, DataOutputStream out) throws IOException {
        Item pet = pet(hero);
        if (pet == null || name.trim().length() == 0 || hero.crystals < RENAME_PRICE) {
            out.writeInt(RENAME_PET + 2);
            return;
        }
        hero.crystals -= RENAME_PRICE;
        pet.suffix = " \u00ab" + name.trim() + "\u00bb";
        out.writeInt(RENAME_PET + 1);
        World.playerState(session, hero, out);
    }

    /**
     * 4338000 b stat, i idx, L stamp (PetTrainingScreen task 8) -> PSU after the code: 4338001 the pet's stat rose a
     * level, for the gold price at the stat's level and with its chance (PRICE, CHANCE: the training prompt's
     * baseCosts and goldBonus); 4338002 not a pet, the stat at its last level, too little gold or no luck.
     */
    private void train(World.Session session, World.Hero hero, DataInputStream req, DataOutputStream out)
            throws IOException {
        int stat = req.readByte();
        Item pet = item(hero, req.readInt(), req.readLong());
        boolean ok = pet != null && pet.pet && stat >= 0 && stat < 8 && pet.stats[stat] < PET_STAT.length - 1
                && hero.gold >= at(PRICE, pet.stats[stat]);
        if (ok) {
            hero.gold -= at(PRICE, pet.stats[stat]);
            ok = roll(at(CHANCE, pet.stats[stat]));
            pet.stats[stat] += ok ? 1 : 0;
        }
        out.writeInt(ok ? TRAIN + 1 : TRAIN + 2);
        World.playerState(session, hero, out);
    }

    /**
     * 4333000 (PetTrainingScreen task 2) -> 4333001 i gold spent, L gold still missing, PSU: every worn item is
     * repaired as far as the hero's gold pays (repairPrice for the whole durability).
     */
    private void repairAll(World.Session session, World.Hero hero, DataOutputStream out) throws IOException {
        int spent = 0;
        long missing = 0;
        for (int i = 0; i < hero.items.size(); i++) {
            Item item = hero.items.get(i);
            if (item.state != 1 || item.repairPrice <= 0 || item.durability >= item.maxDurability) {
                continue;
            }
            int points = Math.min(item.maxDurability - item.durability, hero.gold * item.maxDurability / item.repairPrice);
            int cost = repairCost(item, points);
            missing += repairCost(item, item.maxDurability - item.durability) - cost;
            item.durability += points;
            hero.gold -= cost;
            spent += cost;
        }
        out.writeInt(REPAIR_ALL + 1);
        out.writeInt(spent);
        out.writeLong(missing);
        World.playerState(session, hero, out);
    }

    private static int repairCost(Item item, int points) {
        return (points * item.repairPrice + item.maxDurability - 1) / item.maxDurability;
    }

    private static Item stone(World.Hero hero) {
        for (int i = 0; i < hero.items.size(); i++) {
            if (hero.items.get(i).stamp == STONE) {
                return hero.items.get(i);
            }
        }
        return null;
    }

    /** How many items of a kind the hero holds. */
    static int count(World.Hero hero, int stamp) {
        int n = 0;
        for (int i = 0; i < hero.items.size(); i++) {
            n += hero.items.get(i).stamp == stamp ? hero.items.get(i).count : 0;
        }
        return n;
    }

    /** The hero's summoned pet, or null. */
    static Item pet(World.Hero hero) {
        for (int i = 0; i < hero.items.size(); i++) {
            if (hero.items.get(i).pet && hero.items.get(i).state == 1) {
                return hero.items.get(i);
            }
        }
        return null;
    }

    /** The item at idx when its stamp matches, else null. */
    private static Item item(World.Hero hero, int idx, long stamp) {
        return idx >= 0 && idx < hero.items.size() && hero.items.get(idx).stamp == stamp ? hero.items.get(idx) : null;
    }

    static void take(World.Hero hero, Item item, int amount) {
        item.count -= amount;
        if (item.count <= 0) {
            hero.items.remove(item);
        }
    }

    /** Puts a thing (bought, withdrawn from the market, got in a deal) in the hero's backpack under an id of its own there. */
    static void give(World.Hero hero, Item item) {
        int id = 0;
        for (int i = 0; i < hero.items.size(); i++) {
            id = Math.max(id, hero.items.get(i).id);
        }
        item.id = id + 1;
        item.state = 0;
        hero.items.add(item);
    }

    /**
     * The actions on one item, each i idx, L stamp first (PetTrainingScreen). Codes op+1 on success, op+2 refused:
     * 4310000 wear (refused: not wearable, worn, or broken; a worn item of the same group comes off), 4320000 take
     * off (refused: not worn), 4332000 use one (refused: not usable) -> PSU on success only; 4330000 i amount sell
     * for SELL_PERCENT of the value in gold, 4331000 i amount repair that many points for gold -> PSU on success
     * only; 3110400 i amount, i price put on the market for a MARKET_FEE percent fee in gold, price within
     * MARKET_MIN..MARKET_MAX percent of the value -> 3110401 PSU, 3110402; PSU after any code: 4334000 sharpen a
     * level for the gold and stones of the level reached (PRICE, NEEDED), with its CHANCE (the prompt's tables),
     * 4337000 summon a pet (the one summoned before goes back), 4350000 i idx, L stamp: the item at idx takes the
     * look of the first (the sample, used up); 4335000 make a ring, 4336000 open one chest, 4339000 open every chest
     * -> op+1 U what came of it, PSU; op+2 PSU.
     */
    private void itemAction(World.Session session, World.Hero hero, int op, DataInputStream req, DataOutputStream out)
            throws IOException {
        Item item = item(hero, req.readInt(), req.readLong());
        boolean ok = item != null;
        String gained = null;
        switch (op) {
            case EQUIP:
                ok = ok && item.wearable && item.state == 0 && !(item.maxDurability > 0 && item.durability <= 0);
                if (ok) {
                    for (int i = 0; i < hero.items.size(); i++) {
                        if (hero.items.get(i).group == item.group) {
                            hero.items.get(i).state = 0;
                        }
                    }
                    item.state = 1;
                }
                break;
            case UNEQUIP:
                ok = ok && item.state == 1 && !item.pet;
                if (ok) {
                    item.state = 0;
                }
                break;
            case USE:
                ok = ok && item.usable;
                if (ok) {
                    take(hero, item, 1);
                }
                break;
            case SELL: {
                int amount = req.readInt();
                ok = ok && amount > 0 && amount <= item.count && item.value > 0;
                if (ok) {
                    hero.gold += amount * item.value * SELL_PERCENT / 100;
                    take(hero, item, amount);
                }
                break;
            }
            case REPAIR: {
                int points = req.readInt();
                ok = ok && item.repairPrice > 0 && points > 0 && points <= item.maxDurability - item.durability
                        && hero.gold >= repairCost(item, points);
                if (ok) {
                    hero.gold -= repairCost(item, points);
                    item.durability += points;
                }
                break;
            }
            case MARKET: {
                int amount = req.readInt();
                int price = req.readInt();
                long value = ok ? (long) item.value * amount : 0;
                int fee = price * MARKET_FEE / 100;
                ok = ok && item.marketable && amount > 0 && amount <= item.count && price >= value * MARKET_MIN / 100
                        && price <= value * MARKET_MAX / 100 && hero.gold >= fee;
                if (ok) {
                    hero.gold -= fee;
                    world.shop.putOnMarket(hero, item.copy(amount), price);
                    take(hero, item, amount);
                }
                break;
            }
            case SHARPEN: {
                int level = ok ? item.sharpened : 0;
                ok = ok && level < item.maxSharpened && hero.gold >= at(PRICE, level)
                        && count(hero, STONE) >= at(NEEDED, level);
                if (ok) {
                    for (int n = 0; n < at(NEEDED, level); n++) {
                        take(hero, stone(hero), 1);
                    }
                    hero.gold -= at(PRICE, level);
                    ok = roll(at(CHANCE, level));
                    item.sharpened += ok ? 1 : 0;
                }
                break;
            }
            case SUMMON:
                ok = ok && item.pet && item.durability > 0;
                if (ok) {
                    for (int i = 0; i < hero.items.size(); i++) {
                        if (hero.items.get(i).pet) {
                            hero.items.get(i).state = 0;
                        }
                    }
                    item.state = 1;
                }
                break;
            case LOOK: {
                Item target = item(hero, req.readInt(), req.readLong());
                ok = ok && target != null && target != item && item.givesLook >= 0 && target.takesLook == item.givesLook;
                if (ok) {
                    target.suffix = " (" + item.name + ")";
                    take(hero, item, 1);
                }
                break;
            }
            case REFORGE:
                ok = ok && item.reforge;
                if (ok) {
                    take(hero, item, 1);
                    Item ring = new Item(0, 107, "Кольцо", 4);
                    ring.value = 5;
                    give(hero, ring);
                    gained = ring.name;
                }
                break;
            case OPEN:
            case OPEN_MAX: {
                int n = op == OPEN || !ok ? 1 : item.count;
                ok = ok && item.opens == 1;
                if (ok) {
                    hero.gold += n * CHEST_GOLD;
                    take(hero, item, n);
                    gained = (op == OPEN_MAX ? n + "x: " : "") + n * CHEST_GOLD + " золота";
                }
                break;
            }
            default:
                break;
        }
        out.writeInt(ok ? op + 1 : op + 2);
        if (ok && gained != null) {
            out.writeUTF(gained);
        }
        if (ok || op == SHARPEN || op == SUMMON || op == LOOK || op == REFORGE || op == OPEN || op == OPEN_MAX) {
            World.playerState(session, hero, out);
        }
    }
}
