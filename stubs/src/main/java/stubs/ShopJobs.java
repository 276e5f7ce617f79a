/*
 * Stand-in for the game's server, which can't be had. This part answers the requests of the crystal shop, paid services, market and deals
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
 * Prices are in crystals and go to the client in the constants reply (constant()), so the client
 * shows and checks the same prices this part charges. Crystals are only ever spent here: no
 * purchase of crystals (SMS, web page, native bundle) is credited, billing answers unpaid.
 */
final class ShopJobs {

    static final int EXCHANGE = 1456000, RETRAIN = 1457000, RACE = 1457200, HEROISM = 6200000, SAFETY = 6201000,
            CAPACITY = 6300000, GENDER = 4675000, SMS_OFFERS = 7810000, SMS_SENT = 1454000,
            MARKET = 3110000, MY_GOODS = 3110100, EVENTS = 3110200, SEARCH = 3110300, BUY = 3110500,
            WITHDRAW = 3110600, DEAL = 4360010, DEAL_GOLD = 4360020, DEAL_ITEM = 4360030, DEAL_AGREE = 4360040,
            DEAL_CANCEL = 4360050;

    /** Gold for one crystal, and the crystal prices of the paid services. */
    static final int GOLD_PER_CRYSTAL = 20, RETRAIN_PRICE = 3, SAFETY_PRICE = 2, PLACE_PRICE = 1, RACE_PRICE = 15,
            GENDER_PRICE = 10;
    /** Heroism tiers: the multiplier of the experience and gold won against creatures, price per period. */
    static final int[] HEROISM_TIMES = {2, 3};
    static final int[] HEROISM_PRICES = {2, 8};
    /**
     * A new hero's crystals (World.Hero): each paid service once at its lowest price (retrain, heroism, safety, a
     * place, race, gender, a pet's name) and one crystal to change for gold.
     */
    static final int STARTING_CRYSTALS = RETRAIN_PRICE + HEROISM_PRICES[0] + SAFETY_PRICE + PLACE_PRICE + RACE_PRICE
            + GENDER_PRICE + HeroJobs.RENAME_PRICE + 1;
    static final long HEROISM_MS = 30 * 60000L, SAFETY_MS = 60 * 60000L;
    /**
     * How long a deal stays open (ms; the setting -Dstubs.dealMs, read at each look), and the tax in percent its
     * giver pays on the gold given.
     */
    static final long DEAL_MS = 3 * 60000L;
    static final int DEAL_TAX = 10, CLOSED_DEAL_TAX = 5;
    /** The SMS tariff (7810001 rows): title, crystals, number, text shown, message prefix, variant. */
    static final Object[][] SMS = {
        {"Кристаллы", 10, "7132", "Стоимость сообщения 1 у.е. без НДС", "fow", 1},
        {"Кристаллы", 35, "7132", "Стоимость сообщения 3 у.е. без НДС", "fow", 3}
    };

    /**
     * The value of the client's constants reply at position index (GameClient.loadConstants read
     * order, StaticData.CONSTANTS) that this part serves; false for the others.
     */
    static boolean constant(int index, DataOutputStream out) throws IOException {
        switch (index) {
            case 34: out.writeInt(CLOSED_DEAL_TAX); return true; // GameClient.rowCount
            case 47: out.writeInt(RETRAIN_PRICE); return true; // maxQueue
            case 48: out.writeInt(SAFETY_PRICE); return true; // rowLimit
            case 49: out.writeInt(PLACE_PRICE); return true; // colLimit
            case 51: out.writeInt(HeroJobs.RENAME_PRICE); return true; // minLevel: a pet's new name
            case 52: out.writeInt(RACE_PRICE); return true; // maxSkillSlots
            case 53: out.writeInt(GENDER_PRICE); return true; // scoreLimit
            case 57: out.writeInt(DEAL_TAX); return true; // upgradeCost
            case 66: out.writeInt(GOLD_PER_CRYSTAL); return true; // waitTicks
            case 68: // defaultCounts: the heroism prices
                HeroJobs.writeInts(out, HEROISM_PRICES);
                return true;
            case 75: out.writeLong(HEROISM_MS); return true; // newReleaseTime
            case 76: out.writeLong(SAFETY_MS); return true; // rechargeTime
            case 77: out.writeLong(dealMs()); return true; // pollIntervalMs
            case 116: // itemNames, itemTitles: the experience and gold multipliers of each tier
            case 117:
                out.writeInt(HEROISM_TIMES.length);
                for (int i = 0; i < HEROISM_TIMES.length; i++) {
                    out.writeUTF(String.valueOf(HEROISM_TIMES[i]));
                }
                return true;
            default:
                return false;
        }
    }

