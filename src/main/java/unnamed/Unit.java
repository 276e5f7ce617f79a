/*
 * Holds the state of one battle unit, reads it from a binary stream, and animates and draws it
 * each frame. Callers use tick to advance animation, popup and flash timers. They use updateTimer
 * and addTime to drain or add energy in whole seconds, and draw to paint the body, energy bar,
 * skill effect and an overlay of bubbles, popup numbers and status icons. Mode 0 renders through
 * UnitTypes from tileX/tileY and mode 1 through the Character2 animator. Once the unit is dead, a
 * death animation plays until it finishes, and then a static body image is drawn.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit extends Entity3 {

    /**
     * Pixel nudges added to X and Y when drawing: setDirection sets them to ±1 and -2, and
     * tickTurn clears both once turnTimeLeft reaches 0.
     */
    public int facing = 0;
    public int delay = 0;

    public long turnTimeLeft = 0L;
    public int armor;
    public int mode;

    public boolean isEnemy;

    public int spriteId;

    public int offsetX;

    public int offsetY;

    public int startTime;

    public int tileX;

    public int tileY;

    public boolean hasTarget;

    public int teamId;
    public String name;

    public boolean showBar;

    /**
     * Current energy. updateTimer keeps it at 0 or above and addTime keeps it at maxGauge or
     * below; drawBar renders it.
     */
    public long energy;

    public long energyCap;
    /**
     * Full scale of the energy bar and the cap used by addTime, set at the end of load from
     * energyCap and gaugeStat.
     */
    public long maxGauge;
    public int rank;
    public StatsRecord stats;

    public boolean dead;

    public long stunTime;
    public boolean stunned;
    public byte direction;

    public boolean active;
    public boolean moving;

    public int coins;
    public int gems;
    public int lives;
    public int retries;
    public int turns;
    public int partnerId;

    public int elapsed;

    public long lastTick;

    public long nextTick;

    public long spawnTick;

    public int combo;

    public int attackCount;

    public int[] resist;
    public int burn;
    public int[] cooldowns;
    public int bonus;
    public byte weapon;

    public boolean shielded;

    public int evade;

    public int confused;

    public int poisoned;

    public int curse;

    public int frozen;

    public int shield;

    public int power;

    public int haste;

    public int regen;

    /**
     * Each entry is an int pair {type, elapsed ms}. Adding, ticking and drawing all lock this
     * vector, and tickEffects drops an entry once its elapsed time reaches Area.popupDuration.
     */
    public final Vector effects = new Vector();

    public boolean showDelta;
    /**
     * Signed energy change shown as a floating number; only its magnitude is printed, with negFont
     * for values ≤ 0 and posFont otherwise.
     */
    public long deltaValue;
    public int displayTimer;

    public int spawnCount;

    public boolean hasPath;

    public int pathStart;
    public int pathLength;
    public int pathIndex;

    public int[] pathPoints;

    /**
     * Millisecond remainder below one second kept between updateTimer calls; frameAccum does the
     * same for addTime.
     */
    public long tickAccum;

    public long frameAccum;

    public int stat1;
    public int gaugeStat;
    public int stat3;
    public int stat4;
    public int stat5;
    public int stat6;
    public int stat7;

    public boolean dying;
    public int deathTime;

    public boolean hitFlash;
    public long hitFlashTime;

    public Vector bubbles;
    public Vector popups;

    public int skillEffect;
    public int skillTime;

    public byte mirror;

    public int index;
    public int team;
    private int bubbleY;
    private int bubbleH;
    private int bubbleW;

    public Character2 animator;

    public static Font2 posFont;
    public static Font2 negFont;

    /**
     * Filled by the first getHitBox call and returned unchanged on later calls.
     */
    private int[] cachedHitBox;

    /**
     * A null stream gives a unit with the defaults below; otherwise load overwrites most of them
     * from the stream.
     */
    public Unit(DataInputStream in) throws Exception {
        super(-1, -1);

        facing = 0;
        delay = 0;

        turnTimeLeft = 0L;

        isEnemy = false;

        offsetX = 0;

        offsetY = -13;

        startTime = 0;

        stats = new StatsRecord();

        stunTime = 0L;

        stunned = false;

        direction = 0;

        resist = new int[2];

        cooldowns = new int[2];

        shield = 0;
        power = 0;
        haste = 0;
        regen = 0;

        pathPoints = new int[2];

        stat1 = 0;
        gaugeStat = 0;
        stat3 = 0;
        stat4 = 0;
        stat5 = 0;
        stat6 = 0;
        stat7 = 0;

        hitFlash = false;
        hitFlashTime = 0L;

        bubbles = new Vector();
        popups = new Vector();

        skillEffect = -1;
        skillTime = 0;

        mirror = 0;

        bubbleY = 0;
        bubbleH = 0;
        bubbleW = 0;

        animator = new Character2();

        cachedHitBox = null;

        X = -1;
        Y = -1;
        dead = false;
        armor = 0;
        mode = 0;
        retries = 0;
        turns = 0;
        shielded = false;
        if(in != null) {
            load(in);
        }
    }

    /**
     * A negative index leaves any running skill effect untouched; otherwise the effect restarts at
     * time 0 and updateAnimations clears it when its Assets.attackDefs entry reports it finished.
     */
    public final void startSkill(int idx, byte mir) {
        if(idx < 0) {
            return;
        }
        skillEffect = idx;
        skillTime = 0;
        mirror = mir;
    }

    /**
     * Takes look, mode and energy cap from another unit and clamps this unit's energy to the new
     * cap, e.g. energy 80 with cap 50 becomes 50. stats is shared by reference, and the animator
     * is replaced by other.animator.copy().
     */
    public final void copyFrom(Unit other) {
        tileX = other.tileX;
        tileY = other.tileY;
        mode = other.mode;
        energyCap = other.energyCap;

        if(energy > energyCap) {
            energy = energyCap;
        }

        stats = other.stats;
        animator = other.animator.copy();
    }

    /**
     * Adds base to the mode-dependent step from UnitTypes; with base -3 this is the vertical
     * anchor for bubbles, popups and hit effects.
     */
    public final int getSpriteY(int base) {
        return base + UnitTypes.computeMaxStep(mode, tileX, tileY, animator);
    }

    private int getSpriteX() {
        return UnitTypes.computeMinStep(mode, tileX, tileY, animator);
    }

    public final void addIcon(Image img) {
        popups.addElement(new SpeechBubble(img, getSpriteY(-3), 0, 30));
    }

    // Bubbles are laid out in rows of three: centre, left, right.
    public final void addBubble(Image img) {
        SpeechBubble sb = null;
        // The first bubble of a row fixes the row's anchor and takes its width from the centre
        // image.
        if(bubbles.size() == 0) {
            bubbleY = getSpriteY(-3);
            bubbleH = img.getHeight();
            bubbleW = img.getWidth();
        } else if(bubbles.size() % 3 == 0) {
            bubbleY -= bubbleH;
            bubbleH = img.getHeight();
            bubbleW = img.getWidth();
        }
        if(img.getHeight() > bubbleH) {
            bubbleH = img.getHeight();
        }

        // For a centre image 20 wide, the centre bubble sits at x -10, a 16-wide left bubble at
        // -26 and the right bubble at 10.
        switch(bubbles.size() % 3) {
        case 0:
            sb = new SpeechBubble(img, -bubbleW / 2, bubbleY);
            break;

        case 1:
            sb = new SpeechBubble(img, -bubbleW / 2 - img.getWidth(), bubbleY);
            break;

        case 2:
            sb = new SpeechBubble(img, bubbleW / 2, bubbleY);
            break;
        }
        bubbles.addElement(sb);
    }

    /**
     * Walks backwards so that removing an entry does not shift the ones not yet visited;
     * SpeechBubble.update returning true removes the bubble.
     */
    private void removeExpired(int tick) {
        for(int idx = bubbles.size() - 1; idx >= 0; idx--) {
            SpeechBubble sb = (SpeechBubble)bubbles.elementAt(idx);
            if(sb.update(tick)) {
                bubbles.removeElementAt(idx);
            }
        }

        for(int idx = popups.size() - 1; idx >= 0; idx--) {
            SpeechBubble sb = (SpeechBubble)popups.elementAt(idx);
            if(sb.update(tick)) {
                popups.removeElementAt(idx);
            }
        }
    }

    private void drawBubbles(Graphics g, int tx, int ty) {
        // Bubbles are hidden once the unit is dead, but popups are still drawn.
        if(!dead) {
            for(int idx = bubbles.size() - 1; idx >= 0; idx--) {
                SpeechBubble sb = (SpeechBubble)bubbles.elementAt(idx);
                sb.draw(g, tx, ty);
            }

        }
        String s = getDeltaText();
        // Popups shift right by half the delta number's width so they sit beside it.
        int off = s != null ? s.length() * GameClient.charWidth / 2 : 0;
        for(int idx = popups.size() - 1; idx >= 0; idx--) {
            SpeechBubble sb = (SpeechBubble)popups.elementAt(idx);
            sb.draw(g, tx + off, ty);
        }

    }

    public final void startHitFlash() {
        hitFlash = true;
        hitFlashTime = 0L;
    }

    public final void setDirection(boolean right) {
        // The nudge lasts 300 ms of ticks before tickTurn resets it.
        turnTimeLeft = 300L;
        delay = -2;
        facing = right ? -1 : 1;
    }

    private void tickTurn(int tick) {
        if(hitFlash) {
            hitFlashTime += tick;
            // The hit flash lasts 120 ms of accumulated ticks.
            if(hitFlashTime >= 120L) {
                hitFlash = false;
            }
        }
        turnTimeLeft -= tick;
        if(turnTimeLeft <= 0L) {
            turnTimeLeft = 0L;
            facing = 0;
            delay = 0;
        }
    }

    public final void setPath(int coords[], int len) {
        if(hasPath) {
            // Scales the horizontal displacement to the unfinished part of the path, e.g. length
            // 10, start 4 and displacement 20 give remaining 6 and displacement 12.
            int remaining = pathLength - pathStart;
            pathPoints[0] = remaining * pathPoints[0] / pathLength;
            pathPoints[1] = 0;
            pathLength = remaining;
            pathStart = 0;
            pathIndex = 0;
            // If the new displacement points the opposite way, the two are summed and the length
            // becomes their difference, e.g. 12 plus -5 with len 4 gives 7 over length 2.
            // Otherwise each axis keeps the larger magnitude in the new direction and the longer
            // length.
            if(pathPoints[0] > 0 && coords[0] < 0 || pathPoints[1] > 0 && coords[1] < 0) {
                pathPoints[0] += coords[0];
                pathPoints[1] += coords[1];
                pathLength = Math.abs(pathLength - len);
            } else {
                pathPoints[0] = coords[0] >= 0 ? Math.max(coords[0], pathPoints[0]) : Math.min(coords[0], pathPoints[0]);
                pathPoints[1] = coords[1] >= 0 ? Math.max(coords[1], pathPoints[1]) : Math.min(coords[1], pathPoints[1]);
                pathLength = Math.max(len, pathLength);
            }
        } else {
            pathPoints[0] = coords[0];
            pathPoints[1] = coords[1];
            pathLength = len;
            pathStart = 0;
            pathIndex = 0;
        }
        hasPath = true;
        pathStart = 0;
        pathIndex = 0;
        // A resulting length of zero or less cancels the path.
        if(pathLength <= 0) {
            hasPath = false;
        }
    }

    // Adds one energy point per accumulated second.
    public final void addTime(long tick) {
        if(dead) {
            return;
        }
        frameAccum += tick;
        // For example, 1500 ms accumulated adds 1 energy, keeps 500 ms and restarts the popup
        // showing 1.
        long delta = frameAccum / 1000L;
        if(delta > 0L) {
            frameAccum %= 1000L;
            showDelta = true;
            deltaValue = delta;
            displayTimer = 0;
            energy += delta;
            if(energy > maxGauge) {
                energy = maxGauge;
            }
        }
    }

    private void tickEffects(int tick) {
        synchronized(effects) {
            for(int idx = effects.size() - 1; idx >= 0; idx--) {
                int ae[] = (int[])effects.elementAt(idx);
                ae[1] += tick;
                // The entry is removed once it has been shown for Area.popupDuration.
                if(ae[1] >= Area.popupDuration) {
                    effects.removeElementAt(idx);
                }
            }

        }
    }

    public final void addEffect(byte type) {
        synchronized(effects) {
            effects.addElement(new int[] {
                type, 0
            });
        }
    }

    private void drawEffects(Graphics g, int tx, int ty) {
        synchronized(effects) {
            for(int idx = effects.size() - 1; idx >= 0; idx--) {
                int ae[] = (int[])effects.elementAt(idx);
                // The image rises up to 30 px over popupDuration; entries whose type is not 1, 2
                // or 3 draw nothing.
                int heightOffset = 30 * ae[1] / Area.popupDuration;
                Image img = null;
                switch(ae[0]) {
                case 1:
                    img = Assets.hitCrit;
                    break;

                case 2:
                    img = Assets.hitDodge;
                    break;

                case 3:
                    img = Assets.hitBlock;
                    break;
                }
                if(img != null) {
                    String s = getDeltaText();
                    // When a delta number is showing, the image starts half the text width to the
                    // right; otherwise it is centred on tx.
                    int off = s != null ? s.length() * GameClient.charWidth : -img.getWidth();
                    g.drawImage(img, tx + off / 2, ty + getSpriteY(-3) - heightOffset, 0);
                }
            }

        }
    }

    // Drains one energy point per accumulated second; returns true when the unit is dead.
    public final boolean updateTimer(long tick) {
        if(dead) {
            return true;
        }
        tickAccum += tick;
        if(tickAccum < 0L) {
            tickAccum = -tickAccum;
            tickAccum = -tickAccum;
        }
        long delta = tickAccum / 1000L;
        // On every call with a positive tick, an enemy on the current map's team lowers the
        // level's time bonus by timeBonusStep once the level timer has reached 0.
        if(Area.currentArea() != null && teamId == Area.currentArea().level.mapId && isEnemy && tick > 0L && Area.currentArea().level.timer <= 0) {
            Area.currentArea().level.addTimeBonus(-Area.timeBonusStep);
        }
        if(delta > 0L) {
            tickAccum %= 1000L;
            // Adds to a popup that is still showing, so drains of -1 and then -2 display 3.
            deltaValue = showDelta ? deltaValue + -delta : -delta;
            showDelta = true;
            displayTimer = 0;
            energy -= delta;
            if(energy <= 0L) {
                energy = 0L;
            }
            // Fires on every later whole second while energy stays at 0 and the area is running,
            // because nothing here marks the unit dead.
            if(Area.currentArea() != null && energy <= 0L && Area.currentArea().running) {
                Area.currentArea().onEnergyDepleted(index);
            }
        }
        return false;
    }

    public final void die() {
        // dying keeps the death animation advancing in updateAnimations; draw then switches to the
        // static body.
        dead = true;
        dying = true;
        deathTime = 0;
    }

    private void updateAnimations(int tick) {
        tickEffects(tick);
        removeExpired(tick);
        if(skillEffect >= 0) {
            skillTime += tick;
            if(Assets.attackDefs[skillEffect].isFinished(skillTime)) {
                skillEffect = -1;
            }
        }
        if(showDelta) {
            // The popup stays visible for one extra tick after displayTimer is clamped to
            // popupDuration, then hides.
            if(displayTimer >= Area.popupDuration) {
                showDelta = false;
            } else {
                displayTimer += tick;
                if(displayTimer > Area.popupDuration) {
                    displayTimer = Area.popupDuration;
                }
            }
        }
        if(dead && dying) {
            deathTime += tick;
            // The death animation's index depends on isEnemy, so its length depends on the side.
            if(Assets.attackDefs[getDeathFrame()].isFinished(deathTime)) {
                dying = false;
            }
        }
    }


    public final void tick(int tick) {
        // Animations advance even after death, so popups and the death animation finish; turn and
        // flash timers only run for living units.
        updateAnimations(tick);
        if(dead) {
            return;
        } else {
            tickTurn(tick);
            return;
        }
    }

    private void drawBar(Graphics g, int tx, int ty, long val, boolean thin) {
        // Clamps the value into 0..maxGauge; max(maxGauge, 1) below avoids division by zero.
        val = Math.max(0L, Math.min(val, maxGauge));
        if(showBar) {
            g.setColor(0);
            int h = thin ? 1 : 2;
            g.fillRect(tx - 10, ty - h, 20, h);
            long max = Math.max(maxGauge, 1L);
            int r = 0;
            int gc = 0;
            // Above half, green stays 255 and red fades toward 0; at or below half, red stays 255
            // and green rises. With maxGauge 100 and val 75, this gives r 64, g 255 and a fill 15
            // of 20 px wide.
            if(val > max / 2L) {
                gc = 255;
                r = Math.max(0, (int)((-255L * val) / max + 255L));
            } else {
                r = 255;
                gc = Math.max(0, (int)((val * 255L * 2L) / max));
            }
            g.setColor(r, gc, 0);
            g.fillRect(tx - 10, ty - h, Math.max(0, (int)(1L + (19L * val) / max)), h);
        } else {
            // With showBar off, the raw value is printed instead of a bar.
            GameClient.chatFont.drawString(g, String.valueOf(val), tx - 10, (ty - GameClient.charWidth) + 3);
        }
    }

    public final void drawAim(Graphics g) {
        if(spriteId < 0) {
            return;
        }
        // Draws a projectile moving from this unit toward partnerId's unit; it does nothing before
        // startTime or when the flight time is not positive, which also guards the divisions
        // below.
        Unit target = Area.getUnitByIndex(partnerId);
        if(target == null) {
            return;
        }
        if(elapsed < startTime) {
            return;
        }
        int range = Area.currentTime - startTime;
        if(range <= 0) {
            return;
        }
        int progress = elapsed - startTime;
        int ox = 0;
        int oy = offsetY;
        switch(direction) {
        case 0:
            ox = offsetX;
            break;

        case 1:
            // The horizontal offset is mirrored for direction 1.
            ox = -offsetX;
            break;
        }
        int dx = target.X - (X + ox);
        int dy = target.Y + target.getSpriteY(0) / 2 - (Y + oy);
        boolean flip = dx > 0;
        // Progress is capped at range, so the projectile rests on the target after arrival;
        // halfway through, x is X + ox + dx/2.
        int x = X + ox + (dx * Math.min(progress, range)) / range;
        int y = Y + oy + (dy * Math.min(progress, range)) / range;
        AnimSprite sprite = Assets.attackDefs[Area.effectSprites[spriteId]];
        sprite.drawTimed(g, progress, false, x - sprite.centerX, y - sprite.centerY, flip);
    }

    private String getDeltaText() {
        if(!showDelta) {
            return null;
        }
        return Long.toString(deltaValue <= 0L ? -deltaValue : deltaValue);
    }

    private void drawOverlay(Graphics g, int tx, int ty) {
        drawBubbles(g, tx, ty);
        drawEffects(g, tx, ty);
        if(showDelta) {
            int heightOffset = 30 * displayTimer / Area.popupDuration;
            String s = getDeltaText();
            Font2 font = deltaValue <= 0L ? negFont : posFont;
            font.drawString(g, s, tx - (s.length() * GameClient.charWidth) / 2, ty + getSpriteY(-3) - heightOffset);
        }
        if(!dead) {
            int yOff = getIconsHeight();
            int ox = getSpriteX();
            int oy = getSpriteY(3);
            // If the icon stack would not fit between the start position and ty, it is raised to
            // start getIconsHeight pixels above ty.
            if(-oy < yOff) {
                oy = -yOff;
            }
            if(shielded) {
                g.drawImage(UnitTypes.paralyzeIcon, tx + ox, ty + oy, 0);
                oy += UnitTypes.paralyzeIcon.getHeight();
            }
            if(frozen > 0) {
                g.drawImage(Assets.heartStand, tx + ox, ty + oy, 0);
                oy += Assets.heartStand.getHeight();
            }
            if(confused > 0) {
                g.drawImage(UnitTypes.horrorIcon, tx + ox, ty + oy, 0);
                oy += UnitTypes.horrorIcon.getHeight();
            }
            if(poisoned > 0) {
                g.drawImage(UnitTypes.poisonIcon, tx + ox, ty + oy, 0);
                oy += UnitTypes.poisonIcon.getHeight();
            }
        }
    }

    private int getIconsHeight() {
        // Sums the icon heights plus a 1 px gap between icons, e.g. two 8 px icons give 17.
        int height = 0;
        if(shielded) {
            height += UnitTypes.paralyzeIcon.getHeight();
            height++;
        }
        if(frozen > 0) {
            height += Assets.heartStand.getHeight();
            height++;
        }
        if(confused > 0) {
            height += UnitTypes.horrorIcon.getHeight();
            height++;
        }
        if(poisoned > 0) {
            height += UnitTypes.poisonIcon.getHeight();
            height++;
        }
        if(height > 0) {
            height--;
        }
        return height;
    }

    private int getDeathFrame() {
        // Index into Assets.attackDefs of the death animation, chosen by side.
        return isEnemy ? 35 : 4;
    }

    private Image getIconImage() {
        return isEnemy ? Assets.deadImage : Assets.deadBody;
    }

    private void drawDying(Graphics g, int tx, int ty) {
        Assets.sprites[1].drawCentered(g, tx, ty, 0);
        AnimSprite sprite = Assets.attackDefs[getDeathFrame()];
        sprite.drawTimed(g, deathTime, false, tx - sprite.centerX, (ty - sprite.frameHeight) + 9, direction == 0);
    }

    private void drawDead(Graphics g, int tx, int ty) {
        Image img = getIconImage();
        // Transform 2 is the MIDP Sprite.TRANS_MIRROR value, so direction 0 draws the body
        // mirrored.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), direction != 0 ? 0 : 2, tx - img.getWidth() / 2, (ty - img.getHeight()) + 9, 0);
    }

    public final void draw(Graphics g, int targetEnemy) {
        int tx = X + facing;
        int ty = Y + delay;
        if(!dead) {
            // The ground marker is Assets.sprites 14 when teamId matches the level's mapId, else
            // 13 when team matches its seed, else 12.
            if(Area.currentArea() != null) {
                if(teamId == Area.currentArea().level.mapId) {
                    Assets.sprites[14].drawCentered(g, tx, ty, 0);
                } else
                if(team == Area.currentArea().level.seed) {
                    Assets.sprites[13].drawCentered(g, tx, ty, 0);
                } else
                {
                    Assets.sprites[12].drawCentered(g, tx, ty, 0);
                }
            }
            int maxY = 0;
            int rx = 0;
            int ry = 0;
            // A hit flash shifts the body 1 px up and 1 px toward its facing side.
            if(hitFlash) {
                switch(direction) {
                case 0:
                    rx = -1;
                    ry = -1;
                    break;

                case 1:
                    rx = 1;
                    ry = -1;
                    break;
                }
            }
            switch(mode) {
            case 0:
                int underlineY = 0;
                int blink = 0;
                if(moving) {
                    // While moving, blink toggles every 333 ms of elapsed time; a stunned unit
                    // instead bobs 2 px every other 200 ms.
                    if(elapsed / 333 % 2 == 1) {
                        blink = 1;
                    }
                } else
                if(stunned && stunTime / 200L % 2L == 0L) {
                    underlineY = -2;
                }
                UnitTypes.drawUnit(g, tx + rx, ty, tileX, tileY, direction, underlineY + ry, blink);
                int hitBox[] = UnitTypes.computeBounds(tileX, tileY, direction);
                // maxY is the body height, used to place the skill effect and the icon above the
                // head.
                maxY = hitBox[2];
                break;

            case 1:
                animator.drawOffset(g, tx + rx, ty, direction, getAnimType(), getAnimTime(), !moving, (short)ry);
                maxY = animator.computeExtents(direction, Stage.SLOT_LOWER, false)[2];
                break;
            }
            if(skillEffect >= 0) {
                AnimSprite sprite = Assets.attackDefs[skillEffect];
                sprite.drawTimed(g, skillTime, false, (tx - sprite.centerX), ty - (maxY / 2) - sprite.centerX, mirror == 0);
            }
            // Units of another team get the 1 px thin bar.
            boolean dim = Area.currentArea() != null && team != Area.currentArea().level.seed;
            drawBar(g, tx, ty + UnitTypes.computeMaxStep(mode, tileX, tileY, animator), energy, dim);
            if(Area.currentArea() != null && isEnemy && teamId == Area.currentArea().level.mapId && targetEnemy > -1) {
                Image img = Assets.skillIcons[targetEnemy];
                if(img != null) {
                    // Anchor 33 is HCENTER|BOTTOM. Without an icon image, the first frame of the
                    // matching effect sprite is drawn above the head instead.
                    g.drawImage(img, tx, ty - maxY - 2, 33);
                } else
                {
                    int spriteIndex = Area.effectSprites[targetEnemy];
                    Assets.attackDefs[spriteIndex].draw(g, 0, tx - Assets.attackDefs[spriteIndex].centerX, (ty - maxY - 2) - Assets.attackDefs[spriteIndex].frameHeight);
                }
            }
        } else
        if(dying) {
            drawDying(g, tx, ty);
        } else
        {
            drawDead(g, tx, ty);
        }
        drawOverlay(g, tx, ty);
    }

    private long getAnimTime() {
        // Moving units animate on elapsed and idle units on stunTime, matching the slot chosen by
        // getAnimType.
        return moving ? elapsed : stunTime;
    }

    private byte getAnimType() {
        if(moving) {
            return Stage.SLOT_EXTRA;
        }
        return !stunned ? Stage.SLOT_LOWER : Stage.SLOT_UPPER;
    }

    public final int[] getHitBox() {
        if(cachedHitBox == null) {
            switch(mode) {
            case 0:
                cachedHitBox = UnitTypes.computeBounds(tileX, tileY, direction);
                break;

            case 1:
                cachedHitBox = animator.computeExtents(direction, Stage.SLOT_LOWER, false);
                break;

            default:
                // Modes other than 0 and 1 get a fixed box from GameSettings.
                cachedHitBox = (new int[] {
                    GameSettings.halfWidth, GameSettings.halfWidth, GameSettings.gridHeight, 0
                });
                break;
            }
        }
        return cachedHitBox;
    }

    public final boolean isClearAt(int x, int y) {
        switch(mode) {
        case 0:
            return UnitTypes.isClearAt(x, y, tileX, tileY, direction, 0, 0, false);

        case 1:
            return animator.isClearAt(x, y, direction, getAnimType(), getAnimTime(), !moving, false, 0, false);
        }
        // Modes other than 0 and 1 report every point clear.
        return true;
    }

    private void load(DataInputStream in) throws Exception {
        // Values must be read in the same order the stream was written; the discarded reads skip
        // fields so later ones stay aligned. When energy appears twice, the later read is the one
        // kept.
        index = in.readInt();

        isEnemy = in.readBoolean();
        team = in.readInt();
        super.offsets[0] = in.readInt();
        super.offsets[1] = in.readInt();
        energy = in.readLong();
        turns = in.readInt();
        moving = in.readBoolean();
        retries = in.readInt();
        active = in.readBoolean();
        lives = in.readInt();
        coins = in.readInt();
        gems = in.readInt();
        frameAccum = in.readLong();
        tickAccum = in.readLong();
        pathIndex = in.readInt();
        pathLength = in.readInt();
        pathStart = in.readInt();
        hasPath = in.readBoolean();
        confused = in.readInt();
        poisoned = in.readInt();
        curse = in.readInt();
        evade = in.readInt();
        shielded = in.readBoolean();
        spawnCount = in.readInt();
        pathPoints[0] = in.readInt();
        pathPoints[1] = in.readInt();
        frozen = in.readInt();
        in.readInt();
        shield = in.readInt();
        power = in.readInt();
        haste = in.readInt();
        in.readInt();
        regen = in.readInt();
        in.readInt();
        partnerId = in.readInt();
        elapsed = in.readInt();
        lastTick = in.readLong();
        nextTick = in.readLong();
        spawnTick = in.readLong();
        combo = in.readInt();
        attackCount = in.readInt();
        resist[0] = in.readInt();
        resist[1] = in.readInt();
        burn = in.readInt();
        cooldowns[0] = in.readInt();
        cooldowns[1] = in.readInt();
        bonus = in.readInt();
        weapon = in.readByte();

        X = in.readInt();

        Y = in.readInt();

        mode = in.readInt();

        spriteId = in.readInt();

        offsetX = in.readShort();

        offsetY = in.readShort();

        startTime = in.readShort();

        armor = in.readInt();

        tileX = in.readInt();

        tileY = in.readInt();

        in.readInt();

        teamId = in.readInt();

        in.readInt();

        energy = in.readLong();
        energyCap = in.readLong();

        stats.readFrom(in);

        rank = in.readInt();

        in.readInt();

        in.readInt();

        stat1 = in.readInt();
        gaugeStat = in.readInt();
        stat3 = in.readInt();
        stat4 = in.readInt();
        stat5 = in.readInt();
        stat6 = in.readInt();
        stat7 = in.readInt();

        name = in.readUTF();

        hasTarget = in.readBoolean();

        showBar = in.readBoolean();

        dead = in.readBoolean();

        in.readBoolean();

        stunTime = in.readLong();

        stunned = in.readBoolean();

        direction = in.readByte();

        animator.read(in);

        // Computed last because it needs energyCap and gaugeStat, both read above.
        maxGauge = Area.computeMaxGauge(energyCap, gaugeStat);
    }
}
