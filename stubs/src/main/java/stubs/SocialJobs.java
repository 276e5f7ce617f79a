/*
 * Stand-in for the game's server, which can't be had. This part answers the requests of chat channels, private messages, friends, ignore, squad, clan, neighbours, tournaments
 * from the state that World keeps.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

final class SocialJobs {

    /** Chat channels of 4500000 (GameClient.switchMenu, selectOption, changeName). */
    static final int GENERAL = 0, CLAN = 3, PRIVATE = 4, SQUAD = 5, BY_NAME = 8;
    /** The level general chat asks for (SocialMenu and MapScreen check it too). */
    static final int CHAT_LEVEL = 2;
    /** The level the tournament takes applications from. */
    static final int TOURNAMENT_LEVEL = 2;
    /** Heroes kept on the list of those writing in the general chat. */
    static final int WRITERS_KEPT = 20;
    /** The level and the crystals a clan application asks for (constants startRank and rating). */
    static final int CLAN_LEVEL = 2, CLAN_PRICE = 3;
    /**
     * The server starts a clan's war once a hero of the clan has been played in the world this long
     * (ms; the setting -Dstubs.clanWarMs, read at each look), checked every CLAN_WAR_CHECK_MS.
     */
    static final long CLAN_WAR_MS = 30000L, CLAN_WAR_CHECK_MS = 1000L;

    /** What a hero keeps: friends, ignored heroes, private partners, the unread flag, the tournament. */
    static final class Social {
        final List<World.Hero> friends = new ArrayList<World.Hero>();
        final List<World.Hero> ignored = new ArrayList<World.Hero>();
        final List<World.Hero> partners = new ArrayList<World.Hero>();
        boolean unreadMail;
        /** Private lines come since the mail was last read (the profile's counter). */
        int unread;
        boolean inTournament;
        Clan clan;
        Squad squad;
    }

    /** A clan: members (the leader first), applications, its chat. */
    static final class Clan {
        final String name, about;
        final List<World.Hero> members = new ArrayList<World.Hero>();
        final List<World.Hero> applications = new ArrayList<World.Hero>();
        final List<String> lines = new ArrayList<String>();
        /** Members the leader barred from monster battles (4404000) and hero battles (4405000). */
        final List<World.Hero> noMonsterBattles = new ArrayList<World.Hero>();
        final List<World.Hero> noHeroBattles = new ArrayList<World.Hero>();
        /** Since when a hero of the clan has been played in the world (-1: none is), and whether its war began. */
        long playedSince = -1L;
        boolean atWar;

        Clan(String name, String about) {
            this.name = name;
            this.about = about;
        }
    }

    /** A squad: members, the leader first; its chat. */
    static final class Squad {
        final List<World.Hero> members = new ArrayList<World.Hero>();
        final List<String> lines = new ArrayList<String>();
    }

    /** The channel a session chats in and how far it has read each log. */
    static final class Channel {
        int channel = GENERAL;
        World.Hero partner;
        /** Keyed by the log itself (a log's hash changes with every line). */
        final Map<List<String>, Integer> read = new IdentityHashMap<List<String>, Integer>();
    }

    private final World world;
    private final Map<World.Session, Channel> channels = new WeakHashMap<World.Session, Channel>();
    private final Map<String, List<String>> privates = new HashMap<String, List<String>>();
    private final List<Clan> clans = new ArrayList<Clan>();
    private final List<World.Hero> writers = new ArrayList<World.Hero>();
    private final World.Hero resident;
    /** Reports of 1459000, kept as sent. */
    final List<String> reports = new ArrayList<String>();

    SocialJobs(World world) {
        this.world = world;
        world.social = this;
        // The stand-in's own hero leads a clan, so that the clan lists have one to show and join.
        resident = world.heroNamed("resident");
        Clan clan = new Clan("Стражи", "Клан Стражи. Глава: resident");
        clan.members.add(resident);
        clans.add(clan);
        social(resident).clan = clan;
        Timer wars = new Timer("clan wars", true);
        wars.schedule(new TimerTask() {
            @Override
            public void run() {
                startClanWars(System.currentTimeMillis());
            }
        }, CLAN_WAR_CHECK_MS, CLAN_WAR_CHECK_MS);
    }

    /**
     * The game's server starts clan wars by itself: a clan that has had a hero played in the world
     * (not the stand-in's own hero) for the setting's time is at war (BattleJobs.startClanWar), once.
     */
    void startClanWars(long now) {
        synchronized (world) {
            for (int i = 0; i < clans.size(); i++) {
                Clan clan = clans.get(i);
                boolean played = false;
                for (int m = 0; m < clan.members.size(); m++) {
                    played |= clan.members.get(m).inWorld && world.online(clan.members.get(m));
                }
                if (!played) {
                    clan.playedSince = -1L;
                } else if (clan.playedSince < 0) {
                    clan.playedSince = now;
                } else if (!clan.atWar && now - clan.playedSince >= Long.getLong("stubs.clanWarMs", CLAN_WAR_MS)) {
                    clan.atWar = true;
                    world.battles.startClanWar(clan);
                }
            }
        }
    }

    /** Answers op and returns true, or returns false for an op that another part serves. */
    boolean answer(World.Session session, int op, DataInputStream req, DataOutputStream out) throws IOException {
        switch (op) {
            case 4500000: case 4520000: case 4540000: case 4550000: case 4560000: case 4570000: case 1459000:
            case 7900000: case 7920000: case 7930000: case 7940000: case 5500000:
            case 4440000: case 4470000: case 6500000: case 4430000: case 4480000: case 4402000: case 4490010:
            case 4450000: case 4404000: case 4405000: case 4490000:
            case 1453000: case 1453100: case 1453200: case 1453300: case 4200000:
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
                case 4500000:
                    channel(session, hero, req, out);
                    break;
                case 4520000: // i mode (0 privates, 1 silence): 4520001 PLIST of partners / of those writing
                    playerList(op, req.readInt() == 0 ? privateList(hero) : others(writers, hero), out);
                    break;
                case 4540000: // those writing in the general chat: 4540001 PLIST
                    playerList(op, others(writers, hero), out);
                    break;
                case 4560000: // ignored: 4560001 PLIST
                    playerList(op, social(hero).ignored, out);
                    break;
                case 4570000: // friends: 4570001 PLIST
                    playerList(op, social(hero).friends, out);
                    break;
                case 4550000: // i action (0 remove, 1 add friend, 2 ignore), U name: 4550001 done / 4550002
                    out.writeInt(edit(hero, req.readInt(), world.heroNamed(req.readUTF())) ? 4550001 : 4550002);
                    break;
                case 1459000: // U text, i kind (1 chat mess, 0 feedback): 1459001 (GameMenu reads the code only)
                    String report = req.readUTF();
                    reports.add(hero.name + " (" + req.readInt() + "): " + report);
                    out.writeInt(1459001);
                    break;
                case 7900000:
                    invite(hero, world.heroById(req.readInt()), out);
                    break;
                case 7920000:
                    leaveOrKick(hero, world.heroById(req.readInt()), out);
                    break;
                case 7930000: // i target: 7930001 the target leads now / 7930002
                    World.Hero target = world.heroById(req.readInt());
                    Squad squad = social(hero).squad;
                    boolean lead = squad != null && squad.members.get(0) == hero && target != hero
                            && squad.members.remove(target);
                    if (lead) {
                        squad.members.add(0, target);
                        reload(squad.members);
                    }
                    out.writeInt(lead ? 7930001 : 7930002);
                    break;
                case 7940000: // squad members: 7940001 PLIST / 7940002 not in a squad
                    Squad own = social(hero).squad;
                    if (own == null) {
                        out.writeInt(7940002);
                    } else {
                        playerList(op, own.members, out);
                    }
                    break;
                case 5500000: // heroes on the same map: 5500001 PLIST / 5500002 nobody
                    List<World.Hero> near = world.heroesBeside(hero);
                    if (near.isEmpty()) {
                        out.writeInt(5500002);
                    } else {
                        playerList(op, near, out);
                    }
                    break;
                case 1453000: case 1453100: case 1453200: case 1453300:
                    tournament(session, hero, op, out);
                    break;
                case 4200000: // 4200001 U info, n:i [U name]: the wards, heroes that named this one Master-Player
                    List<String> wards = new ArrayList<String>();
                    List<World.Hero> all = world.allHeroes();
                    for (int i = 0; i < all.size(); i++) {
                        if (all.get(i).master.equalsIgnoreCase(hero.name)) {
                            wards.add(all.get(i).name);
                        }
                    }
                    out.writeInt(4200001);
                    out.writeUTF("Подопечные - герои, которые пришли в игру по твоему приглашению. Их: " + wards.size());
                    out.writeInt(wards.size());
                    for (int i = 0; i < wards.size(); i++) {
                        out.writeUTF(wards.get(i));
                    }
                    break;
                default:
                    clan(session, hero, op, req, out);
                    break;
            }
        }
        return true;
    }

    /**
     * 4500000 i channel: 0 general (level 2), 3 clan, 5 squad; 4 i id or 8 U name = private with
     * that hero. 4500001 U chat title; 4500002 no such channel (the client says "player not found"
     * for a name).
     */
    private void channel(World.Session session, World.Hero hero, DataInputStream req, DataOutputStream out)
            throws IOException {
        int channel = req.readInt();
        World.Hero partner = null;
        String title = null;
        Social own = social(hero);
        if (channel == PRIVATE || channel == BY_NAME) {
            partner = channel == PRIVATE ? world.heroById(req.readInt()) : world.heroNamed(req.readUTF());
            if (partner != null && partner != hero) {
                title = "Приват: " + partner.name;
                own.unreadMail = false;
                own.unread = 0;
                channel = PRIVATE;
            }
        } else if (channel == GENERAL) {
            title = hero.level >= CHAT_LEVEL ? "Общий чат" : null;
        } else if (channel == CLAN) {
            title = own.clan != null ? "Клан " + own.clan.name : null;
        } else if (channel == SQUAD) {
            title = own.squad != null ? "Отряд " + own.squad.members.get(0).name : null;
        }
        if (title == null) {
            out.writeInt(4500002);
            return;
        }
        Channel c = channel(session);
        c.channel = channel;
        c.partner = partner;
        out.writeInt(4500001);
        out.writeUTF(title);
    }

    /**
     * 1421000 U text for a session in the clan, squad or a private channel (World.chat serves the
     * general one): the line goes to that channel's log; 1421001 z no title, z unread mail, n:i the
     * lines new to this session, a private partner's lines left out while the session's hero ignores
     * it. A private line to a hero not in the same private channel marks its mail unread, unless that
     * hero ignores the writer. The other heroes of the channel not reading it get the HUD icon's
     * blink. Returns false for the general channel.
     */
    boolean chat(World.Session session, String text, DataOutputStream out) throws IOException {
        synchronized (world) {
            World.Hero hero = session.account.hero;
            Channel c = channel(session);
            Social own = social(hero);
            List<String> log = c.channel == CLAN && own.clan != null ? own.clan.lines
                    : c.channel == SQUAD && own.squad != null ? own.squad.lines
                    : c.channel == PRIVATE && c.partner != null ? privateLog(hero, c.partner) : null;
            if (log == null) {
                if (text.trim().length() > 0) {
                    writers.remove(hero);
                    writers.add(0, hero);
                    while (writers.size() > WRITERS_KEPT) {
                        writers.remove(WRITERS_KEPT);
                    }
                }
                return false;
            }
            if (text.trim().length() > 0) {
                log.add(hero.name + ": " + text);
                List<World.Hero> readers = c.channel == CLAN ? own.clan.members
                        : c.channel == SQUAD ? own.squad.members : new ArrayList<World.Hero>();
                if (c.channel == PRIVATE) {
                    Social other = social(c.partner);
                    if (!other.ignored.contains(hero)) {
                        partner(own, c.partner);
                        partner(other, hero);
                        other.unreadMail = !reading(c.partner, PRIVATE, hero);
                        other.unread = other.unreadMail ? other.unread + 1 : 0;
                        readers.add(c.partner);
                    }
                }
                blink(c.channel, readers, hero);
            }
            Integer read = c.read.get(log);
            List<String> shown = new ArrayList<String>();
            for (int i = read == null ? 0 : read.intValue(); i < log.size(); i++) {
                // the private lines of a hero this one ignores are not shown to it
                if (c.channel != PRIVATE || !own.ignored.contains(c.partner) || !log.get(i).startsWith(c.partner.name + ": ")) {
                    shown.add(log.get(i));
                }
            }
            out.writeInt(1421001);
            out.writeBoolean(false);
            out.writeBoolean(own.unreadMail);
            out.writeInt(shown.size());
            for (int i = 0; i < shown.size(); i++) {
                out.writeUTF(shown.get(i));
            }
            c.read.put(log, Integer.valueOf(log.size()));
            return true;
        }
    }

    /** The unread-mail flag of 1421001 (World.chat asks it for the general channel). */
    boolean unreadMail(World.Hero hero) {
        synchronized (world) {
            return social(hero).unreadMail;
        }
    }

    /** Whether a client of the hero chats in the channel (a private one: with that partner). */
    private boolean reading(World.Hero hero, int channel, World.Hero partner) {
        for (Map.Entry<World.Session, Channel> e : channels.entrySet()) {
            World.Account account = e.getKey().account;
            if (account != null && account.hero == hero && e.getValue().channel == channel
                    && (channel != PRIVATE || e.getValue().partner == partner)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Event 8 z, z, z, z (GlobalMapThread: the HUD's location chat, clan chat, mail and squad chat
     * icons blink; WorldJobs sends the first) to each client of the heroes but the writer that
     * does not chat in the channel: the clan or squad icon blinks until its chat opens, and the mail
     * icon shows while the chat reply's unread flag is set.
     */
    private void blink(int channel, List<World.Hero> heroes, World.Hero writer) {
        byte[] icons = {0, (byte) (channel == CLAN ? 1 : 0), (byte) (channel == PRIVATE ? 1 : 0),
            (byte) (channel == SQUAD ? 1 : 0)};
        for (int i = 0; i < heroes.size(); i++) {
            World.Session session = world.sessionOf(heroes.get(i));
            if (heroes.get(i) != writer && session != null && !reading(heroes.get(i), channel, writer)) {
                World.event(session, 8, icons);
            }
        }
    }

    private List<String> privateLog(World.Hero a, World.Hero b) {
        String key = Math.min(a.id, b.id) + "/" + Math.max(a.id, b.id);
        List<String> log = privates.get(key);
        if (log == null) {
            log = new ArrayList<String>();
            privates.put(key, log);
        }
        return log;
    }

    private static void partner(Social social, World.Hero partner) {
        social.partners.remove(partner);
        social.partners.add(0, partner);
    }

    /** The private list (4520000 mode 0) is read, so the mail is no longer unread. */
    private List<World.Hero> privateList(World.Hero hero) {
        social(hero).unreadMail = false;
        social(hero).unread = 0;
        return social(hero).partners;
    }

    /** 4550000: 1 adds a friend, 2 ignores, 0 takes the hero off the friends, else off the ignored. */
    private boolean edit(World.Hero hero, int action, World.Hero target) {
        if (target == null || target == hero) {
            return false;
        }
        Social own = social(hero);
        switch (action) {
            case 0:
                return own.friends.remove(target) || own.ignored.remove(target);
            case 1:
                if (own.friends.contains(target)) {
                    return false;
                }
                own.ignored.remove(target);
                own.friends.add(target);
                return true;
            case 2:
                if (own.ignored.contains(target)) {
                    return false;
                }
                own.friends.remove(target);
                own.ignored.add(target);
                return true;
            default:
                return false;
        }
    }

    /**
     * 7900000 i target id: 7900001 invitation sent (the target joins the inviter's squad, made if
     * need be; the answer request of the squad invite dialog is not in the client); 7900003
     * auto-refusal when the target ignores the inviter or its settings refuse groups (1458000 flag
     * 2); 7900002 no such hero online, or already in a squad.
     */
    private void invite(World.Hero hero, World.Hero target, DataOutputStream out) throws IOException {
        if (target == null || target == hero || !target.inWorld || social(target).squad != null) {
            out.writeInt(7900002);
            return;
        }
        if (social(target).ignored.contains(hero) || target.refuseGroup) {
            out.writeInt(7900003);
            return;
        }
        Social own = social(hero);
        if (own.squad == null) {
            own.squad = new Squad();
            own.squad.members.add(hero);
        }
        own.squad.members.add(target);
        social(target).squad = own.squad;
        reload(own.squad.members);
        out.writeInt(7900001);
    }

    /**
     * The squad role travels only in the player-state block, which no squad reply carries: each
     * hero of a changed squad that a client plays gets one through its map sync, as the player
     * reload (event 6) that WorldJobs sends once the state last sent differs from the hero's.
     */
    private void reload(List<World.Hero> heroes) {
        for (int i = 0; i < heroes.size(); i++) {
            World.Session session = world.sessionOf(heroes.get(i));
            if (session != null && session.sentState != null) {
                session.sentState = WorldJobs.stateKey(heroes.get(i)) + ":squad changed";
            }
        }
    }

    /** 7920000 i target: the hero itself leaves, or the leader kicks a member. 7920001 / 7920002. */
    private void leaveOrKick(World.Hero hero, World.Hero target, DataOutputStream out) throws IOException {
        Squad squad = social(hero).squad;
        boolean done = squad != null && target != null && squad.members.contains(target)
                && (target == hero || squad.members.get(0) == hero);
        if (done) {
            List<World.Hero> changed = new ArrayList<World.Hero>(squad.members);
            squad.members.remove(target);
            social(target).squad = null;
            if (squad.members.size() == 1) {
                social(squad.members.get(0)).squad = null;
            }
            reload(changed);
        }
        out.writeInt(done ? 7920001 : 7920002);
    }

    /** Whether the hero has applied for the tournament (1453200), whose round BattleJobs then offers. */
    boolean inTournament(World.Hero hero) {
        return social(hero).inTournament;
    }

    /**
     * The social values of the player-state block (World.playerState; Strategy.readBody): z in a
     * clan [U its name, the title drawn before the hero's name], b mode the squad role (1 leads, 0 a
     * member, 2 in none), i counter the private lines unread, z flagF may silence a chat writer
     * (every hero may complain about one).
     */
    static void socialBlock(World.Hero hero, DataOutputStream out) throws IOException {
        Social s = hero.social;
        out.writeBoolean(s != null && s.clan != null);
        if (s != null && s.clan != null) {
            out.writeUTF(s.clan.name);
        }
        out.writeByte(s == null || s.squad == null ? 2 : s.squad.members.get(0) == hero ? 1 : 0);
        out.writeInt(s == null ? 0 : s.unread);
        out.writeBoolean(true);
    }

    /** The constants this part serves (StaticData.CONSTANTS positions): startRank and rating. */
    static boolean constant(int index, DataOutputStream out) throws IOException {
        switch (index) {
            case 44: out.writeInt(CLAN_LEVEL); return true; // GameClient.startRank
            case 45: out.writeInt(CLAN_PRICE); return true; // rating = penaltyFactor
            default: return false;
        }
    }

    /** The hero's clan, or null (BattleJobs keeps each clan's war). */
    Clan clan(World.Hero hero) {
        return social(hero).clan;
    }

    /** The name of the hero's clan, or "", for the profile that HeroJobs answers (4630000). */
    String clanName(World.Hero hero) {
        Social other = social(hero);
        return other.clan == null ? "" : other.clan.name;
    }

    /**
     * 1453000: 1453001 U title, [z true, U name, U details] per champion (the heroes by level), z
     * false. 1453100: 1453101 U title, U hint, z applied. 1453200 apply: 1453201 PSU / 1453202 U
     * reason (level too low, already applied). 1453300 withdraw: 1453301 PSU / 1453302.
     */
    private void tournament(World.Session session, World.Hero hero, int op, DataOutputStream out) throws IOException {
        Social own = social(hero);
        switch (op) {
            case 1453000:
                List<World.Hero> all = world.allHeroes();
                Collections.sort(all, (a, b) -> b.level - a.level);
                out.writeInt(1453001);
                out.writeUTF("Чемпионы по уровню");
                for (int i = 0; i < all.size(); i++) {
                    out.writeBoolean(true);
                    out.writeUTF(all.get(i).name);
                    out.writeUTF("Уровень " + all.get(i).level);
                }
                out.writeBoolean(false);
                break;
            case 1453100:
                int entrants = 0;
                for (World.Hero h : world.allHeroes()) {
                    entrants += h.social != null && h.social.inTournament ? 1 : 0;
                }
                out.writeInt(1453101);
                out.writeUTF("Турнир: заявок " + entrants);
                out.writeUTF("Заявки принимаются с уровня " + TOURNAMENT_LEVEL);
                out.writeBoolean(own.inTournament);
                break;
            case 1453200:
                if (own.inTournament || hero.level < TOURNAMENT_LEVEL) {
                    out.writeInt(1453202);
                    out.writeUTF(own.inTournament ? "Заявка уже подана" : "Нужно быть уровня " + TOURNAMENT_LEVEL);
                    break;
                }
                own.inTournament = true;
                out.writeInt(1453201);
                World.playerState(session, session.account.hero, out);
                break;
            default:
                if (!own.inTournament) {
                    out.writeInt(1453302);
                    break;
                }
                own.inTournament = false;
                out.writeInt(1453301);
                World.playerState(session, session.account.hero, out);
                break;
        }
    }

    /**
     * Clan requests. 4440000 members / 4470000 applications (every member sees them, ClanMenu tells
     * one without the rights that it may only look): +1 PLIST, 4341002 not in a clan. 6500000 U
     * clan: 6500001 U about, PLIST members / 6500002 no such clan. 4430000 U clan: 4430001 PSU
     * application made for CLAN_PRICE crystals (the resident's clan takes it at once) / 4430002 (a
     * clan already, applied already, level or crystals short).
     * The clan actions of GameClient.performAction, op + 1 PSU / op + 2: 4480000 create a clan,
     * 4450000 leave it; on a member (i id): 4402000 go to the member, 4490010 kick, 4404000 / 4405000
     * bar or allow monster / hero battles, 4490000 hand over power (all but the first by the leader).
     */
    private void clan(World.Session session, World.Hero hero, int op, DataInputStream req, DataOutputStream out)
            throws IOException {
        Social own = social(hero);
        Clan clan = own.clan;
        switch (op) {
            case 4440000:
            case 4470000:
                if (clan == null) {
                    out.writeInt(4341002);
                } else {
                    playerList(op, op == 4440000 ? clan.members : clan.applications, out);
                }
                return;
            case 6500000:
                Clan named = clanNamed(req.readUTF());
                if (named == null) {
                    out.writeInt(6500002);
                    return;
                }
                out.writeInt(6500001);
                out.writeUTF(named.about);
                rows(named.members, out);
                return;
            case 4430000:
                Clan wanted = clanNamed(req.readUTF());
                if (wanted == null || clan != null || wanted.applications.contains(hero) || hero.level < CLAN_LEVEL
                        || hero.crystals < CLAN_PRICE) {
                    out.writeInt(4430002);
                    return;
                }
                hero.crystals -= CLAN_PRICE;
                if (wanted.members.get(0) == resident) {
                    // the stand-in's own hero takes every applicant at once
                    wanted.members.add(hero);
                    own.clan = wanted;
                } else {
                    wanted.applications.add(hero);
                }
                out.writeInt(4430001);
                World.playerState(session, session.account.hero, out);
                return;
            case 4480000: // create a clan, named after its leader
                if (clan != null || clanNamed(hero.name) != null) {
                    out.writeInt(4480002);
                    return;
                }
                own.clan = new Clan(hero.name, "Клан " + hero.name + ". Глава: " + hero.name);
                own.clan.members.add(hero);
                clans.add(own.clan);
                for (int i = 0; i < clans.size(); i++) {
                    clans.get(i).applications.remove(hero);
                }
                break;
            case 4450000: // leave the clan; the next member leads, an empty clan is gone
                if (clan == null) {
                    out.writeInt(4450002);
                    return;
                }
                clan.members.remove(hero);
                own.clan = null;
                if (clan.members.isEmpty()) {
                    clans.remove(clan);
                }
                break;
            default: // on a member, i id: summon to, kick, monster / hero battles allowed or not, hand over power
                World.Hero target = world.heroById(req.readInt());
                boolean leads = clan != null && clan.members.get(0) == hero;
                if (clan == null || target == null || target == hero || !clan.members.contains(target)
                        || op != 4402000 && !leads || op == 4402000 && !target.inWorld) {
                    out.writeInt(op + 2);
                    return;
                }
                if (op == 4402000) {
                    hero.map = target.map;
                    hero.x = target.x;
                    hero.y = target.y;
                } else if (op == 4490010) {
                    clan.members.remove(target);
                    social(target).clan = null;
                } else if (op == 4404000 || op == 4405000) {
                    List<World.Hero> barred = op == 4404000 ? clan.noMonsterBattles : clan.noHeroBattles;
                    if (!barred.remove(target)) {
                        barred.add(target);
                    }
                } else {
                    clan.members.remove(target);
                    clan.members.add(0, target);
                }
                break;
        }
        out.writeInt(op + 1);
        World.playerState(session, session.account.hero, out);
    }

    private Clan clanNamed(String name) {
        for (int i = 0; i < clans.size(); i++) {
            if (clans.get(i).name.equalsIgnoreCase(name.trim())) {
                return clans.get(i);
            }
        }
        return null;
    }

    /** op + 1, then PLIST: n:i [U name, U description, i number (level), APP, i sortKey (hero id)]. */
    private static void playerList(int op, List<World.Hero> heroes, DataOutputStream out) throws IOException {
        out.writeInt(op + 1);
        rows(heroes, out);
    }

    private static void rows(List<World.Hero> heroes, DataOutputStream out) throws IOException {
        out.writeInt(heroes.size());
        for (int i = 0; i < heroes.size(); i++) {
            World.Hero h = heroes.get(i);
            out.writeUTF(h.name);
            out.writeUTF("Уровень " + h.level + (h.inWorld ? ", в игре" : ", не в игре"));
            out.writeInt(h.level);
            World.appearance(out);
            out.writeInt(h.id);
        }
    }

    private static List<World.Hero> others(List<World.Hero> heroes, World.Hero hero) {
        List<World.Hero> list = new ArrayList<World.Hero>(heroes);
        list.remove(hero);
        return list;
    }

    private Social social(World.Hero hero) {
        if (hero.social == null) {
            hero.social = new Social();
        }
        return hero.social;
    }

    private Channel channel(World.Session session) {
        Channel c = channels.get(session);
        if (c == null) {
            c = new Channel();
            channels.put(session, c);
        }
        return c;
    }
}