    /** A market lot: its id, the thing sold (out of its seller's backpack), its seller and price in gold. */
    static final class Lot {
        final int id;
        final HeroJobs.Item item;
        final World.Hero seller;
        final int price;

        Lot(int id, HeroJobs.Item item, World.Hero seller, int price) {
            this.id = id;
            this.item = item;
            this.seller = seller;
            this.price = price;
        }
    }

    /**
     * A deal between two heroes: per side the gold and the things offered (copies of things of its backpack,
     * under their ids there, with the count offered) and its agreement.
     */
    final class Deal {
        final int id;
        final World.Hero[] sides;
        final long[] gold = new long[2];
        final List<List<HeroJobs.Item>> goods = new ArrayList<List<HeroJobs.Item>>();
        final boolean[] agreed = new boolean[2];
        final long opened = System.currentTimeMillis();

        Deal(int id, World.Hero a, World.Hero b) {
            this.id = id;
            sides = new World.Hero[] {a, b};
            goods.add(new ArrayList<HeroJobs.Item>());
            goods.add(new ArrayList<HeroJobs.Item>());
        }

        int side(World.Hero hero) {
            return sides[0] == hero ? 0 : 1;
        }

        /** New terms void the agreements given to the old ones. */
        void changed() {
            agreed[0] = false;
            agreed[1] = false;
        }

        /** Closed (done, cancelled or lapsed): gone from both sides, whose clients are told. */
        void close() throws IOException {
            sides[0].deals.remove(this);
            sides[1].deals.remove(this);
            tell(this, 1);
        }
    }

    /**
     * The paid services a hero holds (World.Hero.services): the places bought, the heroism tier (-1 none) and when
     * it and safety end. The player state sends them (writeServices); battles read them (heroismTimes, safe).
     */
    static final class Services {
        int heroism = -1, places;
        long heroismUntil, safeUntil;
    }

    /** The heroism tier in force, or -1. */
    private static int heroism(World.Hero hero, long now) {
        return hero.services.heroismUntil > now ? hero.services.heroism : -1;
    }

    /** What heroism multiplies the experience and gold won against a creature by (1 without it). */
    static int heroismTimes(World.Hero hero) {
        int tier = heroism(hero, System.currentTimeMillis());
        return tier < 0 ? 1 : HEROISM_TIMES[tier];
    }

    /** Whether the hero's safety refuses attacks now. */
    static boolean safe(World.Hero hero) {
        return hero.services.safeUntil > System.currentTimeMillis();
    }

    /**
     * The services in the player state (Strategy.readBody): i bonus (places bought, Strategy.getTotalLimit), b tier,
     * b effectId (the heroism tier, -1 none), L effectTime (ms left), z boosted (safety), L boostTime (ms left).
     */
    static void writeServices(World.Hero hero, DataOutputStream out) throws IOException {
        long now = System.currentTimeMillis();
        int tier = heroism(hero, now);
        out.writeInt(hero.services.places);
        out.writeByte(0);
        out.writeByte(tier);
        out.writeLong(tier < 0 ? 0L : hero.services.heroismUntil - now);
        out.writeBoolean(safe(hero));
        out.writeLong(Math.max(0L, hero.services.safeUntil - now));
    }

