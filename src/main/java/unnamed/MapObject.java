/*
 * Holds one placed map object: read fills it from a stream, and the other methods answer drawing
 * and hit-test queries about it. read parses the fixed fields, then type-specific data for types
 * 1, 402, 404 and 405 into typeData, then derives pixel coordinates from the tile position.
 * getDrawables builds an overlay list, getBounds computes a hit box from the decoration sprites
 * and the type, and isHit combines isSelectable, a type filter and those bounds. The methods that
 * cast typeData depend on read having run first, since read is the only place that sets it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/// A placed map object. Its type selects the interaction behaviour and
/// the type-specific data read with it.
public final class MapObject {
    public int id;
    public int tileX;
    public int tileY;
    public short pixelX;
    public short pixelY;
    public int spriteIndex;
    public int secondarySpriteIndex;
    public int type;
    /**
     * Half-size of the square used by isNear, widened per axis by the scroll value passed in.
     */
    public int hitRadius;
    public int linkIndex;
    /**
     * 0 makes the object selectable and eligible for the quest marker; in getBounds, 0 uses the
     * primary sprite and 1 uses the secondary sprite.
     */
    public int state;
    public short height;
    public boolean active = false;
    public long timestamp;
    public String label;
    public String extraName;
    public Object typeData;

    public MapObject(int id) {
        this.height = 0;
        this.typeData = null;
        this.id = id;
    }

    public final void read(DataInputStream ds) {
        try {
            tileX = ds.readShort();
            tileY = ds.readShort();
            spriteIndex = ds.readShort();
            secondarySpriteIndex = ds.readShort();
            height = ds.readShort();
            hitRadius = ds.readShort();
            // A 4-byte value is read and dropped so the following fields line up; a second UTF
            // string after state is skipped the same way.
            ds.readInt();
            type = ds.readShort();
            linkIndex = ds.readShort();
            label = ds.readUTF();
            state = ds.readShort();
            ds.readUTF();
            extraName = ds.readUTF();
            // Only these four types carry extra bytes; every other type leaves typeData null,
            // which is why the later casts are limited to the same types.
            switch (type) {
                case 1:
                    ShieldState shield = new ShieldState();
                    shield.destroyed = ds.readBoolean();
                    shield.amount = ds.readShort();
                    this.typeData = shield;
                    break;
                case 402:
                    GateState gate = new GateState();
                    gate.destroyed = ds.readBoolean();
                    gate.amount = ds.readShort();
                    this.typeData = gate;
                    break;
                case 404:
                case 405:
                    SwitchState sw = new SwitchState();
                    sw.on = ds.readBoolean();
                    this.typeData = sw;
                    break;
                default:
                    break;
            }
            // Active means no primary sprite (index below 0) or a primary decoration with at most
            // one frame; animated decorations leave it inactive, which suppresses the quest marker
            // in getDrawables.
            this.active = false;
            if (spriteIndex > -1) {
                MapState firstState = GameClient.decorations[spriteIndex];
                if (firstState.layout.frameCount <= 1) {
                    this.active = true;
                }
            } else {
                this.active = true;
            }
            // Pixel position is the tile's centre: with tileX 3, gridWidth 32 and halfWidth 16
            // this gives 3*32+16 = 112. The short cast wraps values above 32767.
            this.pixelX = (short)(tileX * GameSettings.gridWidth +
                GameSettings.halfWidth);
            this.pixelY = (short)(tileY * GameSettings.gridHeight +
                GameSettings.halfHeight);
        } catch (IOException ex) {
            // The trace is printed and the object stays partly filled, with whatever fields were
            // read before the failure.
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when nothing applies; otherwise the quest marker comes first, followed by at
     * most one type overlay.
     */
    public final Effect[] getDrawables(TileMap tileMap) {
        Effect[] result = null;
        if (state == 0 && active) {
            boolean hasTarget = false;
            RuleSet entity = GameState.instance.activeQuest;
            // The marker needs state 0, the active flag, bit value 2 in the player's flags, this
            // id among the active quest's targets, and the position inside the field viewport.
            if (entity != null &&
                    (GameClient.player.flags & 2) != 0) {
                for (int i = 0; i < entity.targets.length; i++) {
                    if (entity.targets[i] == id) {
                        hasTarget = true;
                        break;
                    }
                }
            }
            if (hasTarget && GameClient.fieldViewport.contains(pixelX, pixelY)) {
                SpriteSheet spriteSheet = Assets.sprites[26];
                result = new Effect[] {
                    SpriteItem.obtain(pixelX,
                        (short)(pixelY + spriteSheet.regionHeight / 2),
                        (short)(pixelY + height - spriteSheet.regionHeight / 2 - 1),
                        spriteSheet)
                };
            }
        }
        switch (type) {
            case 1:
                // Drawn only while not destroyed and raised amount pixels above pixelY; with the
                // default amount 32 and pixelY 112, the first y passed is 80.
                if (!((ShieldState)typeData).destroyed) {
                    SpriteItem shieldEffect = SpriteItem.obtain(
                        pixelX, (short)(pixelY - ((ShieldState)typeData).amount),
                        (short)(pixelY + height),
                        Assets.sprites[31]);
                    result = appendEffect(result, shieldEffect);
                }
                break;
            case 402:
                if (!((GateState)typeData).destroyed) {
                    SpriteItem gateEffect = SpriteItem.obtain(
                        pixelX, (short)(pixelY - ((GateState)typeData).amount),
                        (short)(pixelY + height),
                        Assets.sprites[32]);
                    result = appendEffect(result, gateEffect);
                }
                break;
            case 409: {
                // For type 409, linkIndex indexes the tile map's zones. A statusFlag of 0 draws
                // nothing, values 1 to 4 each pick a sprite, and any other nonzero value falls
                // back to the sprite used for 1.
                TriggerGroup area = tileMap.zones[linkIndex];
                if (area.statusFlag != 0) {
                    SpriteSheet areaSprite;
                    switch (area.statusFlag) {
                        case 1:
                            areaSprite = Assets.sprites[30];
                            break;
                        case 2:
                            areaSprite = Assets.sprites[27];
                            break;
                        case 3:
                            areaSprite = Assets.sprites[29];
                            break;
                        case 4:
                            areaSprite = Assets.sprites[28];
                            break;
                        default:
                            areaSprite = Assets.sprites[30];
                            break;
                    }
                    SpriteItem areaEffect = SpriteItem.obtain(
                        pixelX, (short)(pixelY - area.frameDelay),
                        (short)(pixelY + height), areaSprite);
                    result = appendEffect(result, areaEffect);
                }
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Always allocates a new array one longer than the input, so callers must keep the returned
     * array; a null input gives a one-element array.
     */
    private static Effect[] appendEffect(Effect[] arr, Effect eff) {
        Effect[] result;
        if (arr == null) {
            result = new Effect[] { eff };
        } else {
            result = new Effect[arr.length + 1];
            System.arraycopy(arr, 0, result, 0, arr.length);
            result[arr.length] = eff;
        }
        return result;
    }

    /**
     * True for types 401, 407 and 408 whatever their data, and for 404 and 405 only while their
     * switch is on.
     */
    public final boolean isFlagged() {
        return type == 407 ||
            type == 408 ||
            type == 401 ||
            (type == 404 &&
                ((SwitchState)typeData).on) ||
            (type == 405 &&
                ((SwitchState)typeData).on);
    }

    /**
     * Any state other than 0 makes the object unselectable; a type 409 object is also unselectable
     * while its linked zone's status is 0.
     */
    public final boolean isSelectable(TileMap tileMap) {
        return state == 0 &&
            (type != 409 ||
                tileMap.zones[linkIndex].status != 0);
    }

    /**
     * Edges are inclusive: with pixelX 112, hitRadius 8 and scrollX 4, mx values from 100 to 124
     * match.
     */
    public final boolean isNear(int mx, int my, int scrollX, int scrollY) {
        return mx >= pixelX - (hitRadius + scrollX) &&
            mx <= pixelX + (hitRadius + scrollX) &&
            my >= pixelY - (hitRadius + scrollY) &&
            my <= pixelY + (hitRadius + scrollY);
    }

    public final boolean isHit(int mx, int my,
            boolean skipHidden, TileMap tileMap) {
        if (!isSelectable(tileMap)) {
            return false;
        }
        // With skipHidden set, types 407, 408 and switched-on 404 or 405 are excluded; type 401,
        // which isFlagged includes, is not.
        if (skipHidden &&
                (type == 407 ||
                 type == 408 ||
                (type == 404 &&
                    ((SwitchState)typeData).on) ||
                (type == 405 &&
                    ((SwitchState)typeData).on))) {
            return false;
        }
        int[] bounds = getBounds(tileMap);
        // The box is anchored at the object's foot (pixelY + height): bounds[2] reaches above it
        // and bounds[3] below it.
        return mx >= pixelX - bounds[0] &&
            mx <= pixelX + bounds[1] &&
            my >= pixelY + height - bounds[2] &&
            my <= pixelY + height + bounds[3];
    }

    /**
     * Returns left, right, up and down extents. Horizontal extents start at thirdWidth and
     * vertical ones at zero; they widen to the primary decoration in state 0 or the secondary one
     * in state 1, then per-type minimums apply when the box is small.
     */
    public final int[] getBounds(TileMap tileMap) {
        int maxLeft = GameSettings.thirdWidth;
        int maxRight = GameSettings.thirdWidth;
        int maxTop = 0;
        int maxBottom = 0;
        if (spriteIndex >= 0 && state == 0) {
            MapState firstFrame = GameClient.decorations[spriteIndex];
            // halfWidth splits the sprite's layoutWidth into left and right parts, and originX
            // splits layoutHeight into the parts above and below the foot.
            maxLeft = Math.max(maxLeft, firstFrame.halfWidth);
            maxRight = Math.max(maxRight,
                firstFrame.layoutWidth - firstFrame.halfWidth);
            maxTop = Math.max(0, firstFrame.originX);
            maxBottom = Math.max(0,
                firstFrame.layoutHeight - firstFrame.originX);
        }
        if (secondarySpriteIndex >= 0 && state == 1) {
            MapState secondFrame =
                GameClient.decorations[secondarySpriteIndex];
            maxLeft = Math.max(maxLeft, secondFrame.halfWidth);
            maxRight = Math.max(maxRight,
                secondFrame.layoutWidth - secondFrame.halfWidth);
            maxTop = Math.max(maxTop, secondFrame.originX);
            maxBottom = Math.max(maxBottom,
                secondFrame.layoutHeight - secondFrame.originX);
        }
        // When the total width is under halfWidth, types 409, 402 and 403 get halfWidth on each
        // side and every other type gets thirdWidth.
        if (maxLeft + maxRight < GameSettings.halfWidth) {
            switch (type) {
                case 409:
                case 402:
                case 403:
                    maxLeft = GameSettings.halfWidth;
                    maxRight = GameSettings.halfWidth;
                    break;
                default:
                    maxLeft = GameSettings.thirdWidth;
                    maxRight = GameSettings.thirdWidth;
                    break;
            }
        }
        // When the height is short, types 1, 402 and 409 reach up at least as far as the overlay
        // getDrawables raises, with nothing below the foot. Type 403 gets halfHeight both ways;
        // other types get halfHeight up and half that down.
        if (maxTop + maxBottom < GameSettings.halfHeight) {
            switch (type) {
                case 1:
                    maxTop = Math.max(maxTop,
                        ((ShieldState)typeData).amount);
                    maxBottom = 0;
                    break;
                case 402:
                    maxTop = Math.max(maxTop,
                        ((GateState)typeData).amount);
                    maxBottom = 0;
                    break;
                case 409:
                    maxTop = Math.max(maxTop,
                        tileMap.zones[linkIndex].frameDelay);
                    maxBottom = 0;
                    break;
                case 403:
                    maxTop = GameSettings.halfHeight;
                    maxBottom = GameSettings.halfHeight;
                    break;
                default:
                    maxTop = GameSettings.halfHeight;
                    maxBottom = GameSettings.halfHeight / 2;
                    break;
            }
        }
        // Final guard: with amount 32 and halfHeight 48, type 1 yields 32+0 < 48, so both vertical
        // extents become 48.
        if (maxTop + maxBottom < GameSettings.halfHeight) {
            maxTop = GameSettings.halfHeight;
            maxBottom = GameSettings.halfHeight;
        }
        return new int[] { maxLeft, maxRight, maxTop, maxBottom };
    }

    private static final class ShieldState {
        public boolean destroyed = false;
        /**
         * read always overwrites both defaults from the stream.
         */
        public short amount = 32;
    }

    private static final class GateState {
        public boolean destroyed = false;
        public short amount = 32;
    }

    private static final class SwitchState {
        public boolean on = false;
    }
}
