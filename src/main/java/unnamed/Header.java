/*
 * Holds one quest definition read from a binary stream, and answers, for a player's Strategy and
 * the quest's live RuleSet counters, whether the quest can be taken, whether it is complete, and
 * how to show it. The constructor calls readFrom, which reads the NamedPosition part and then
 * every field in one fixed order, and finally points several alias fields at the freshly read
 * arrays. canApply and matchesPlayer decide whether the quest may be taken, checking GameState and
 * the numeric bounds on Strategy. pickCard, isEligible and the two isBelow checks test completion
 * against RuleSet counters through meetsKillRequirements and meetsRequirements. describeProgress
 * and describe turn the same data into short progress lines or a full text, and describe also
 * accepts a null RuleSet to show a preview of a quest not yet taken.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Header extends NamedPosition {

  /**
   * Each min/max pair is an inclusive bound that inRange compares with strategy.reserve (N), stock
   * (O), bonus (P) and income (U); the 99999 defaults leave the upper side open until readFrom
   * replaces them.
   */
  public int minN = 0;
  public int maxN = 99999;
  public int minO = 0;
  public int maxO = 99999;
  public int minP = 0;
  public int maxP = 99999;
  public int minU = 0;
  public int maxU = 99999;
  /**
   * An empty array accepts any strategy.kind; otherwise kind must equal at least one entry.
   */
  public int[] requiredIds = new int[0]; //типы игрока, при которых квест можно активировать
  /**
   * Each entry is a pair {index into strategy.unitTotals, minimum total}; when the array is
   * non-empty, one satisfied pair is enough.
   */
  public int[][] requiredCounters = new int[0][2]; //счетчики игрока
  public String title = "";
  public String description = "";
  /**
   * -1 means no limit; describe shows the limit in whole minutes.
   */
  public int timeLimit = -1; //в миллисекундах
  public boolean isFree = false; //если не свободный квест, то можно получить только 1 раз
  /**
   * Ids of these triggers are matched against requiredItemsHeld ids when describing what to
   * obtain; title, heightUnits and weight also feed getCounterPairs.
   */
  public Trigger[] obtainItems = new Trigger[0];
  public boolean isSecret = false;
  /**
   * Listed only in a preview, that is when describe gets a null RuleSet, under the "Получить"
   * heading.
   */
  public SaveRecord[] giveItems = new SaveRecord[0];
  public boolean isBoss = false; //победить героя
  public int levelRange = 2; // уровень героя =  от lv - levelRange до lvl + levelRange
                              // но не меньше 1
  public Bonus[] killRequirements = new Bonus[0]; //кого нужно убить
  /**
   * Thresholds compared with strategy.gold and strategy.crystals; a value of 0 adds nothing to the
   * progress text.
   */
  public int minPrimary = 0;
  public int minSecondary = 0;
  /**
   * Items the player must hold, checked through strategy.pickAffordable or strategy.canAfford,
   * both called with true.
   */
  public ListRecord[] requiredItemsHeld = new ListRecord[0];
  /**
   * Collect entries are counted in ruleSet.limits, gather entries in ruleSet.ids and visit entries
   * in ruleSet.names; record.kind is the needed count, and -1 means no minimum and hides the entry
   * from the text.
   */
  public StringArrayRecord[] collectRequirements = new StringArrayRecord[0];
  public StringArrayRecord[] visitRequirements = new StringArrayRecord[0]; //места, куда нужно зайти
  /**
   * Energy and mana are shown as a rewardEnergy..rewardEnergyCap range when the two differ, and
   * only when the cap is positive.
   */
  public int rewardCoins = 0;
  public int rewardEnergy = 0;
  public int rewardMana = 0;
  public int rewardEnergyCap = 0;
  public int rewardManaCap = 0;
  /**
   * A drop whose gridRows is 100000 or more is shown without a chance; a drop with flag set is
   * left out of sumDropCost.
   */
  public MapSize[] drops = new MapSize[0];
  /**
   * Index into strategy.shares used to scale drop chances; -1 turns scaling off.
   */
  public int scaleStatIndex = -1;
  public boolean allowsReforge = false;
  /**
   * safetyDuration and heroismDuration are in seconds; describe multiplies them by 1000 before
   * formatTime.
   */
  public long safetyDuration = 0;
  public int heroismType = 0;
  public long heroismDuration = 0;
  public int capacityBonus = 0;
  public StringArrayRecord[] gatherRequirements = new StringArrayRecord[0];
  public SaveRecord[] rewardItems = new SaveRecord[0];
  /**
   * describe shows transferTarget, but only when transferTag is non-empty.
   */
  public String transferTarget = "";
  public String transferTag = "";
  /**
   * Index into GameClient.skills; -1 means no aura. In createOutcome it wins over removesAura.
   */
  public int auraIndex = -1;
  public boolean removesAura = false;
  public String hint = "";
  /**
   * Stays null unless the stream's flag is set, in which case it holds two shorts.
   */
  public short[] extraData = null;

  // The same values under the names RuleSet reads them by; readFrom sets them.
  public boolean enabled = false;
  /**
   * These initializers bind to the empty default arrays, so without the reassignments at the end
   * of readFrom they would keep pointing at those empty arrays.
   */
  public Trigger[] triggers = obtainItems;
  public ListRecord[] records = requiredItemsHeld;
  public Bonus[] bonuses = killRequirements;
  public StringArrayRecord[] rangeRules = collectRequirements;
  public StringArrayRecord[] unitRules = gatherRequirements;
  public StringArrayRecord[] objectRules = visitRequirements;
  public String targetLabel = hint;
  public short[] area = null;

  public Header(DataInputStream dis) throws Exception {
    readFrom(dis);
  }
  
  /**
   * Reads strictly in stream order, so reordering or dropping any read misaligns every later
   * field. requiredIds and requiredCounters take their lengths from a signed byte and the other
   * arrays from a signed short; a negative length makes the allocation throw
   * NegativeArraySizeException, and a short stream throws from DataInputStream.
   */
  public final void readFrom(DataInputStream dis) throws Exception {
    // The base-class data comes first in the stream.
    super.readFrom(dis);
    minN = dis.readInt();
    maxN = dis.readInt();
    minO = dis.readInt();
    maxO = dis.readInt();
    minP = dis.readInt();
    maxP = dis.readInt();
    minU = dis.readInt();
    maxU = dis.readInt();
    requiredIds = new int[dis.readByte()];
    for (int i = 0; i < requiredIds.length; i++) {
      // Each id is stored as a short and widened to int.
      requiredIds[i] = dis.readShort();
    }
    requiredCounters = new int[dis.readByte()][];
    for (int i = 0; i < requiredCounters.length; i++) {
      // Builds the {index, minimum} pair that inRange reads as counter[0] and counter[1].
      requiredCounters[i] = new int[]{dis.readShort(), dis.readShort()};
    }
    title = dis.readUTF();
    description = dis.readUTF();
    timeLimit = dis.readInt();
    isFree = dis.readBoolean();
    obtainItems = new Trigger[dis.readShort()];
    for (int i = 0; i < obtainItems.length; i++) {
      obtainItems[i] = new Trigger(dis);
    }
    isSecret = dis.readBoolean();
    giveItems = new SaveRecord[dis.readShort()];
    for (int i = 0; i < giveItems.length; i++) {
      giveItems[i] = new SaveRecord(dis);
    }
    isBoss = dis.readBoolean();
    levelRange = dis.readShort();
    killRequirements = new Bonus[dis.readShort()];
    for (int i = 0; i < killRequirements.length; i++) {
      killRequirements[i] = new Bonus(dis);
    }
    minPrimary = dis.readInt();
    minSecondary = dis.readInt();
    // The value is not kept, but it must be read to stay aligned with the stream.
    dis.readBoolean();
    requiredItemsHeld = new ListRecord[dis.readShort()];
    for (int i = 0; i < requiredItemsHeld.length; i++) {
      requiredItemsHeld[i] = new ListRecord(dis);
    }
    collectRequirements = new StringArrayRecord[dis.readShort()];
    for (int i = 0; i < collectRequirements.length; i++) {
      collectRequirements[i] = new StringArrayRecord(dis);
    }
    visitRequirements = new StringArrayRecord[dis.readShort()];
    for (int i = 0; i < visitRequirements.length; i++) {
      visitRequirements[i] = new StringArrayRecord(dis);
    }
    rewardCoins = dis.readInt();
    rewardEnergy = dis.readInt();
    rewardMana = dis.readInt();
    rewardEnergyCap = dis.readInt();
    rewardManaCap = dis.readInt();
    drops = new MapSize[dis.readShort()];
    for (int i = 0; i < drops.length; i++) {
      drops[i] = new MapSize(dis);
    }
    scaleStatIndex = dis.readShort();
    allowsReforge = dis.readBoolean();
    safetyDuration = dis.readLong();
    heroismType = dis.readByte();
    heroismDuration = dis.readLong();
    capacityBonus = dis.readInt();
    gatherRequirements = new StringArrayRecord[dis.readShort()];
    for (int i = 0; i < gatherRequirements.length; i++) {
      gatherRequirements[i] = new StringArrayRecord(dis);
    }
    rewardItems = new SaveRecord[dis.readShort()];
    for (int i = 0; i < rewardItems.length; i++) {
      rewardItems[i] = new SaveRecord(dis);
    }
    // transferTag is read before transferTarget, the reverse of their declaration order.
    transferTag = dis.readUTF();
    transferTarget = dis.readUTF();
    // Two shorts are read and dropped to keep the stream position right.
    dis.readShort();
    dis.readShort();
    auraIndex = dis.readShort();
    removesAura = dis.readBoolean();
    hint = dis.readUTF();
    // The flag is read first; only when it is true are the two shorts read, left to right.
    extraData = !dis.readBoolean() ? null : new short[]{dis.readShort(), dis.readShort()};
    // Rebinds the aliases to the arrays and strings that were just read.
    enabled = isBoss;
    triggers = obtainItems;
    records = requiredItemsHeld;
    bonuses = killRequirements;
    rangeRules = collectRequirements;
    unitRules = gatherRequirements;
    objectRules = visitRequirements;
    targetLabel = hint;
    area = extraData;
  }
  
  /**
   * A quest that is not free fails once GameState already holds a record for it; a free quest
   * always passes this check.
   */
  public final boolean passesCondition(GameState gameState) { //проверить условия для получения
    return !((!isFree && gameState.findRecord(this) != null));
  }
  
  /**
   * The quest is blocked while GameState reports a quest for this header.
   */
  private boolean isNotBlocked(GameState gameState) {
    return (gameState.findQuestFor(this) == null);
  }

  /**
   * The checks are evaluated left to right and stop at the first false, so GameState lookups after
   * the first are skipped when an earlier one fails.
   */
  public final boolean canApply(Strategy strategy, GameState gameState) {
    return (passesCondition(gameState) && inRange(strategy) && isNotBlocked(gameState));
  }
  
  /**
   * Every bound is inclusive: with minN 5 and maxN 10, a reserve of 10 passes and 11 fails. An
   * index in requiredCounters that lies outside strategy.unitTotals throws
   * ArrayIndexOutOfBoundsException.
   */
  private boolean inRange(Strategy strategy) {
    boolean matches = true;
    if (strategy.reserve > maxN || strategy.reserve < minN) {
      return false;
    }
    if (strategy.stock > maxO || strategy.stock < minO) {
      return false;
    }
    if (strategy.bonus > maxP || strategy.bonus < minP) {
      return false;
    }
    if (strategy.income > maxU || strategy.income < minU) {
      return false;
    }
    // The loop does not stop early; one matching id is enough to set matches.
    if (requiredIds.length > 0) {
      matches = false;
      for (int i = 0; i < requiredIds.length; i++) {
        if (strategy.kind == requiredIds[i]) {
          matches = true;
        }
      }
    }
    if (!matches) {
      return false;
    }
    // Works as an OR: with {{3,10},{5,2}}, the check passes if unitTotals[3] >= 10 or
    // unitTotals[5] >= 2.
    if (requiredCounters.length > 0) {
      matches = false;
      for (int i = 0; i < requiredCounters.length; i++) {
        int[] counter = requiredCounters[i];
        if (strategy.unitTotals[counter[0]] >= counter[1]) {
          matches = true;
        }
      }
    }
    return matches;
  }
  
  /**
   * A looser check than inRange: only the upper bounds on bonus and income and the requiredIds
   * list are tested, while lower bounds, reserve, stock and requiredCounters are ignored.
   */
  public final boolean matchesPlayer(Strategy strategy) {
    boolean matches = true;
    if (strategy.bonus > maxP) {
      return false;
    }
    if (strategy.income > maxU) {
      return false;
    }
    if (requiredIds.length > 0) {
      matches = false;
      for (int i = 0; i < requiredIds.length; i++) {
        if (strategy.kind == requiredIds[i]) {
          matches = true;
        }
      }
    }
    return matches;
  }
  
  /**
   * Returns the card that pickAffordable chose only when every completion condition holds,
   * otherwise null. A boss quest needs ruleSet.closed, and the kill, collect, gather and visit
   * counts must reach their targets.
   */
  public final ListRecord pickCard(Strategy strategy, RuleSet ruleSet) {
    // Called before any check, so it runs even when the result ends up null.
    ListRecord card = strategy.pickAffordable(requiredItemsHeld, true);
    return ((strategy.gold < minPrimary) || (strategy.crystals < minSecondary)) ? null : ((isBoss && !ruleSet.closed) ? null : ((card == null) ? null : ((!meetsKillRequirements(ruleSet)) ? null : ((!meetsRequirements(collectRequirements, ruleSet.limits)) ? null : ((!meetsRequirements(gatherRequirements, ruleSet.ids)) ? null : (meetsRequirements(visitRequirements, ruleSet.names)) ? card : null)))));
  }
  
  /**
   * True only when gold is below minPrimary but every other condition, crystals included, is met,
   * so primary currency is the only thing missing.
   */
  public final boolean isBelowPrimaryMin(Strategy strategy, RuleSet ruleSet) {
    return (strategy.gold >= minPrimary) ? false : ((strategy.crystals < minSecondary) ? false : ((isBoss && !ruleSet.closed) ? false : ((!strategy.canAfford(requiredItemsHeld, true)) ? false : ((!meetsKillRequirements(ruleSet)) ? false : ((!meetsRequirements(collectRequirements, ruleSet.limits)) ? false : ((!meetsRequirements(gatherRequirements, ruleSet.ids)) ? false : (meetsRequirements(visitRequirements, ruleSet.names))))))));
  }
  
  /**
   * The mirror of isBelowPrimaryMin: true only when gold is enough, crystals are below
   * minSecondary and all the rest is met.
   */
  public final boolean isBelowSecondaryMin(Strategy strategy, RuleSet ruleSet) {
    return strategy.gold < minPrimary ? false : ((strategy.crystals >= minSecondary) ? false : ((isBoss && !ruleSet.closed) ? false : ((!strategy.canAfford(requiredItemsHeld, true)) ? false : ((!meetsKillRequirements(ruleSet)) ? false : ((!meetsRequirements(collectRequirements, ruleSet.limits)) ? false : ((!meetsRequirements(gatherRequirements, ruleSet.ids)) ? false : (meetsRequirements(visitRequirements, ruleSet.names))))))));
  }
  
  /**
   * The same chain as pickCard, but it uses canAfford and returns a boolean instead of a card.
   */
  public final boolean isEligible(Strategy strategy, RuleSet ruleSet) {
    return strategy.gold < minPrimary ? false : ((strategy.crystals < minSecondary) ? false : ((isBoss && !ruleSet.closed) ? false : ((!strategy.canAfford(requiredItemsHeld, true)) ? false : ((!meetsKillRequirements(ruleSet)) ? false : ((!meetsRequirements(collectRequirements, ruleSet.limits)) ? false : ((!meetsRequirements(gatherRequirements, ruleSet.ids)) ? false : (meetsRequirements(visitRequirements, ruleSet.names))))))));
  }
  
  /**
   * Every kill target must be reached; an empty array passes.
   */
  private boolean meetsKillRequirements(RuleSet ruleSet) {
    Integer integer;
    for (int i = 0; i < killRequirements.length; i++) {
      Bonus bonus = killRequirements[i];
      int n = 0;
      // An id missing from ruleSet.counts counts as 0, so a target with required > 0 fails.
      if ((integer = (Integer)ruleSet.counts.get(bonus.id)) != null) {
        n += ((Integer)integer).intValue();
      }
      if (n < bonus.required) {
        return false;
      }
    }

    return true;
  }
  
  /**
   * Each record needs at least kind occurrences of record.name in the table, with a missing name
   * counting as 0. For example kind 3 with a stored 2 fails, and kind -1 passes whatever is
   * stored.
   */
  private static boolean meetsRequirements(StringArrayRecord[] requirements, Hashtable hashtable) {
    Integer integer;
    for (int i = 0; i < requirements.length; i++) {
      StringArrayRecord record = requirements[i];
      int n = 0;
      if ((integer = (Integer)hashtable.get(record.name)) != null) {
        n += (Integer)integer;
      }
      if (n < record.kind && record.kind != -1) {
        return false;
      }
    }

    return true;
  }
  
  /**
   * Builds short progress lines, one for each kind of requirement that has something to show. A
   * counter is capped at its target, so 7 kills toward 5 shows as "5/5". Needs a non-null RuleSet.
   */
  public final Vector describeProgress(Strategy strategy, RuleSet ruleSet) {
    Vector vector = new Vector();
    int i;
    StringArrayRecord record;
    StringArrayRecord[] requirements;
    // Three states: target killed (closed), target known (status.slot >= 0), or still looking for
    // one.
    if (isBoss) {
      vector.addElement(ruleSet.closed ? GameUtil.fillPercent("Убит %", ruleSet.status.title) : (ruleSet.status.slot >= 0 ? GameUtil.fillPercent("Убить %", ruleSet.status.title) : "Поиск цели"));
    }

    if (killRequirements.length > 0) {
      String string = "";
      for (i = 0; i < killRequirements.length; i++) {
        Bonus bonus = killRequirements[i];
        int j = RuleSet.getCount(bonus.id, ruleSet.counts);
        string = string + (Math.min(j, bonus.required) + "/" + bonus.required) + " ";
      }

      // Drops the trailing space and prefixes a marker character. In the sections below, if every
      // entry has kind -1 the string stays empty and no line is added.
      if (string.length() >= 1) {
        string = "\u0366" + string.substring(0, string.length() - 1);
      }

      vector.addElement(string);
    }

    String string;

    if (collectRequirements.length > 0) {
      string = "";
      int j;
      for (i = 0; i < collectRequirements.length; i++) {
        if ((record = collectRequirements[i]).kind != -1) {
          j = RuleSet.getCount(record.name, ruleSet.limits);
          string = string + (Math.min(j, record.kind) + "/" + record.kind) + " ";
        }
      }

      if (string.length() >= 1) {
        string = "\u0367" + string.substring(0, string.length() - 1);
      }

      if (string.length() > 0) {
        vector.addElement(string);
      }
    }

    if (gatherRequirements.length > 0) {
      string = "";
      int j;
      for (i = 0; i < gatherRequirements.length; i++) {
        if ((record = gatherRequirements[i]).kind != -1) {
          j = RuleSet.getCount(record.name, ruleSet.ids);
          string = string + (Math.min(j, record.kind) + "/" + record.kind) + " ";
        }
      }

      if (string.length() >= 1) {
        string = "\u029c\u029d" + string.substring(0, string.length() - 1);
      }

      if (string.length() > 0) {
        vector.addElement(string);
      }
    }

    if (visitRequirements.length > 0) {
      string = "";
      requirements = visitRequirements;
      int j;
      for (i = 0; i < requirements.length; i++) {
        if ((record = requirements[i]).kind != -1) {
          j = RuleSet.getCount(record.name, ruleSet.names);
          string = string + (Math.min(j, record.kind) + "/" + record.kind) + " ";
        }
      }

      if (string.length() >= 1) {
        string = "\u0369" + string.substring(0, string.length() - 1);
      }

      if (string.length() > 0) {
        vector.addElement(string);
      }
    }

    try {
      // If buyAll or the loops throw, the stack trace is printed and only the held-items line is
      // lost; the lines built before and after are still returned.
      SaveRecord[] held = strategy.buyAll(requiredItemsHeld, true);
      string = "";
      Hashtable hashtable = new Hashtable();
      for (int j = 0; j < requiredItemsHeld.length; j++) {
        SaveRecord item = requiredItemsHeld[j];
        // k is what is still missing: a required version of 5 with 2 held gives "3/5". Each held
        // record with the same id is subtracted, and the result never drops below 0.
        int k = item.version;

        for (int m = 0; m < held.length; m++) {
          SaveRecord saveRecord = held[m];
          if (item.id == saveRecord.id) {
            k = Math.max(0, k - saveRecord.version);
          }
        }

        string = string + (k + "/" + item.version) + " ";

        // Marks triggers that belong to a required item so that the next loop does not list them
        // again; the Hashtable serves only as a set.
        for (int m = 0; m < obtainItems.length; m++) {
          Trigger trigger = obtainItems[m];
          if (((SaveRecord) trigger).id == item.id) {
            hashtable.put(trigger, new Object());
          }
        }
      }

      // Each unmarked trigger gets an entry whose target is the largest version among it and the
      // later unmarked triggers with the same id.
      for (int j = 0; j < obtainItems.length; j++) {
        SaveRecord saveRecord = obtainItems[j];
        if (hashtable.get(saveRecord) == null) {
          int k = saveRecord.version;

          // Later triggers with the same id are not marked here, so each of them still gets its
          // own entry.
          for (int m = j + 1; m < obtainItems.length; m++) {
            SaveRecord record2 = obtainItems[m];
            if (hashtable.get(record2) == null && record2.id == saveRecord.id) {
              k = Math.max(k, record2.version);
            }
          }

          // A target of 0 or less shows only the current sum, with no "/target".
          if (k > 0) {
            string = string + (strategy.sumEffects(saveRecord.id) + "/" + k) + " ";
          } else {
            string = string + strategy.sumEffects(saveRecord.id) + " ";
          }
        }
      }

      if (string.length() > 0) {
        vector.addElement("\u0368" + string.substring(0, string.length() - 1));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    string = "";
    // Shows gold and crystals, each capped at its minimum, joined by " и " when both are present.
    if (minPrimary > 0) {
      string = string + (string.length() > 0 ? " и " : "") + ("\u027c\u027d" + Math.min(strategy.gold, minPrimary) + "/" + minPrimary);
    }

    if (minSecondary > 0) {
      string = string + (string.length() > 0 ? " и " : "") + ("\u027e\u027f" + Math.min(strategy.crystals, minSecondary) + "/" + minSecondary);
    }

    if (string.length() > 0) {
      vector.addElement(string);
    }

    return vector;
  }
  
/**
 * Builds the full quest text. With a null ruleSet it shows a preview: targets without current
 * counts, plus the items to hand over and receive; otherwise it shows live counts and time
 * remaining. The result is trimmed and any trailing commas and line breaks are cut off.
 */
public final String describe(Strategy strategy, RuleSet ruleSet) {
    String description = "";
    // The completion banner needs a live RuleSet that passes isEligible.
    if (ruleSet != null && isEligible(strategy, ruleSet)) {
      description = description + "Квест завершен, вернись за наградой!\n\n";
    }
    description += this.description + "\n\n";
    String addition;
    // rewardItems are listed under "Отдать" and giveItems under "Получить", and only in a preview.
    if (ruleSet == null && rewardItems.length > 0) {
      addition = "";
      for (int i = 0; i < rewardItems.length; ++i) {
        SaveRecord record = rewardItems[i];
        addition += (addition.length() > 0 ? ", " : "") + record.version + "\u035C" + record.label;
      }
      if (addition.length() > 0) {
        description = description + GameUtil.fillPercent("Отдать %\n", addition);
      }
    }
    if (ruleSet == null && giveItems.length > 0) {
      addition = "";
      for (int i = 0; i < giveItems.length; ++i) {
        SaveRecord record = giveItems[i];
        addition += (addition.length() > 0 ? ", " : "") + record.version + "\u035C" + record.label;
      }
      if (addition.length() > 0) {
        description = description + GameUtil.fillPercent("Получить %\n", addition);
      }
    }
    if (timeLimit > -1) {
      // A preview shows timeLimit in whole minutes (150000 ms gives 2). A live quest shows
      // duration minus the time since baseTime: duration 600000 with 90000 elapsed gives 8.
      description = ruleSet == null ? description + GameUtil.fillPercent("за % минут\n", String.valueOf(timeLimit / 60000)) : description + GameUtil.fillPercent("Осталось % минут\n", String.valueOf((ruleSet.duration - (GameUtil.frameTime - ruleSet.baseTime)) / 60000L));
    }
    if (isBoss) {
      if (ruleSet == null) {
        // The level range is income ± levelRange with a floor of 1: income 10 and levelRange 2
        // give 8..12, while income 2 gives 1..4.
        description = description + GameUtil.fillPercentAll("Победить героя %\u0259% уровня\n", new String[]{String.valueOf(Math.max(1, strategy.income - levelRange)), String.valueOf(strategy.income + levelRange)});
      } else if (ruleSet.closed) {
        description = description + GameUtil.fillPercent("% побежден\n", ruleSet.status.title);
      } else if (ruleSet.status.slot >= 0) {
        description = description + GameUtil.fillPercent("Победить %\n", "(" + ruleSet.status.level + ")" + ruleSet.status.title);
        if (!ruleSet.status.active) {
          description = description + "Сейчас вне игры, скоро будет найдена новая цель\n";
        }
      } else {
        description = description + "Поиск противника...\n";
      }
    }
    if (killRequirements.length > 0) {
      addition = "";
      for (int i = 0; i < killRequirements.length; ++i) {
        Bonus bonus = killRequirements[i];
        int seen = ruleSet == null ? 0 : RuleSet.getCount(bonus.id, ruleSet.counts);
        // A preview shows "required<sep>label"; a live quest shows "seen/required<sep>label", with
        // seen capped at required.
        addition += (ruleSet == null ? "" : Integer.toString(Math.min(seen, bonus.required))) + (ruleSet == null ? "" : "/") + bonus.required + "\u035C" + bonus.label + ", ";
      }
      // Removes the final ", " separator.
      if (addition.length() >= 2) {
        addition = addition.substring(0, addition.length() - 2);
      }
      description = description + GameUtil.fillPercent("Убить %\n", addition);
    }
    // Appends a marker pair whenever there are kill targets or obtain triggers, even with no live
    // RuleSet.
    if (killRequirements.length > 0 || obtainItems.length > 0) {
      description = description + "\u1000\u1001";
    }
    if (collectRequirements.length > 0) {
      addition = "";
      for (int i = 0; i < collectRequirements.length; ++i) {
        StringArrayRecord record = collectRequirements[i];
        // Entries with kind -1 are hidden.
        if (record.kind == -1) continue;
        int v = ruleSet == null ? 0 : RuleSet.getCount(record.name, ruleSet.limits);
        // A preview shows only the name when kind is 1, otherwise "kind<sep>name". A live quest
        // with kind 1 prefixes a marker only once the count reaches 1; otherwise it shows
        // "count/kind<sep>", so kind 3 with 5 counted gives "3/3".
        addition += ruleSet == null ? record.kind == 1 ? "" : record.kind + "\u035C" : record.kind == 1 ? (Math.min(v, record.kind) == 1 ? "\u0292\u0293" : "") : Integer.toString(Math.min(v, record.kind)) + "/" + record.kind + "\u035C";
        addition = addition + record.name + ", ";
      }
      if (addition.length() >= 2) {
        addition = addition.substring(0, addition.length() - 2);
      }
      if (addition.length() > 0) {
        description = description + GameUtil.fillPercent("%\n", addition);
      }
    }
    if (gatherRequirements.length > 0) {
      addition = "";
      for (int i = 0; i < gatherRequirements.length; ++i) {
        StringArrayRecord record = gatherRequirements[i];
        if (record.kind == -1) continue;
        int v = ruleSet == null ? 0 : RuleSet.getCount(record.name, ruleSet.ids);
        addition += ruleSet == null ? record.kind == 1 ? "" : record.kind + "\u035C" : record.kind == 1 ? (Math.min(v, record.kind) == 1 ? "\u0292\u0293" : "") : Integer.toString(Math.min(v, record.kind)) + "/" + record.kind + "\u035C";
        addition = addition + record.name + ", ";
      }
      if (addition.length() >= 2) {
        addition = addition.substring(0, addition.length() - 2);
      }
      if (addition.length() > 0) {
        description = description + GameUtil.fillPercent("%\n", addition);
      }
    }
    if (visitRequirements.length > 0) {
      addition = "";
      for (int i = 0; i < visitRequirements.length; ++i) {
        StringArrayRecord record = visitRequirements[i];
        if (record.kind == -1) continue;
        int v = ruleSet == null ? 0 : RuleSet.getCount(record.name, ruleSet.names);
        addition += ruleSet == null ? record.kind == 1 ? "" : record.kind + "\u035C" : record.kind == 1 ? (Math.min(v, record.kind) == 1 ? "\u0292\u0293" : "") : Integer.toString(Math.min(v, record.kind)) + "/" + record.kind + "\u035C";
        addition = addition + record.name + ", ";
      }
      if (addition.length() >= 2) {
        addition = addition.substring(0, addition.length() - 2);
      }
      if (addition.length() > 0) {
        description = description + GameUtil.fillPercent("Посетить %\n", addition);
      }
    }
    try {
      // Lists each required item with its missing count, followed by the triggers that share its
      // id: the first as " из %", the rest as " или %".
      SaveRecord[] possessed = strategy.buyAll(requiredItemsHeld, true);
      addition = "";
      Hashtable<Trigger, Object> hashtable = new Hashtable<Trigger, Object>();
      for (int i = 0; i < requiredItemsHeld.length; ++i) {
        SaveRecord item = requiredItemsHeld[i];
        int k = item.version;
        for (int j = 0; j < possessed.length; ++j) {
          SaveRecord record = possessed[j];
          if (item.id != record.id) continue;
          k = Math.max(0, k - record.version);
        }
        addition += (ruleSet == null ? "" : Integer.toString(k)) + (ruleSet == null ? "" : "/") + item.version + "\u035C" + item.label;
        boolean first = true;
        for (int j = 0; j < obtainItems.length; ++j) {
          Trigger trigger = obtainItems[j];
          if (((SaveRecord) trigger).id != item.id) continue;
          hashtable.put(trigger, new Object());
          addition += GameUtil.fillPercent(first ? " из %" : " или %", trigger.label2);
          first = false;
          // A widthUnits of 100000 or more adds no bracketed value after the trigger.
          if (trigger.widthUnits >= 100000) continue;
          addition = addition + GameUtil.replaceCharAll("($%)", '$', new String[]{GameUtil.formatDecimal((long) trigger.widthUnits, 3)});
        }
        addition = addition + ", ";
      }
      // The remaining triggers are grouped by id, and the target is the largest version in the
      // group.
      for (int i = 0; i < obtainItems.length; ++i) {
        Trigger record = obtainItems[i];
        if (hashtable.get(record) != null) continue;
        int k = record.version;
        for (int j = i + 1; j < obtainItems.length; ++j) {
          SaveRecord record2 = obtainItems[j];
          if (hashtable.get(record2) != null || record2.id != ((SaveRecord) record).id) continue;
          k = Math.max(k, record2.version);
        }
        if (k > 0) {
          addition += (ruleSet == null ? "" : strategy.sumEffects(((SaveRecord) record).id) + "/") + k + "\u035C" + record.label;
        } else {
          addition = addition + (ruleSet == null ? "" : strategy.sumEffects(((SaveRecord) record).id)) + (ruleSet == null ? "" : "\u035C") + record.label;
        }
        addition += GameUtil.fillPercent(" из %", record.label2);
        if (record.widthUnits < 100000) {
          addition = addition + GameUtil.replaceCharAll("($%)", '$', new String[]{GameUtil.formatDecimal((long) record.widthUnits, 3)});
        }
        // Appends the later triggers with the same id as alternatives and marks them, so they are
        // not listed again.
        for (int j = i + 1; j < obtainItems.length; ++j) {
          Trigger record2 = obtainItems[j];
          if (hashtable.get(record2) != null || ((SaveRecord) record2).id != ((SaveRecord) record).id) continue;
          addition += GameUtil.fillPercent(" или %", record2.label2);
          if (record2.widthUnits < 100000) {
            addition = addition + GameUtil.replaceCharAll("($%)", '$', new String[]{GameUtil.formatDecimal((long) record2.widthUnits, 3)});
          }
          hashtable.put(record2, new Object());
        }
        addition = addition + ", ";
      }
      if (!addition.equals("")) {
        addition = addition.substring(0, addition.length() - 2);
        description = description + GameUtil.fillPercent("Добыть %\n", addition);
      }
    } catch (Exception e) {
      // Here the exception text goes into the description itself, and the remaining sections are
      // still built.
      description = description + e.toString() + "\r";
    }
    addition = "";
    if (minPrimary > 0) {
      // A preview shows only the minimum amounts; a live quest shows "capped current/minimum". The
      // heading switches between "Собрать" and "Собрано".
      addition = ruleSet == null ? addition + (addition.length() > 0 ? " и " : "") : addition + (addition.length() > 0 ? " и " : "") + Math.min(strategy.gold, minPrimary) + "/";
      addition = addition + minPrimary + "\u027C\u027D";
    }
    if (minSecondary > 0) {
      addition = ruleSet == null ? addition + (addition.length() > 0 ? " и " : "") : addition + (addition.length() > 0 ? " и " : "") + Math.min(strategy.crystals, minSecondary) + "/";
      addition = addition + minSecondary + "\u027E\u027F";
    }
    if (addition.length() > 0) {
      description = ruleSet == null ? description + GameUtil.fillPercent("Собрать %\n", addition) : description + GameUtil.fillPercent("Собрано %\n", addition);
    }

    // separatorNeeded adds a space between the currency rewards and one newline after them.
    String reward = "";
    boolean separatorNeeded = false;
    if (rewardEnergyCap > 0) {
      // With rewardEnergy 10 and a cap of 20 this shows "10<sep>20"; when the two are equal it
      // shows a single number.
      reward = reward + (rewardEnergyCap == rewardEnergy ? String.valueOf(rewardEnergyCap) : rewardEnergy + "\u0259" + rewardEnergyCap) + "\u027C\u027D";
      separatorNeeded = true;
    }
    if (rewardCoins > 0) {
      reward = reward + (separatorNeeded ? " " : "") + rewardCoins + "\u027E\u027F";
      separatorNeeded = true;
    }
    if (rewardManaCap > 0) {
      reward = reward + (separatorNeeded ? " " : "") + (rewardManaCap == rewardMana ? String.valueOf(rewardManaCap) : rewardMana + "\u0259" + rewardManaCap) + "\u027A\u027B";
      separatorNeeded = true;
    }
    if (separatorNeeded) {
      reward += "\n";
    }

    int statBonus = 0;
    // An index outside strategy.shares throws ArrayIndexOutOfBoundsException.
    if (scaleStatIndex > -1) {
      statBonus = strategy.shares[scaleStatIndex];
    }

    // шансы выпадения масштабируются на 100 + значение характеристики
    long dropScale = 100 + statBonus;
    for (int i = 0; i < drops.length; i++) {
      MapSize drop = drops[i];
      if (drop.gridRows >= 100000) {
        reward = reward + drop.sizeLabel() + "\n";
      } else {
        // The chance is scaled by 100 plus the stat: a stat of 20 and gridRows 500 give 120 * 500
        // = 60000, which is passed to formatDecimal with 5.
        long modifiedDropPercent = dropScale * drop.gridRows;
        reward = reward + GameUtil.replaceCharAll("$($%)\n", '$', new String[]{drop.sizeLabel(), GameUtil.formatDecimal(modifiedDropPercent, 5)});
      }
    }
    // The tag only decides whether the line appears; the text uses transferTarget.
    if (transferTag.length() > 0) {
      reward = reward + GameUtil.fillPercent("Перенесет в %\n", transferTarget);
    }

    if (auraIndex >= 0) {
      // auraIndex must be a valid index into GameClient.skills.
      reward = reward + GameUtil.fillPercent("Даст ауру %\n", GameClient.skills[auraIndex].label);
    }

    if (removesAura) {
      reward = reward + "Уберет ауру\n";
    }

    if (allowsReforge) {
      reward = reward + "Переобучение\n";
    }

    if (safetyDuration > 0L) {
      reward = reward + GameUtil.fillPercent("\u030E\u030FБезопасность на %\n", GameUtil.formatTime(safetyDuration * 1000L));
    }
    if (heroismDuration > 0L) {
      // heroismType indexes GameClient.itemNames for the multiplier text.
      reward = reward + GameUtil.fillPercentAll("Героизм x% на %\n", new String[]{GameClient.itemNames[heroismType], GameUtil.formatTime(heroismDuration * 1000L)});
    }
    if (capacityBonus > 0) {
      reward = reward + GameUtil.fillPercent("Вместимость +%\n", String.valueOf(capacityBonus));
    }
    if (reward.length() > 0) {
      description = description + "Награда:\n" + reward;
    }

    // trim removes the outer whitespace, and the loop then strips trailing commas and line breaks,
    // so "a,\n" ends as "a".
    description = description.trim();
    while (description.endsWith(",") || description.endsWith("\n") || description.endsWith("\r")) {
      description = description.substring(0, description.length() - 1);
    }
    return description;
  }
  
  /**
   * Gathers {low, high} ranges keyed by trigger title and by kill id, and returns the ranges
   * without their keys, or null when there are none.
   */
  public final int[][] getCounterPairs() {
    Hashtable keyToIdsRanges = new Hashtable();

    int i;
    for (i = 0; i < obtainItems.length; i++) {
      Trigger trigger = obtainItems[i];
      // The first trigger for a title wins, and it is kept only if at least one of its two values
      // is 0 or more.
      if (!keyToIdsRanges.containsKey(trigger.title) && (trigger.heightUnits >= 0 || trigger.weight >= 0)) {
        keyToIdsRanges.put(trigger.title, new int[]{trigger.heightUnits, trigger.weight});
      }
    }

    for (i = 0; i < killRequirements.length; i++) {
      Bonus bonus = killRequirements[i];
      // Kill ids share the key space with trigger titles, so a kill id equal to a title already
      // present is skipped.
      if (!keyToIdsRanges.containsKey(bonus.id) && (bonus.min >= 0 || bonus.max >= 0)) {
        keyToIdsRanges.put(bonus.id, new int[]{bonus.min, bonus.max});
      }
    }

    if (keyToIdsRanges.size() == 0) {
      return (int[][])null;
    } else {
      int[][] allIds = new int[keyToIdsRanges.size()][];

      int k = 0;

      // The rows come out in Hashtable enumeration order, which is not the order they were
      // inserted. Every key is cast to String, so a key of any other type throws
      // ClassCastException.
      for (Enumeration keys = keyToIdsRanges.keys(); keys.hasMoreElements(); ++k) {
        String key = (String)keys.nextElement();
        allIds[k] = (int[])((int[])keyToIdsRanges.get(key));
      }
      return allIds;
    }
  }

  /**
   * In priority order: give an aura (a copy of the player sprite with skillIdx set), remove an
   * aura (skillIdx -1), or, for a boss quest, return the target's own status data. Otherwise it
   * returns null.
   */
  public final Character2 createOutcome(RuleSet ruleSet) {
    Character2 becomeCharacter = null;
    if (auraIndex >= 0) {
      becomeCharacter = GameClient.player.sprite.copy();
      // The byte cast wraps any index above 127 to a negative value.
      becomeCharacter.skillIdx = (byte)auraIndex;
    } else if (removesAura) {
      becomeCharacter = GameClient.player.sprite.copy();
      becomeCharacter.skillIdx = -1;
    } else if (ruleSet != null && isBoss && ruleSet.status != null && ruleSet.status.data != null) {
      // This returns the status object itself, not a copy.
      becomeCharacter = ruleSet.status.data;
    }
    return becomeCharacter;
  }
  
  /**
   * Adds GameUtil.ceilDiv(gridColumns, gridLayers) over the drops whose flag is not set; with no
   * drops the result is 0.
   */
  public final int sumDropCost() {
    int price = 0;
    for (int i = 0; i < drops.length; i++) {
      MapSize drop = drops[i];
      if (drop.flag) continue;
      // The long result is cast back to int on each step.
      price = (int)(price + GameUtil.ceilDiv((long)drop.gridColumns, (long)drop.gridLayers));
    }
    return price;
  }
}