    private final World world;
    private int nextId = 1;
    private final List<Lot> market = new ArrayList<Lot>();
    private final Map<World.Hero, List<String>[]> events = new HashMap<World.Hero, List<String>[]>();

    ShopJobs(World world) {
        this.world = world;
        world.shop = this;
        // The stand-in's own hero sells on the market (the search hint names ВЕКС, ПРЕД, СУН).
        World.Hero resident = world.heroById(1);
        putOnMarket(resident, lotItem(109, "Меч ВЕКС", "Острый меч", 0, 1, 100), 120);
        putOnMarket(resident, lotItem(110, "Щит ПРЕД", "Крепкий щит", 6, 1, 600), 900);
        HeroJobs.Item potions = lotItem(111, "Зелье СУН", "Лечебное зелье", 1, 3, 15);
        potions.usable = true;
        potions.wearable = false;
        putOnMarket(resident, potions, 45);
    }

    private static HeroJobs.Item lotItem(int stamp, String name, String text, int group, int count, int value) {
        HeroJobs.Item item = new HeroJobs.Item(0, stamp, name, group);
        item.description = text;
        item.count = count;
        item.value = value;
        return item;
    }

    /** A lot put on the market by its seller (the inventory's 'put on market', 3110400): the thing has left its backpack. */
    void putOnMarket(World.Hero seller, HeroJobs.Item item, int price) {
        synchronized (world) {
            market.add(new Lot(nextId++, item, seller, price));
        }
    }

    /** Answers op and returns true, or returns false for an op that another part serves. */
    boolean answer(World.Session session, int op, DataInputStream req, DataOutputStream out) throws IOException {
        switch (op) {
            case EXCHANGE: case RETRAIN: case RACE: case HEROISM: case SAFETY: case CAPACITY: case GENDER:
            case SMS_OFFERS: case SMS_SENT: case MARKET: case MY_GOODS: case EVENTS: case SEARCH:
            case BUY: case WITHDRAW: case DEAL: case DEAL_GOLD: case DEAL_ITEM: case DEAL_AGREE: case DEAL_CANCEL:
                break;
            default:
                return false;
        }
        synchronized (world) {
            if (session.account == null) {
                out.writeInt(StandInServer.UNKNOWN);
            } else if (op / 1000 == MARKET / 1000) {
                market(session, op, req, out);
            } else if (op / 100 == DEAL / 100) {
                deal(session, op, req, out);
            } else {
                shop(session, op, req, out);
            }
        }
        return true;
    }

