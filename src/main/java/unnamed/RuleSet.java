/*
 * Loads a rule header and its saved progress from a stream, then turns them into target lists for
 * the current map and spatial grid. loadRules fixes the stream order: header, duration, closed
 * flag, save state, options only for an open slot, five name tables, then six code matrices and a
 * code list. Each matrix row is paired by index with a header record list. computeTargets either
 * applies only the global codes when the header rule matches, or walks the options, triggers,
 * header records, bonuses and three name-keyed rule lists, skipping any whose counter or effect
 * sum has reached its limit. The add methods raise those counters, so later computeTargets calls
 * drop rules that have filled up.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

// ── RuleSet ───────────────────────────────────────────────────────────────────
// Rule state read from a stream: a Header with its rule records, per-name
// counters, and the target lists that computeTargets() derives from them.


public final class RuleSet
{
  public Header header;

  /**
   * duration is read from the stream, while baseTime is not: loadRules stamps it with
   * GameUtil.frameTime at the moment of loading.
   */
  public long duration  = 0L;
  public long baseTime  = 0L;
  public SaveState status = null;
  /**
   * options is read only when status.slot is non-negative and closed is false; otherwise it keeps
   * this fresh ItemRecord, and computeTargets still reads its values and range.
   */
  public ItemRecord options = new ItemRecord();
  public boolean closed = false;

  // Per-name counters, each paired with a list of rule records in the header:
  //   tileToEntityCount  → header.bonuses
  //   layerToEntityCount → header.rangeRules
  //   instanceOwnership  → header.unitRules
  //   stampCountsByType  → header.objectRules
  // ownerToProperties maps a name to the object indices already counted for it.
  public Hashtable tileToEntityCount    = new Hashtable();
  public Hashtable layerToEntityCount = new Hashtable();
  public Hashtable instanceOwnership    = new Hashtable();
  public Hashtable stampCountsByType       = new Hashtable();
  public Hashtable ownerToProperties = new Hashtable();
  // The same four counters under the names Header and GameState read them by.
  public Hashtable counts = tileToEntityCount;
  /**
   * These aliases hold the same Hashtable objects as the fields above; loadRules clears those
   * tables rather than replacing them, which keeps the aliases pointing at the live counters.
   */
  public Hashtable limits = layerToEntityCount;
  public Hashtable ids    = instanceOwnership;
  public Hashtable names  = stampCountsByType;

  // ── Target codes per rule record, read by readTables() ───────────────────
  public int[][] tileRules       = new int[0][];  // per header trigger
  public int[][] tileLayers     = new int[0][];  // per header bonus
  public int[][] ruleSets        = new int[0][];  // per header range rule
  public int[][] ruleMasks    = new int[0][];  // per header unit rule
  public int[][] extraRules  = new int[0][];  // per header object rule
  public int[][] flags          = new int[0][];  // per header record
  public int[]   codes         = new int[0];    // used when the header rule matches

  // ── Results of computeTargets() ──────────────────────────────────────────
  public int[]   targets    = new int[0];
  public int[]   altTargets  = new int[0];
  public int[]   extraTargets = new int[0];
  public short[][] hits     = new short[0][];
  /**
   * sourceId is reset to -1 at the start of each computeTargets, but sourceX and sourceY keep
   * their last values until an option with code 6 sets all three.
   */
  public int   sourceId  = -1;
  public int   sourceX     = -1;
  public int   sourceY     = -1;
  public int     keyId    = -1;
  public int     keyName    = -1;
  public boolean ready   = false;
  public long    expiry    = -1L;
  public boolean matched    = false;

  /**
   * Any stream error propagates out of the constructor, so no partly loaded object is returned.
   */
  public RuleSet(DataInputStream in) throws Exception
  {
    this.loadRules(in);
  }

  // ── Helpers ───────────────────────────────────────────────────────────────

  public final boolean hasTarget()
  {
    // Requires loadRules to have set header and status; true only for an open rule whose header is
    // enabled and whose save slot is non-negative and active.
    return this.header.enabled && !this.closed
        && this.status.slot >= 0
        && this.status.active;
  }

  // Increment or create the counter for key in tileToEntityCount.
  public final int incrementCount(String key)
  {
    // Returns the new count, so the first call for a key yields 1 and the next 2; only
    // tileToEntityCount changes, and that table gates header.bonuses in computeTargets.
    if(this.tileToEntityCount.containsKey(key))
    {
      int c = ((Integer)this.tileToEntityCount.get(key)).intValue() + 1;
      this.tileToEntityCount.put(key, new Integer(c));
      return c;
    }
    this.tileToEntityCount.put(key, new Integer(1));
    return 1;
  }

  // Counts `match` if a record of that name accepts `tag` and, when dest is
  // given, `mask` was not yet recorded for `tag`.
  private static boolean checkProperty(String tag, short mask, String match,
                           Hashtable dest,
                           Hashtable counts,
                           StringArrayRecord[] records)
  {
    // A null or empty record name never matches, and no counter changes.
    if(match == null || match.length() == 0)
    {
      return false;
    }

    // Only addTertiary passes dest (ownerToProperties); there a mask already stored for tag makes
    // the call a no-op, so the same mask is counted once per tag.
    Vector existing = dest == null ? null : (Vector)dest.get(tag);
    if(existing != null && existing.contains(new Short(mask)))
    {
      return false;
    }

    boolean found = false;
    // Every record with the matching name is checked; one whose items contain tag is enough.
    for(int k = 0; k < records.length; k++)
    {
      StringArrayRecord s = records[k];
      if(s.name.equals(match))
      {
        if(GameUtil.containsString(s.items, tag))
          found = true;
      }
    }

    if(!found)
    {
      return false;
    }
    // The counter is keyed by the record name, not by tag. Example: addTertiary("A", 3, "R") with
    // a record R listing "A" sets R to 1 and stores 3 under "A"; repeating the same call returns
    // false and leaves R at 1.
    if(counts.containsKey(match))
    {
      int v = ((Integer)counts.get(match)).intValue() + 1;
      counts.put(match, new Integer(v));
    }
    else
    {
      counts.put(match, new Integer(1));
    }

    if(dest != null)
    {
      if(existing == null)
      {
        existing = new Vector();
        dest.put(tag, existing);
      }
      existing.addElement(new Short(mask));
    }
    return true;
  }

  public final boolean addPrimary(String tag, short mask, String match)
  {
    // Without dest, repeated calls with the same arguments count again each time.
    return checkProperty(tag, mask, match, null,
        this.instanceOwnership, this.header.unitRules);
  }

  public final boolean addSecondary(String key, short mask, String name)
  {
    return checkProperty(key, mask, name, null,
        this.layerToEntityCount, this.header.rangeRules);
  }

  public final boolean addTertiary(String name, short mask, String tag)
  {
    return checkProperty(name, mask, tag,
        this.ownerToProperties, this.stampCountsByType, this.header.objectRules);
  }

  // Reads the header, state, counters and target tables.
  private void loadRules(DataInputStream in) throws Exception
  {
    this.header = new Header(in);
    this.duration = in.readLong();
    this.baseTime = GameUtil.frameTime;
    this.closed   = in.readBoolean();
    this.status = new SaveState();
    this.status.load(in);
    // The options block is present in the stream only for an open slot, so reading must skip it in
    // exactly the same case the data was written without it.
    if(this.status.slot >= 0 && !this.closed)
    {
      this.options.readFrom(in);
    }
    // Clearing first makes a reload replace the counters instead of merging into them.
    this.tileToEntityCount.clear();
    this.instanceOwnership.clear();
    this.layerToEntityCount.clear();
    this.stampCountsByType.clear();
    this.ownerToProperties.clear();

    // Each table starts with a short entry count; the tables come in the order bonuses, range
    // rules, object rules, owner masks, unit rules, which differs from the field order and must
    // match the stream. A zero or negative count reads nothing.
    short n = in.readShort();
    for(int i = 0; i < n; i++)
    {
      this.tileToEntityCount.put(in.readUTF(), new Integer(in.readShort()));
    }
    n = in.readShort();
    for(int i = 0; i < n; i++)
    {
      this.layerToEntityCount.put(in.readUTF(), new Integer(in.readShort()));
    }
    n = in.readShort();
    for(int i = 0; i < n; i++)
    {
      this.stampCountsByType.put(in.readUTF(), new Integer(in.readShort()));
    }
    // ownerToProperties holds a Vector of Short masks per name, the form checkProperty and
    // collectByName look up.
    n = in.readShort();
    for(int i = 0; i < n; i++)
    {
      Vector v = new Vector();
      this.ownerToProperties.put(in.readUTF(), v);
      short nm = in.readShort();
      for(int j = 0; j < nm; j++)
      {
        v.addElement(new Short(in.readShort()));
      }
    }
    n = in.readShort();
    for(int i = 0; i < n; i++)
    {
      this.instanceOwnership.put(in.readUTF(), new Integer(in.readShort()));
    }

    this.readTables(in);
  }

  public final void readTables(DataInputStream in) throws IOException
  {
    this.tileRules      = readRuleMatrix(in);
    this.tileLayers    = readRuleMatrix(in);
    this.ruleSets       = readRuleMatrix(in);
    this.ruleMasks   = readRuleMatrix(in);
    this.extraRules = readRuleMatrix(in);
    this.flags         = readRuleMatrix(in);
    this.codes        = readIntArray(in);
  }

  private static int[][] readRuleMatrix(DataInputStream in) throws IOException
  {
    // The row count is a signed byte, so at most 127 rows; a negative byte makes the array
    // allocation throw NegativeArraySizeException.
    byte n = in.readByte();
    int[][] r = new int[n][];
    for(int i = 0; i < n; i++)
      r[i] = readIntArray(in);
    return r;
  }

  // A zero byte is followed by a short that is stored multiplied by ten.
  public static int[] readIntArray(DataInputStream in) throws IOException
  {
    byte n = in.readByte();
    int[] r = new int[n];
    for(int i = 0; i < n; i++)
    {
      byte marker = in.readByte();
      // Example: marker 3 gives 3, a code used as is; marker 0 followed by the short 12 gives 120,
      // which computeTargets divides back to 12; marker 50 gives 50, that is 5 after division.
      r[i] = marker == 0 ? in.readShort() * 10 : marker;
    }
    return r;
  }

  public static int getCount(String key, Hashtable dest)
  {
    // A missing key counts as zero, so a rule with no saved counter starts unfilled.
    int v = 0;
    Integer existing;
    if((existing = (Integer)dest.get(key)) != null)
      v += existing.intValue();
    return v;
  }

  // Target codes 1-4 go to extraTargets as they are, code 6 collects matching
  // objects or entities, and any other code is divided by ten into targets.
  public final void computeTargets(TileMap map,
                         SpatialGrid grid,
                         Strategy strat)
  {
    Vector vA = new Vector();
    Vector vB = new Vector();
    Vector vC = new Vector();
    Vector vD = new Vector();

    int i, j;
    this.sourceId = -1;

    // When the header's rule matches, only the global codes apply.
    this.matched = this.header.isEligible(strat, this);
    int cnt;
    if(this.matched)
    {
      cnt = this.codes.length;
      for(i = 0; i < cnt; i++)
      {
        int tgt = this.codes[i];
        Vector dst;
        int     val;
        switch(tgt)
        {
          case 1:
          case 2:
          case 3:
          case 4:
            dst = vC;
            val  = tgt;
            break;
          // Code 6 adds indices of map objects of type 409: by label when the header names one,
          // otherwise by comparing linkIndex with the header's tileCol, which needs the header to
          // be a NamedPosition.
          case 6:
            for(int si = 0; si < map.objects.length; si++)
            {
              MapObject obj = map.objects[si];
              if(obj.type == 409)
              {
                boolean match;
                if(this.header.targetLabel.length() > 0)
                  match = obj.label.equals(this.header.targetLabel);
                else
                  match = obj.linkIndex == ((NamedPosition)this.header).tileCol;
                if(match)
                  addUniqueId(vA, si);
              }
            }
            // continue skips the shared addUniqueId below, because the object indices are already
            // added.
            continue;
          default:
            dst = vA;
            val  = tgt / 10;
            break;
        }
        addUniqueId(dst, val);
      }
      if(this.header.area != null)
        addUniquePair(vD, this.header.area);
      // On this path vB is never filled, so altTargets becomes empty.
      this.targets    = toIntArray(vA);
      this.altTargets   = toIntArray(vB);
      this.extraTargets = toIntArray(vC);
      this.hits         = toShortArrays(vD);
      return;
    }

    if(this.options != null)
    {
      cnt = this.options.values.length;
      for(i = 0; i < cnt; i++)
      {
        int tgt = this.options.values[i];
        Vector dst;
        switch(tgt)
        {
          case 1:
          case 2:
          case 3:
          case 4:
            dst = vC;
            break;
          // Here code 6 adds no target; it records the save slot and the option's type and subtype
          // as the source, and clears the key fields.
          case 6:
            this.sourceId  = this.status.slot;
            this.sourceX   = this.options.typeId;
            this.sourceY   = this.options.subtypeId;
            this.keyId = -1;
            this.keyName = -1;
            continue;
          default:
            dst = vA;
            tgt /= 10;
            break;
        }
        addUniqueId(dst, tgt);
      }
      if(this.options.range != null)
        addUniquePair(vD, this.options.range);
    }

    // Triggers whose limit the strategy has not reached yet.
    cnt = this.header.triggers.length;
    for(i = 0; i < cnt; i++)
    {
      Trigger rt = this.header.triggers[i];
      // Example: a trigger with version 0 whose id matches header records with versions 2 and 3
      // gets limit 3 and applies while sumEffects for that id is below 3; with no matching record
      // the limit stays -1 and the trigger always applies.
      int x    = -1;
      if(rt.version > 0)
      {
        x = Math.max(x, rt.version);
      }
      else
      {
        for(int ci = 0; ci < this.header.records.length; ci++)
        {
          SaveRecord ad = this.header.records[ci];
          if(ad.id == ((SaveRecord)rt).id)
            x = Math.max(x, ad.version);
        }
      }
      if(x < 0 || strat.sumEffects(((SaveRecord)rt).id) < x)
      {
        // Code 6 here puts grid entities labelled with the trigger's tag into vB, which becomes
        // altTargets.
        int tc = this.tileRules[i].length;
        for(j = 0; j < tc; j++)
          this.collectGrid(grid, this.tileRules[i][j], rt.tag,
              vC, vA, vB);

        int nA = rt.areas.length;
        for(j = 0; j < nA; j++)
        {
          short[] layers = rt.areas[j];
          if(layers != null)
            addUniquePair(vD, layers);
        }
      }
    }

    // Header records whose limit the strategy has not reached yet.
    cnt = this.header.records.length;
    for(i = 0; i < cnt; i++)
    {
      ListRecord ad = this.header.records[i];
      // A version of -1 means the record has no limit.
      if(ad.version != -1 && strat.sumEffects(((SaveRecord)ad).id) >= ad.version)
        continue;

      int tc = this.flags[i].length;
      for(j = 0; j < tc; j++)
      {
        int tgt = this.flags[i][j];
        switch(tgt)
        {
          case 1:
          case 2:
          case 3:
          case 4:
            addUniqueId(vC, tgt);
            break;
          case 6:
            for(int li = 0; li < ad.subRecords.length; li++)
            {
              Requirement flag = ad.subRecords[li];
              // Only requirements for the current map are used; cellCoords pairs are column then
              // row, and the cell's seventhIndex names a map object, added only when non-negative
              // and in state 0.
              if(!flag.mapLabel.equals(map.label)) continue;
              for(int ei = 0; ei < flag.cellCoords.length; ei++)
              {
                try
                {
                  short eid = map.cells[
                      flag.cellCoords[ei][0]]
                      [flag.cellCoords[ei][1]].seventhIndex;
                  if(eid >= 0 && map.objects[eid].state == 0)
                    addUniqueId(vA, eid);
                }
                catch(Exception ex)
                {
                  // Bad coordinates are logged and skipped, so one broken requirement does not
                  // stop the scan.
                  ex.printStackTrace();
                }
              }
            }
            break;
          default:
            addUniqueId(vA, tgt / 10);
            break;
        }
      }

      // The areas of every record that passed the limit check are collected even if none of its
      // codes produced a target.
      int nF = ad.subRecords.length;
      for(j = 0; j < nF; j++)
      {
        Requirement flag = ad.subRecords[j];
        if(flag.area != null)
          addUniquePair(vD, flag.area);
      }
    }

    // Bonuses whose counter is still below the limit.
    cnt = this.header.bonuses.length;
    for(i = 0; i < cnt; i++)
    {
      Bonus cs = this.header.bonuses[i];
      // Bonuses are limited by tileToEntityCount, the table incrementCount raises.
      int m = getCount(cs.name, this.tileToEntityCount);
      if(m >= cs.limit)
        continue;

      int tc = this.tileLayers[i].length;
      for(j = 0; j < tc; j++)
        this.collectGrid(grid, this.tileLayers[i][j], cs.name,
                       vC, vA, vB);

      int fc = cs.areas.length;
      for(j = 0; j < fc; j++)
      {
        short[] fl = cs.areas[j];
        if(fl != null)
          addUniquePair(vD, fl);
      }
    }

    // The three name-keyed lists use object types 406, 401 and 409 for code 6 lookups; only the
    // object rules pass ownerToProperties, so objects already recorded there for this map are
    // excluded.
    this.collectFromRules(map,
        this.header.rangeRules,
        this.layerToEntityCount,
        null,
        this.ruleSets, 406,
        vC, vA, vD);

    this.collectFromRules(map,
        this.header.unitRules,
        this.instanceOwnership,
        null,
        this.ruleMasks, 401,
        vC, vA, vD);

    this.collectFromRules(map,
        this.header.objectRules,
        this.stampCountsByType,
        this.ownerToProperties,
        this.extraRules, 409,
        vC, vA, vD);

    this.targets    = toIntArray(vA);
    this.altTargets   = toIntArray(vB);
    this.extraTargets = toIntArray(vC);
    this.hits         = toShortArrays(vD);
  }

  private static int[] toIntArray(Vector v)
  {
    int[] r = new int[v.size()];
    for(int i = 0; i < v.size(); i++)
      r[i] = ((Integer)v.elementAt(i)).intValue();
    return r;
  }

  private static short[][] toShortArrays(Vector v)
  {
    short[][] r = new short[v.size()][];
    for(int i = 0; i < v.size(); i++)
      r[i] = (short[])v.elementAt(i);
    return r;
  }

  // Applies the codes of each record whose counter is below its limit
  // (a limit of -1 means no limit) and collects its areas.
  private void collectFromRules(TileMap map,
                         StringArrayRecord[] ad,
                         Hashtable instanceCounts,
                         Hashtable instanceData,
                         int[][] actionTypes,
                         int loc,
                         Vector vC, Vector vB, Vector out)
  {
    int cnt = ad.length;
    for(int i = 0; i < cnt; i++)
    {
      StringArrayRecord s = ad[i];
      // kind acts as the limit here; -1 means the record is never skipped.
      if(getCount(s.name, instanceCounts) >= s.kind
          && s.kind != -1)
        continue;

      int tc = actionTypes[i].length;
      for(int j = 0; j < tc; j++)
        this.collectOne(map, actionTypes[i][j], loc,
                    s.name, instanceData, vC, vB);

      int fc = s.itemFlags.length;
      for(int j = 0; j < fc; j++)
      {
        short[] fl = s.itemFlags[j];
        if(fl != null) addUniquePair(out, fl);
      }
    }
  }

  private void collectOne(TileMap map, int tgt, int loc, String name,
                        Hashtable instanceData, Vector vC, Vector vB)
  {
    Vector dst;
    int     val;
    switch(tgt)
    {
      case 1:
      case 2:
      case 3:
      case 4:
        dst = vC;
        val = tgt;
        break;
      case 6:
        // Code 6 looks up map objects whose type is loc and whose label is the record name, adding
        // them to the vB parameter, which callers pass as the main target list.
        this.collectByName(map, loc, name,
                   instanceData, vB);
        return;
      default:
        dst = vB;
        val = tgt / 10;
        break;
    }
    addUniqueId(dst, val);
  }

  /**
   * Callers pass vA as vB and their own vB as out, so plain codes land in targets and code 6 grid
   * entities in altTargets.
   */
  private void collectGrid(SpatialGrid grid, int rawTargetId, String ruleTag,
                         Vector vC, Vector vB, Vector out)
  {
    Vector dst;
    int     val;
    switch(rawTargetId)
    {
      case 1:
      case 2:
      case 3:
      case 4:
        dst = vC;
        val = rawTargetId;
        break;
      case 6:
        this.collectByLabel(grid, ruleTag, out);
        return;
      default:
        dst = vB;
        val  = rawTargetId / 10;
        break;
    }
    addUniqueId(dst, val);
  }

  // Map objects of the given type and label, skipping those already listed
  // for the map's label in `exclude`.
  private void collectByName(TileMap map, int checkA,
                      String checkB, Hashtable exclude,
                      Vector out)
  {
    int cnt = map.objects.length;
    for(int i = 0; i < cnt; i++)
    {
      if(map.objects[i].type != checkA)
        continue;
      if(!map.objects[i].label.equals(checkB))
        continue;

      boolean excl = false;
      if(exclude != null)
      {
        // Exclusion uses the Vector stored under the map's label and compares object indices as
        // Short values.
        Vector v = (Vector)exclude.get(
            map.label);
        if(v != null && v.contains(new Short((short)i)))
          excl = true;
      }
      if(!excl)
        addUniqueId(out, (int)i);
    }
  }

  // Grid entities whose label equals the given one.
  private void collectByLabel(SpatialGrid grid, String checkA,
                      Vector out)
  {
    int cnt = grid.entities.length;
    for(int i = 0; i < cnt; i++)
      if(grid.entities[i].levelName.equals(checkA))
        addUniqueId(out, i);
  }

  private static void addUniqueId(Vector v, int id)
  {
    Integer i = new Integer(id);
    // contains is a linear scan, so each add costs time proportional to the list size; duplicates
    // are dropped and first insertion order is kept.
    if(v.contains(i)) return;
    v.addElement(i);
  }

  private static void addUniquePair(Vector v, short[] pair)
  {
    int cnt = v.size();
    for(int i = 0; i < cnt; i++)
    {
      short[] s = (short[])v.elementAt(i);
      // Pairs count as equal when their first two shorts match; a later pair with the same start
      // is dropped even if its other elements differ.
      if(s != null && pair != null && s[0] == pair[0] && s[1] == pair[1]) return;
    }
    v.addElement(pair);
  }
}
