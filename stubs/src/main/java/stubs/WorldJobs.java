/*
 * Stand-in for the game's server, which can't be had. This part answers the requests of the world: walking extras, locations, map objects, quests, server events (issue 12)
 * from the state that World keeps.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class WorldJobs {

    private final World world;

    WorldJobs(World world) {
        this.world = world;
    }

    /** Answers op and returns true, or returns false for an op that another part serves. */
    boolean answer(World.Session session, int op, DataInputStream req, DataOutputStream out) throws IOException {
        switch (op) {
            default:
                return false;
        }
    }
}