    /**
     * The crystal shop (CrystalShop.confirm, exchangeCrystals, renamePet, createMenuItems; HeroMenu
     * for the race). Each paid request answers op + 1 and the player state (PSU) when the hero's
     * crystals pay the price, else op + 2 ("Не хватает кристаллов!").
     */
    private void shop(World.Session session, int op, DataInputStream req, DataOutputStream out) throws IOException {
        World.Hero hero = session.account.hero;
        Services s = hero.services;
        long now = System.currentTimeMillis();
        int price;
        boolean paid;
        switch (op) {
            case SMS_OFFERS: // i slot -> 7810001 n:i [U title, i crystals, U number, U text, U prefix, i variant]
                req.readInt();
                out.writeInt(SMS_OFFERS + 1);
                out.writeInt(SMS.length);
                for (int i = 0; i < SMS.length; i++) {
                    out.writeUTF((String) SMS[i][0]);
                    out.writeInt((Integer) SMS[i][1]);
                    out.writeUTF((String) SMS[i][2]);
                    out.writeUTF((String) SMS[i][3]);
                    out.writeUTF((String) SMS[i][4]);
                    out.writeInt((Integer) SMS[i][5]);
                }
                return;
            case SMS_SENT: // the client says it sent an SMS: nothing is credited until it is paid (never here)
                out.writeInt(SMS_SENT + 1);
                return;
            case EXCHANGE: // i crystals -> gold
                price = req.readInt();
                if (paid = price > 0 && pay(hero, price)) {
                    hero.gold += price * GOLD_PER_CRYSTAL;
                }
                break;
            case RETRAIN: // i group: the skill points go back to the pool
                req.readInt();
                if (paid = pay(hero, RETRAIN_PRICE)) {
                    for (int i = 0; i < hero.skills.length; i++) {
                        hero.skillPoints += hero.skills[i];
                        hero.skills[i] = 0;
                    }
                }
                break;
            case RACE: // i race
                int race = req.readInt();
                price = race >= 0 && race < World.RACES && race != hero.race ? RACE_PRICE : Integer.MAX_VALUE;
                if (paid = pay(hero, price)) {
                    hero.race = race;
                }
                break;
            case HEROISM: // i periods, b tier
                int periods = req.readInt();
                int tier = req.readByte();
                price = periods > 0 && tier >= 0 && tier < HEROISM_PRICES.length ? periods * HEROISM_PRICES[tier]
                        : Integer.MAX_VALUE;
                if (paid = pay(hero, price)) {
                    s.heroismUntil = (heroism(hero, now) == tier ? s.heroismUntil : now) + periods * HEROISM_MS;
                    s.heroism = tier;
                }
                break;
            case SAFETY: // i periods
                int safety = req.readInt();
                price = safety > 0 ? safety * SAFETY_PRICE : Integer.MAX_VALUE;
                if (paid = pay(hero, price)) {
                    s.safeUntil = Math.max(now, s.safeUntil) + safety * SAFETY_MS;
                }
                break;
            case CAPACITY: // i places
                int places = req.readInt();
                price = places > 0 ? places * PLACE_PRICE : Integer.MAX_VALUE;
                if (paid = pay(hero, price)) {
                    s.places += places;
                }
                break;
            default: // GENDER: b gender (0 male, 1 female)
                int gender = req.readByte();
                price = (gender == 0 || gender == 1) && gender != hero.gender ? GENDER_PRICE : Integer.MAX_VALUE;
                if (paid = pay(hero, price)) {
                    hero.gender = gender;
                }
                break;
        }
        if (paid) {
            out.writeInt(op + 1);
            World.playerState(session, session.account.hero, out);
        } else {
            out.writeInt(op + 2);
        }
    }

    /** Takes price crystals from the hero when it has them. */
    private static boolean pay(World.Hero hero, int price) {
        if (price > hero.crystals) {
            return false;
        }
        hero.crystals -= price;
        return true;
    }

    /** Adds a line to one of the hero's market event lists: 0 sales, 1 returns, 2 purchases. */
    @SuppressWarnings("unchecked")
    private void event(World.Hero hero, int kind, String line) {
        List<String>[] lists = events.get(hero);
        if (lists == null) {
            lists = new List[] {new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>()};
            events.put(hero, lists);
        }
        lists[kind].add(line);
    }

    private Lot lot(int sellerId, int itemId) {
        for (int i = 0; i < market.size(); i++) {
            Lot lot = market.get(i);
            if (lot.seller.id == sellerId && lot.id == itemId) {
                return lot;
            }
        }
        return null;
    }

