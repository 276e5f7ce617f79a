/*
 * Holds the client's shared graphics in static fields, so every caller sees the same set.
 * loadImages fills the icon and cursor fields from resources under /Data/All/ and, when
 * GameClient.music is false, first rewrites rows of attackTable. loadAttacks reads attackTable, so
 * it must run after loadImages for those rewrites to apply. clear loads the loading-screen images,
 * while loadPages, loadSprites and readAttacks decode images and sprite sheets from a
 * DataInputStream. collectImages gathers the loaded references into one Vector.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Assets
{

    /**
     * Either a batch filled slot by slot by loadPages, or a one-element array from setPageImage.
     */
    public static Image[]       pages;
    /**
     * Index of the last page slot filled. It is reset to -1 only when loadPages starts a new
     * batch, and it carries over between calls so that a batch can span several streams.
     */
    private static int          pageIndex;
    public static SpriteSheet[] sprites;
    public static int           unitCount;

    public static Image         minimapHave;
    public static Image         minimapDone;
    public static Image         questCompass;

    public static Image         deadBody;
    public static Image         deadImage;
    public static Image         buffDmgUp;
    public static Image         buffDmgDown;
    public static Image         buffHealUp;
    public static Image         buffHealDown;
    public static Image         buffAttackUp;
    public static Image         buffAttackDown;
    public static Image         buffDefUp;
    public static Image         buffDefDown;
    public static Image         buffSpeedUp;
    public static Image         buffSpeedDown;
    public static Image         buffMoveUp;
    public static Image         buffMoveDown;
    public static Image         buffRangeUp;
    public static Image         buffRangeDown;
    public static Image         emptyImage;
    public static Image         loadingClock;
    public static Image         loadingClockFrame0;
    public static Image         loadingClockFrame1;
    public static Image         buffRegenAdd;
    public static Image         buffAcidAdd;
    public static Image         buffPoisonAdd;
    public static Image         buffAcidRemove;
    public static Image         buffPoisonRemove;
    public static Image         buffParalyzeRemove;
    public static Image         heartAcid;
    public static Image         heartRegen;
    public static Image         heartStand;
    public static Image         heartDisarm;
    public static Image         joystickStick;
    public static Image         heartProtection;
    public static Image[]       cursors;
    public static AnimSprite[]  attacks;
    public static AnimSprite[]  attackDefs;
    public static Stats[]       attackStates;
    public static Image[]       rageIcons;
    public static Image[]       skillIcons;
    /**
     * Each row holds a resource name and two numeric strings. The array reference is final, but
     * its rows are not: loadImages may replace them, and loadAttacks parses whatever rows are
     * present when it runs.
     */
    public final static String[][] attackTable =
            { { "Hand", "500", "16" }, { "atkBash", "150", "16" },
                    { "atkArrows", "10", "16" }, { "atkKlac", "95", "16" },
                    { "deathMob", "250", "46" }, { "atkSur", "200", "16" },
                    { "expl", "150", "48" }, { "atkMag", "200", "16" },
                    { "APM1_", "110", "36" }, { "APH1_", "110", "35" },
                    { "Dinar", "333", "8" }, { "Skull", "333", "8" },
                    { "APM2_", "110", "36" }, { "APH2_", "110", "35" },
                    { "atkAxe", "333", "21" }, { "atkSword", "333", "21" },
                    { "atkAside", "200", "16" }, { "atkSnow", "200", "16" },
                    { "atkMage", "200", "16" }, { "atkFire", "200", "16" },
                    { "atkBomb", "200", "16" }, { "atkRage1", "133", "50" },
                    { "atkHeal", "200", "16" }, { "atkRage2", "133", "46" },
                    { "atkRage3", "133", "70" }, { "atkDeadRune", "200", "16" },
                    { "atkLive", "200", "16" }, { "atkArch", "333", "21" },
                    { "atkArrow", "10000", "24" },
                    { "atkMagicBall", "10000", "17" },
                    { "atkWeapons", "10000", "37" },
                    { "atkSkill0", "133", "68" }, { "atkSkill1", "133", "32" },
                    { "atkSkill2", "200", "106" }, { "atkSkill3", "133", "126" },
                    { "deathHero", "250", "62" }, { "heartSkill", "120", "22" },
                    { "heartWeapon", "120", "25" },
                    { "heartMagic", "120", "30" } };

    public static Image         strHead;
    public static Image         post1;
    public static Image         attackIcon;
    public static Image         post2;
    public static Image         post3;
    public static Image         hitCrit;
    public static Image         hitDodge;
    public static Image         hitBlock;
    public static Image         worldMapPlayer;
    public static Image         worldMapQuest;
    /** HUD and battle-menu icons; the code names no file for them, so each is loaded under its own name. */
    public static Image         closeIcon;
    public static Image         helpIcon;
    public static Image         mailIcon;
    public static Image         countIcon;
    public static Image         menuIcon;

    /**
     * Set by loadImages to 7, 9 and 10.
     */
    public static int[]         heartIndices;
    /**
     * Set by loadImages to the six consecutive values 15 through 20.
     */
    public static int[]         buffIndices;

    /**
     * Loads every icon field in one pass inside a single try. The first image that fails to load
     * stops all later assignments, so the fields after it stay null and the method still returns
     * normally.
     */
    public static void loadImages()
    {
        try
        {
            if (!GameClient.music)
            {
                // Substitute the old sprite set for entries it does not provide
                Assets.attackTable[6] = new String[] { "_oldExpl", "200", "32" };
                Assets.attackTable[4] = new String[] { "_oldDead", "333", "24" };
                Assets.attackTable[35] = new String[] { "_oldDead", "333", "24" };
                Assets.attackTable[36] = new String[] { "empty", "10000", "1" };
                Assets.attackTable[37] = new String[] { "empty", "10000", "1" };
                Assets.attackTable[38] = new String[] { "empty", "10000", "1" };
                // These four rows become the same array objects as rows 20, 22, 20 and 26, not
                // copies, so later changes to a shared row show up under both indices.
                Assets.attackTable[31] = Assets.attackTable[20];
                Assets.attackTable[32] = Assets.attackTable[22];
                Assets.attackTable[33] = Assets.attackTable[20];
                Assets.attackTable[34] = Assets.attackTable[26];
            }
            final String path = "/Data/All/";
            Assets.rageIcons = new Image[4];
            // Rage icons 0 and 1 hold the same Image, so the array contains four references to
            // three images.
            Image i = Image.createImage(path + "atkRage1Icon.png");
            Assets.rageIcons[0] = i;
            Assets.rageIcons[1] = i;
            Assets.rageIcons[2] = Image.createImage(path + "atkRage2Icon.png");
            Assets.rageIcons[3] = Image.createImage(path + "atkRage3Icon.png");
            // The variable i is reused here for the generic rage icon, which fills skill slots 9
            // to 11 below.
            i = Image.createImage(path + "atkRageIcon.png");
            // Layout of the 26 slots: 0 to 8 are null, 9 to 11 hold the rage icon, 12 to 21 are
            // null, and 22 to 25 hold the four skill icons. collectImages skips the null slots.
            Assets.skillIcons = new Image[26];
            int li = 0;
            Assets.skillIcons[li++] = null;
            Assets.skillIcons[li++] = null;
            Assets.skillIcons[li++] = null;
            Assets.skillIcons[li++] = null;
            Assets.skillIcons[li++] = null;
            Assets.skillIcons[li++] = null;
            Assets.skillIcons[li++] = null;

            Assets.skillIcons[li++] = null;
            Assets.skillIcons[li++] = null;
            Assets.skillIcons[li++] = i;
            Assets.skillIcons[li++] = i;
            Assets.skillIcons[li++] = i;
            Assets.skillIcons[li++] = null;
            Assets.skillIcons[li++] = null;
            Assets.skillIcons[li++] = null;
            Assets.skillIcons[li++] = null;
            Assets.skillIcons[li++] = null;
            Assets.skillIcons[li++] = null;
            Assets.skillIcons[li++] = null;
            Assets.skillIcons[li++] = null;
            Assets.skillIcons[li++] = null;
            Assets.skillIcons[li++] = null;
            Assets.skillIcons[li++] = Image.createImage(path + "atkSkill0Icon.png");
            Assets.skillIcons[li++] = Image.createImage(path + "atkSkill1Icon.png");
            Assets.skillIcons[li++] = Image.createImage(path + "atkSkill2Icon.png");
            Assets.skillIcons[li++] = Image.createImage(path + "atkSkill3Icon.png");
            if (GameClient.music)
            {
                Assets.deadBody = Image.createImage(path + "deadMob.png");
                Assets.deadImage = Image.createImage(path + "deadHero.png");
            }
            else
            {
                // With the flag off, deadImage and deadBody are the same Image.
                Assets.deadBody = Image.createImage(path + "_oldDeadBody.png");
                Assets.deadImage = Assets.deadBody;
            }
            Assets.emptyImage = Image.createImage(path + "empty.png");
            Assets.strHead = Image.createImage(path + "str_head.png");
            Assets.post1 = Image.createImage(path + "post1.png");
            Assets.attackIcon = Image.createImage(path + "atack_icon.png");
            Assets.post2 = Image.createImage(path + "post2.png");
            Assets.post3 = Image.createImage(path + "post3.png");
            Assets.hitCrit = Image.createImage(path + "hit_krit.png");
            Assets.hitDodge = Image.createImage(path + "hit_dodge.png");
            Assets.hitBlock = Image.createImage(path + "hit_block.png");
            Assets.worldMapPlayer = Image.createImage(path + "world_map_player.png");
            Assets.worldMapQuest = Image.createImage(path + "world_map_quest.png");
            Assets.closeIcon = Image.createImage(path + "closeIcon.png");
            Assets.helpIcon = Image.createImage(path + "helpIcon.png");
            Assets.mailIcon = Image.createImage(path + "mailIcon.png");
            Assets.countIcon = Image.createImage(path + "countIcon.png");
            Assets.menuIcon = Image.createImage(path + "menuIcon.png");
            heartIndices = new int[3];
            heartIndices[0] = 7;
            heartIndices[1] = 9;
            heartIndices[2] = 10;
            buffIndices = new int[6];
            for (int j = 0; j < buffIndices.length; j++)
            {
                buffIndices[j] = j + 15;
            }
            li = 0;
            // Exactly eleven cursor slots, and every one of them is filled, so collectImages can
            // add them without a null check.
            cursors = new Image[11];
            cursors[li++] = Image.createImage(path + "Cursors/Fist.png");
            cursors[li++] = Image.createImage(path + "Cursors/Hand.png");
            cursors[li++] = Image.createImage(path + "Cursors/Sword.png");
            cursors[li++] = Image.createImage(path + "Cursors/Walk.png");
            cursors[li++] = Image.createImage(path + "Cursors/Jaw.png");
            cursors[li++] = Image.createImage(path + "Cursors/NoWalk.png");
            cursors[li++] = Image.createImage(path + "Cursors/Flag.png");
            cursors[li++] = Image.createImage(path + "Cursors/Rage.png");
            cursors[li++] = Image.createImage(path + "Cursors/Item.png");
            cursors[li++] = Image.createImage(path + "Cursors/ArrowUp.png");
            cursors[li++] = Image.createImage(path + "Cursors/ArrowUpRight.png");
            final String buffPath = path + "buffs/";
            Assets.buffDmgUp = Image.createImage(buffPath + "buff_dmg_u.png");
            Assets.buffDmgDown = Image.createImage(buffPath + "buff_dmg_d.png");
            Assets.buffHealUp = Image.createImage(buffPath + "buff_heal_u.png");
            Assets.buffHealDown = Image
                    .createImage(buffPath + "buff_heal_d.png");
            Assets.buffAttackUp = Image
                    .createImage(buffPath + "buff_atack_u.png");
            Assets.buffAttackDown = Image
                    .createImage(buffPath + "buff_atack_d.png");
            Assets.buffDefUp = Image.createImage(buffPath + "buff_def_u.png");
            Assets.buffDefDown = Image.createImage(buffPath + "buff_def_d.png");
            Assets.buffSpeedUp = Image
                    .createImage(buffPath + "buff_spd_u.png");
            Assets.buffSpeedDown = Image
                    .createImage(buffPath + "buff_spd_d.png");
            Assets.buffMoveUp = Image.createImage(buffPath + "buff_move_u.png");
            Assets.buffMoveDown = Image
                    .createImage(buffPath + "buff_move_d.png");
            Assets.buffRangeUp = Image.createImage(buffPath
                    + "buff_range_u.png");
            Assets.buffRangeDown = Image.createImage(buffPath
                    + "buff_range_d.png");
            Assets.buffRegenAdd = Image.createImage(buffPath
                    + "buff_regen_add.png");
            Assets.buffAcidAdd = Image.createImage(buffPath
                    + "buff_acid_add.png");
            Assets.buffPoisonAdd = Image.createImage(buffPath
                    + "buff_pois_add.png");
            Assets.buffAcidRemove = Image.createImage(buffPath
                    + "buff_acid_rem.png");
            Assets.buffPoisonRemove = Image.createImage(buffPath
                    + "buff_pois_rem.png");
            Assets.buffParalyzeRemove = Image.createImage(buffPath
                    + "buff_paralize_rem.png");
            Assets.heartAcid = Image.createImage(path + "hearts/acid.png");
            Assets.heartRegen = Image.createImage(path + "hearts/regen.png");
            Assets.heartStand = Image.createImage(path + "hearts/stand.png");
            Assets.heartDisarm = Image.createImage(path + "hearts/desarm.png");
            Assets.heartProtection = Image.createImage(path
                    + "hearts/protection.png");
            Assets.joystickStick = Image.createImage(path
                    + "itrfc/joystick_stick.png");
            questCompass = Image.createImage(path + "quest_compass.png");
            minimapHave = Image.createImage(path + "quest_minimap_have.png");
            minimapDone = Image.createImage(path + "quest_minimap_done.png");
        } catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds one AnimSprite and one reset Stats for each attackTable row, in row order, so that
     * index i in attackDefs and in attackStates refers to table row i.
     */
    public static void loadAttacks()
    {
        attackDefs = new AnimSprite[attackTable.length];
        attackStates = new Stats[attackTable.length];
        for (int i = 0; i < attackTable.length; i++)
        {
            // The third column is passed as the first constructor argument and the second column
            // as the second. A non-numeric string would throw NumberFormatException, and nothing
            // here catches it.
            attackDefs[i] = new AnimSprite(
                    Integer.parseInt(attackTable[i][2]),
                    Integer.parseInt(attackTable[i][1]), "/Data/All/"
                            + attackTable[i][0] + ".png");
            attackStates[i] = new Stats(i);
            attackStates[i].reset();
        }
    }

    /**
     * The stream must hold an int count followed by that many sprite-sheet records. Each record is
     * read by SpriteSheet itself, so the stream position depends on each sheet consuming exactly
     * its own bytes. The result replaces attacks and leaves attackDefs alone.
     */
    public static void readAttacks(final DataInputStream dis) throws Exception
    {
        attacks = new AnimSprite[dis.readInt()];
        for (int i = 0; i < attacks.length; i++)
        {
            attacks[i] = new AnimSprite(new SpriteSheet(dis));
        }
    }

    /**
     * Only assigns the three loading-screen images, picking one of two file sets by
     * GameClient.music. It releases nothing, and a failed load leaves the remaining fields at
     * their previous values.
     */
    public static void clear()
    {
        try
        {
            final String path = "/Data/All/";

            if (!GameClient.music)
            {
                loadingClock = Image.createImage(path + "loading_clock.png");
                loadingClockFrame0 = Image
                        .createImage(path + "loading_clock_0.png");
                loadingClockFrame1 = Image
                        .createImage(path + "loading_clock_1.png");
            }
            else
            {
                loadingClock = Image.createImage(path + "loading_snake.png");
                loadingClockFrame0 = Image
                        .createImage(path + "loading_smoke_0.png");
                loadingClockFrame1 = Image
                        .createImage(path + "loading_smoke_1.png");
            }
        } catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Appends references to the vector it is given and returns that same vector. Duplicates are
     * kept: the rage icon is added three times from skillIcons, rage slots 0 and 1 add one image
     * twice, and deadBody appears twice when the flag is off. Apart from the skill and rage icons,
     * null fields are added as they are.
     */
    public static Vector collectImages(final Vector allImages)
    {
        allImages.addElement(deadBody);
        allImages.addElement(deadImage);
        allImages.addElement(loadingClock);
        allImages.addElement(loadingClockFrame0);
        allImages.addElement(loadingClockFrame1);
        for (int i = 0; i < skillIcons.length; i++)
        {
            if (skillIcons[i] != null)
            {
                allImages.addElement(skillIcons[i]);
            }
        }
        for (int i = 0; i < rageIcons.length; i++)
        {
            if (rageIcons[i] != null)
            {
                allImages.addElement(rageIcons[i]);
            }
        }
        // loadAttacks must already have run, or attackDefs is null and this loop throws.
        for (int i = 0; i < attackDefs.length; i++)
        {
            allImages.addElement(attackDefs[i].image);
        }
        allImages.addElement(emptyImage);
        allImages.addElement(strHead);
        allImages.addElement(post1);
        allImages.addElement(attackIcon);
        allImages.addElement(post2);
        allImages.addElement(post3);
        allImages.addElement(hitCrit);
        allImages.addElement(hitDodge);
        allImages.addElement(hitBlock);
        allImages.addElement(worldMapPlayer);
        allImages.addElement(worldMapQuest);
        for (int i = 0; i < cursors.length; i++)
        {
            allImages.addElement(cursors[i]);
        }

        allImages.addElement(buffDmgUp);
        allImages.addElement(buffDmgDown);
        allImages.addElement(buffHealUp);
        allImages.addElement(buffHealDown);
        allImages.addElement(buffAttackUp);
        allImages.addElement(buffAttackDown);
        allImages.addElement(buffDefUp);
        allImages.addElement(buffDefDown);
        allImages.addElement(buffSpeedUp);
        allImages.addElement(buffSpeedDown);
        allImages.addElement(buffMoveUp);
        allImages.addElement(buffMoveDown);
        allImages.addElement(buffRangeUp);
        allImages.addElement(buffRangeDown);
        allImages.addElement(buffRegenAdd);
        allImages.addElement(buffAcidAdd);
        allImages.addElement(buffPoisonAdd);
        allImages.addElement(buffAcidRemove);
        allImages.addElement(buffPoisonRemove);
        allImages.addElement(buffParalyzeRemove);
        allImages.addElement(heartAcid);
        allImages.addElement(heartRegen);
        allImages.addElement(heartStand);
        allImages.addElement(heartDisarm);
        allImages.addElement(heartProtection);
        allImages.addElement(joystickStick);
        allImages.addElement(questCompass);
        allImages.addElement(minimapHave);
        allImages.addElement(minimapDone);

        return allImages;
    }

    /**
     * Replaces any page batch with a single page and does not touch pageIndex, so a later
     * loadPages call with a nonzero clearStatus would continue from the old index.
     */
    public static void setPageImage(Image setPage) throws IOException
    {
        pages = new Image[1];
        pages[0] = setPage;
    }

    /**
     * The stream holds an optional short total, then a short count, then count records each made
     * of an int length and that many image bytes. If clearStatus is 0, a new batch starts. Any
     * other value appends after the previous call. For example, a first call with total 5 and
     * count 3 fills slots 0 to 2, and a second call with count 2 fills slots 3 and 4. Going past
     * the total throws ArrayIndexOutOfBoundsException.
     */
    public static void loadPages(final DataInputStream dis,
            final int clearStatus) throws IOException
    {
        if (clearStatus == 0)
        {
            pageIndex = -1;
            pages = new Image[dis.readShort()];
        }
        final short count = dis.readShort();
        for (int i = 0; i < count; i++)
        {
            pageIndex++;
            // Progress shows the one-based slot number over the batch total, for example 3/5.
            GameClient.loadingScreen.showText("Спрайт " + (pageIndex + 1) + "/"
                    + pages.length);
            final byte[] key = new byte[dis.readInt()];
            dis.readFully(key);
            pages[pageIndex] = Image.createImage(key, 0, key.length);
        }
    }

    /**
     * Reads an int count, then lets each SpriteSheet read its own record in sequence, replacing
     * the previous array.
     */
    public static void loadSprites(final DataInputStream dis) throws IOException
    {
        sprites = new SpriteSheet[dis.readInt()];
        for (int i = 0; i < sprites.length; i++)
        {
            sprites[i] = new SpriteSheet(dis);
        }
    }

}
