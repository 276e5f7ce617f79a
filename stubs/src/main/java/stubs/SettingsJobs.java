/*
 * Stand-in for the game's server, which can't be had. This part answers the requests of game settings, password, log out and the other system jobs
 * from the state that World keeps.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class SettingsJobs {

    static final int SETTING = 1458000, PASSWORD = 4670000, LEAVE = 1408000;

    private final World world;

    SettingsJobs(World world) {
        this.world = world;
    }

    /** Answers op and returns true, or returns false for an op that another part serves. */
    boolean answer(World.Session session, int op, DataInputStream req, DataOutputStream out) throws IOException {
        switch (op) {
            case SETTING:
                setting(session, req.readInt(), req.readInt() != 0, out);
                return true;
            case PASSWORD:
                password(session, req.readUTF(), out);
                return true;
            case LEAVE:
                leave(session, out);
                return true;
            default:
                return false;
        }
    }

    /**
     * 1458000 i flag, i new value (GameMenu, menu 71 items 6 to 9): flag 5 the minimap, 0 refuse
     * deals, 1 refuse attacks, 2 refuse groups. 1458001 + the player state with the new flag;
     * 1458002 for a flag the server does not keep.
     */
    private void setting(World.Session session, int flag, boolean on, DataOutputStream out) throws IOException {
        synchronized (world) {
            World.Account account = session.account;
            if (account == null) {
                out.writeInt(StandInServer.UNKNOWN);
                return;
            }
            World.Hero hero = account.hero;
            switch (flag) {
                case 0: hero.refuseDeals = on; break;
                case 1: hero.refuseAttacks = on; break;
                case 2: hero.refuseGroup = on; break;
                case 5: hero.minimap = on; break;
                default:
                    out.writeInt(SETTING + 2);
                    return;
            }
            out.writeInt(SETTING + 1);
            World.playerState(session, hero, out);
        }
    }

    /**
     * 4670000 U new password (GameMenu, confirm 133). 4670001 + the player state: the account's
     * password is the new one from now on; 4670002 when the password breaks the rules the client
     * checks before sending (no space, StaticData's length bounds).
     */
    private void password(World.Session session, String password, DataOutputStream out) throws IOException {
        synchronized (world) {
            World.Account account = session.account;
            if (account == null) {
                out.writeInt(StandInServer.UNKNOWN);
                return;
            }
            if (password.indexOf(' ') >= 0 || password.length() < StaticData.PASSWORD_MIN
                    || password.length() > StaticData.PASSWORD_MAX) {
                out.writeInt(PASSWORD + 2);
                return;
            }
            account.password = password;
            out.writeInt(PASSWORD + 1);
            World.playerState(session, account.hero, out);
        }
    }

    /**
     * 1408000 (GameClient.requestLeaveClan, menu 71 "Quit game"): the hero leaves the world and
     * the connection is no longer logged in. 1408001 = left; 1408002 when no hero is logged in.
     */
    private void leave(World.Session session, DataOutputStream out) throws IOException {
        if (session.account == null) {
            out.writeInt(LEAVE + 2);
            return;
        }
        world.leave(session);
        out.writeInt(LEAVE + 1);
    }
}