    /**
     * The market (MarketScreen). Lists answer op + 1, n:i [U title, U text, HD, z disabled, i seller
     * id, i lot id, i price]; buying and withdrawing answer op + 1 and the PSU, op + 2 on refusal. A
     * thing bought or withdrawn goes in the hero's backpack.
     */
    private void market(World.Session session, int op, DataInputStream req, DataOutputStream out) throws IOException {
        World.Hero hero = session.account.hero;
        if (op == EVENTS) { // 3110201 U sales, U returns, U purchases
            List<String>[] lists = events.get(hero);
            String[] empty = {"Продаж нет", "Возвратов нет", "Покупок нет"};
            out.writeInt(EVENTS + 1);
            for (int kind = 0; kind < 3; kind++) {
                out.writeUTF(lists == null || lists[kind].isEmpty() ? empty[kind] : join(lists[kind]));
            }
            return;
        }
        if (op == BUY || op == WITHDRAW) { // i seller id, i item id
            Lot lot = lot(req.readInt(), req.readInt());
            boolean own = lot != null && lot.seller == hero;
            if (lot == null || own != (op == WITHDRAW) || op == BUY && hero.gold < lot.price) {
                out.writeInt(op + 2);
                return;
            }
            market.remove(lot);
            HeroJobs.give(hero, lot.item);
            if (op == BUY) {
                hero.gold -= lot.price;
                lot.seller.gold += lot.price;
                event(hero, 2, title(lot.item) + " за " + lot.price + " у " + lot.seller.name);
                event(lot.seller, 0, title(lot.item) + " за " + lot.price + " герою " + hero.name);
            } else {
                event(hero, 1, title(lot.item));
            }
            out.writeInt(op + 1);
            World.playerState(session, session.account.hero, out);
            return;
        }
        List<Lot> found = new ArrayList<Lot>();
        String text = null;
        long id = -1;
        if (op == SEARCH) { // z by id: L offer id, else U text
            if (req.readBoolean()) {
                id = req.readLong();
            } else {
                text = req.readUTF().trim().toLowerCase();
            }
        }
        for (int i = 0; i < market.size(); i++) {
            Lot lot = market.get(i);
            boolean mine = lot.seller == hero;
            if (op == MARKET ? !mine : op == MY_GOODS ? mine
                    : id >= 0 ? lot.id == id : lot.item.name.toLowerCase().indexOf(text) >= 0) {
                found.add(lot);
            }
        }
        out.writeInt(op + 1);
        out.writeInt(found.size());
        for (int i = 0; i < found.size(); i++) {
            Lot lot = found.get(i);
            out.writeUTF(title(lot.item));
            out.writeUTF(lot.item.description + "\nПродавец: " + lot.seller.name + "\nЦена: " + lot.price + "\u027c\u027d");
            out.writeBoolean(false); // HeroData.readFrom: no range, no levels, no pairs
            out.writeByte(0);
            out.writeByte(0);
            out.writeBoolean(false); // not disabled
            out.writeInt(lot.seller.id);
            out.writeInt(lot.id);
            out.writeInt(lot.price);
        }
    }

    private static String title(HeroJobs.Item item) {
        return item.count == 1 ? item.name : item.count + "x" + item.name;
    }

