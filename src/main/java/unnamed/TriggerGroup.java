package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class TriggerGroup{

    public String		groupName = "";
    public String		label = "";
    public byte         mode = 0;	//  0 = stop at the first condition that holds;
    //otherwise test all conditions
    public short	frameDelay = 54;
    public boolean	persistent = false;	//  if set, updateStatus leaves statusFlag at 0
    public byte		statusFlag = 4;
    public byte		status =        4;
    public Header[]	        conditions = null;

    public int		index = 0;

    public TriggerGroup(DataInputStream dis, int index) throws Exception {
        readFields(dis, index);
    }

    private void readFields(DataInputStream dis, int index) throws Exception {


        groupName   = dis.readUTF();
        label       = dis.readUTF();
        // The third string and the second boolean below are read only to keep the stream aligned
        // and are discarded.
        dis.readUTF();
        mode        = dis.readByte();
        frameDelay  = dis.readShort();

        persistent = dis.readBoolean();
        dis.readBoolean();


        // Count is a signed short read into an int; negative values are rejected before
        // allocation.
        int length = dis.readShort();
        if (length < 0) {
            throw new IOException("Invalid condition count: " + length);
        }

        conditions = new Header[length];

        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = new Header(dis);
        }

        this.index = index;
    }

    /**
     * returns a Vector containing all RuleSets whose label matches the
     * given Object's label and whose tile-identifier matches
     * @param tileId the Index to match
     */
    public static Vector handleInfo(TileMap t, final int tileId, GameState game) {

        Vector trigs = new Vector();
        Vector rs = game.quests;
        RuleSet ruleSet;

        for (int i = 0; i < rs.size(); i++) {

            ruleSet = (RuleSet) rs.elementAt(i);

            // Every rule header is cast to TileHeader, so each entry in ruleList must be one or
            // this throws ClassCastException.
            if (ruleSet.header.label.equals(t.mapName) &&
                    ruleSet.header.tileCol == tileId) {
                trigs.addElement(ruleSet);
            }
        }
        return trigs;
    }

    /**
     * returns a Vector containing all RuleSets whose label matches the given label
     * @param s the Label to match (may be empty)
     */
    private static Vector findTriggersByName(String s, GameState game) {

        // An empty name returns null rather than an empty Vector; callers check for null first.
        if (s.length() == 0) return null;//no label to match

        Vector trigs = new Vector();

        Vector rs = game.quests;

        RuleSet ruleSet;

        for (int i = 0; i < rs.size(); i++) {

            ruleSet = (RuleSet) rs.elementAt(i);

            // Rules with an empty keyName never match, even if s were empty.
            if (ruleSet.header.hint.length() > 0 &&
                    s.equals(ruleSet.header.hint)) {

                trigs.addElement(ruleSet);
            }
        }
        return trigs;
    }

    /**
     * Tests triggers for specified player against current game state
     */
    public final Vector matchingConditions(Strategy strategy, GameState game) {

        Header cnd;
        Vector matchingConditions = new Vector();

        // In mode 0 only the first holding condition counts: it is returned alone if it also
        // matches, and an empty Vector otherwise, without testing later conditions.
        if (mode == 0) {
            for (int i = 0; i < conditions.length; i++) {
                cnd = conditions[i];

                if (cnd.passesCondition(game)) {
                    if (cnd.canApply(strategy, game)) {
                        matchingConditions.addElement(cnd);
                    }
                    //stop at the first condition that holds
                    return matchingConditions;
                }
            }
        }
        else {
            for (int i = 0; i < conditions.length; i++) {
                cnd = conditions[i];

                if (cnd.canApply(strategy, game)) {
                    matchingConditions.addElement(cnd);
                }
            }
        }
        //return all matching requirements
        return matchingConditions;
    }

    /**
     * returns number of conditions that match game state and player strategy
     */
    public final int countMatching(Strategy strategy, GameState game) {
        // Unlike matchingConditions, this counts conditions that apply and hold regardless of
        // match, and always tests all of them.
        int matches = 0;
        Header cnd;

        //  count conditions matching strategy and game states
        for (int i = 0; i < conditions.length; i++) {
            cnd = conditions[i];

            if (cnd.matchesPlayer(strategy)) {

                // test conditions
                if (cnd.passesCondition(game)) {
                    matches++;
                }
            }
        }

        return matches;
    }

    /**
     * Updates the status of the trigger according to the current game state
     */
    public final void updateStatus(TileMap obj, final int tileId, Strategy strategy, GameState game) {

        // Both fields start at 0 so the persistent case keeps statusFlag at 0 on every path below.
        statusFlag =  0;
        status = 0;

        //find matching triggers (rules) by label
        Vector paradigms;

        // Priority order: tile rules without a keyName give 2, then rules named by groupName give
        // 2, matching conditions give 4, unmatched tile rules give 3, holding conditions give 1,
        // else 0.
        if ((paradigms = handleInfo(obj, tileId, game)) != null &&
                paradigms.size() > 0) {
            RuleSet r;

            for (int i = 0; i < paradigms.size(); i++) {
                //get next matching Rule
                r = ((RuleSet) paradigms.elementAt(i));
                //must not have an associated name
                if (r.header.hint.length() == 0) {
                    // Tile rules that carry a keyName are skipped here and can only match through
                    // the name lookup.
                    if (r.header.isEligible(strategy, r)) {
                        if (!persistent)
                            statusFlag = 2;
                        status = 2;

                        return;//rule matched
                    }
                }
            }
        }

        //find matching triggers (rules) by name

        Vector named;

        if ((named = findTriggersByName(groupName, game)) != null &&
                named.size() > 0) {
            RuleSet r;

            for (int i = 0; i < named.size(); i++) {
                //get next matching Rule
                r = ((RuleSet) named.elementAt(i));

                //check against requirements
                if (r.header.isEligible(strategy, r)) {
                    if (!persistent) statusFlag = 2;
                    status = 2;

                    return;
                }
            }
        }

        //find matching conditions (strategies)

        Vector cnds = matchingConditions(strategy, game);

        if (cnds.size() > 0) {
            if (!persistent) statusFlag = 4;
            status =4;
            return;
        }

        //rules exist for this tile but none matched

        if (paradigms != null && paradigms.size() > 0) {
            if (!persistent) statusFlag = 3;
            status = 3;
            return;
        }

        //some conditions apply and hold

        if (countMatching(strategy, game) > 0) {
            if (!persistent) statusFlag = 1;
            status = 1;
            return;
        }else{

            if (!persistent) statusFlag =0;
            status = 0;
            return;
        }
    }
}