    private static String join(List<String> lines) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            s.append(i > 0 ? "\n" : "").append(lines.get(i));
        }
        return s.toString();
    }

    private Deal findDeal(World.Hero hero, int id) {
        for (int i = 0; i < hero.deals.size(); i++) {
            if (hero.deals.get(i).id == id) {
                return hero.deals.get(i);
            }
        }
        return null;
    }

    private static long tax(long gold) {
        return (gold * DEAL_TAX + 99) / 100;
    }

    /**
     * Deals with another hero (DealMenu). Each answer carries the PSU, whose trailing list holds
     * the hero's open deals (writeDeals). 4360010 i partner -> 4360011 i deal id, PSU; 4360017 when
     * the partner refuses deals; 4360012 when no deal can be made. 4360020 i deal, L gold; 4360030
     * i deal, i item (its id in the backpack), i count (0 takes it out); 4360050 i deal -> op + 1,
     * PSU; op + 2 on refusal. An agreed deal moves the gold and the things between the backpacks.
     * 4360040 i deal, z agree -> 4360041 PSU, z done [U partner]; 4360043 PSU when the agreed
     * terms can no longer be met.
     */
    private void deal(World.Session session, int op, DataInputStream req, DataOutputStream out) throws IOException {
        World.Hero hero = session.account.hero;
        expire(hero);
        if (op == DEAL) {
            World.Hero partner = world.heroById(req.readInt());
            if (partner == null || partner == hero || !partner.inWorld) {
                out.writeInt(DEAL + 2);
                return;
            }
            if (partner.refuseDeals) {
                out.writeInt(DEAL + 7);
                return;
            }
            Deal deal = null;
            for (int i = 0; i < hero.deals.size() && deal == null; i++) {
                Deal d = hero.deals.get(i);
                deal = d.sides[0] == partner || d.sides[1] == partner ? d : null;
            }
            if (deal == null) {
                deal = new Deal(nextId++, hero, partner);
                hero.deals.add(deal);
                partner.deals.add(deal);
                tell(deal, 0);
            }
            out.writeInt(DEAL + 1);
            out.writeInt(deal.id);
            World.playerState(session, session.account.hero, out);
            return;
        }
        Deal deal = findDeal(hero, req.readInt());
        int side = deal == null ? 0 : deal.side(hero);
        boolean ok = deal != null;
        if (ok && op == DEAL_GOLD) {
            long gold = req.readLong();
            ok = gold >= 0 && gold + tax(gold) <= hero.gold;
            if (ok) {
                deal.gold[side] = gold;
                deal.changed();
                tell(deal, 0);
            }
        } else if (ok && op == DEAL_ITEM) {
            int item = req.readInt();
            int count = req.readInt();
            HeroJobs.Item owned = owned(hero, item);
            List<HeroJobs.Item> offered = deal.goods.get(side);
            for (int i = offered.size() - 1; i >= 0; i--) {
                if (offered.get(i).id == item) {
                    offered.remove(i);
                }
            }
            // the things the deal's list 243 offers: a thing of the backpack, not worn, that may be sold
            ok = count == 0 || owned != null && owned.state == 0 && owned.marketable && count > 0 && count <= owned.count;
            if (ok && count > 0) {
                offered.add(owned.copy(count));
            }
            deal.changed();
            tell(deal, 0);
        } else if (ok && op == DEAL_CANCEL) {
            deal.close();
        } else if (ok) { // DEAL_AGREE
            deal.agreed[side] = req.readBoolean();
            World.Hero partner = deal.sides[1 - side];
            // A hero no client plays (the stand-in's resident) agrees to the terms it is shown.
            if (deal.agreed[side] && !world.online(partner)) {
                deal.agreed[1 - side] = true;
            }
            boolean done = deal.agreed[0] && deal.agreed[1];
            if (!done) {
                tell(deal, 0);
            } else if (!settle(deal)) {
                deal.changed();
                tell(deal, 0);
                out.writeInt(DEAL_AGREE + 3);
                World.playerState(session, session.account.hero, out);
                return;
            }
            out.writeInt(DEAL_AGREE + 1);
            World.playerState(session, session.account.hero, out);
            out.writeBoolean(done);
            if (done) {
                out.writeUTF(partner.name);
            }
            return;
        }
        out.writeInt(ok ? op + 1 : op + 2);
        if (ok) {
            World.playerState(session, session.account.hero, out);
        }
    }

    /** The thing of the hero's backpack with this id, or null. */
    private static HeroJobs.Item owned(World.Hero hero, int id) {
        for (int i = 0; i < hero.items.size(); i++) {
            if (hero.items.get(i).id == id) {
                return hero.items.get(i);
            }
        }
        return null;
    }

    /** Carries out an agreed deal when both sides still hold what they offer; closes it. */
    private boolean settle(Deal deal) throws IOException {
        for (int side = 0; side < 2; side++) {
            World.Hero hero = deal.sides[side];
            if (deal.gold[side] + tax(deal.gold[side]) > hero.gold) {
                return false;
            }
            List<HeroJobs.Item> offered = deal.goods.get(side);
            for (int i = 0; i < offered.size(); i++) {
                HeroJobs.Item owned = owned(hero, offered.get(i).id);
                if (owned == null || owned.state != 0 || owned.count < offered.get(i).count) {
                    return false;
                }
            }
        }
        for (int side = 0; side < 2; side++) {
            World.Hero hero = deal.sides[side];
            World.Hero other = deal.sides[1 - side];
            hero.gold -= deal.gold[side] + tax(deal.gold[side]);
            other.gold += deal.gold[side];
            List<HeroJobs.Item> offered = deal.goods.get(side);
            for (int i = 0; i < offered.size(); i++) {
                HeroJobs.Item given = offered.get(i);
                HeroJobs.take(hero, owned(hero, given.id), given.count);
                HeroJobs.give(other, given);
            }
        }
        deal.close();
        return true;
    }

    /** How long a deal stays open: DEAL_MS or the setting. */
    static long dealMs() {
        return Long.getLong("stubs.dealMs", DEAL_MS);
    }

    /** Closes the hero's deals that have been open longer than dealMs(): they lapse. */
    private static void expire(World.Hero hero) throws IOException {
        long now = System.currentTimeMillis();
        for (int i = hero.deals.size() - 1; i >= 0; i--) {
            if (now - hero.deals.get(i).opened >= dealMs()) {
                hero.deals.get(i).close();
            }
        }
    }

    /**
     * Tells the clients of both sides of the deal at their next map sync (news): the player state's
     * event -68 (DealAction: b -68, b kind), kind 0 with the deal's record when it is made or its terms
     * or agreement change, kind 1 with its id when it closes.
     */
    private void tell(Deal deal, int kind) throws IOException {
        for (World.Hero side : deal.sides) {
            World.Session session = world.sessionOf(side);
            if (session != null && side.inWorld) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream event = new DataOutputStream(bytes);
                event.writeByte(-68);
                event.writeByte(kind);
                if (kind == 0) {
                    writeDeal(deal, event);
                } else {
                    event.writeInt(deal.id);
                }
                session.dealNews.add(bytes.toByteArray());
            }
        }
    }

    /**
     * The map sync's deal news (World.sync, before its other events): the hero's lapsed deals are
     * closed, then what tell() kept for the session goes out as event 6, a player-state block of events
     * (Strategy.readStrategy: i version, z false, s n, the events) and z false (no quests), when no
     * other event waits and the client holds a player state.
     */
    void news(World.Session session, World.Hero hero) throws IOException {
        expire(hero);
        if (!session.events.isEmpty() || session.dealNews.isEmpty() || session.stateVersion < 0) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream event = new DataOutputStream(bytes);
        event.writeInt(++session.stateVersion);
        event.writeBoolean(false);
        event.writeShort(session.dealNews.size());
        for (byte[] news : session.dealNews) {
            event.write(news);
        }
        session.dealNews.clear();
        event.writeBoolean(false);
        World.event(session, 6, bytes.toByteArray());
    }

    /**
     * The deals list that ends the player state (Strategy.readBody): s n, [deal]*n.
     */
    static void writeDeals(World.Hero hero, DataOutputStream out) throws IOException {
        expire(hero);
        out.writeShort(hero.deals.size());
        for (int i = 0; i < hero.deals.size(); i++) {
            writeDeal(hero.deals.get(i), out);
        }
    }

    /**
     * A deal as Transition reads it: i id, two sides (Account: i hero id, U name, z online, L gold, s n
     * [item, Strategy.readEffect]*n, z agreed), z finished, L ms open.
     */
    private static void writeDeal(Deal deal, DataOutputStream out) throws IOException {
        out.writeInt(deal.id);
        for (int side = 0; side < 2; side++) {
            World.Hero h = deal.sides[side];
            out.writeInt(h.id);
            out.writeUTF(h.name);
            out.writeBoolean(h.inWorld);
            out.writeLong(deal.gold[side]);
            List<HeroJobs.Item> offered = deal.goods.get(side);
            out.writeShort(offered.size());
            for (int j = 0; j < offered.size(); j++) {
                offered.get(j).write(h, out);
            }
            out.writeBoolean(deal.agreed[side]);
        }
        out.writeBoolean(false);
        out.writeLong(System.currentTimeMillis() - deal.opened);
    }
}
