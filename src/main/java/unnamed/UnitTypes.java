/*
 * Keeps a static table of unit types loaded from a packet, three status icons, and helpers that
 * lay out a unit's shadow, torso and legs sprites. drawUnit, isClearAt and computeBounds share one
 * layout built from GameClient.bodies and GameClient.heroes: the shadow is centred on the point,
 * the torso sits at the body's padding and spacing, and the legs sit at the body offsets plus the
 * hero frame offsets. Facing 1 uses plain offsets; other values mirror the x offsets and use
 * transform 2. A torsoId below 0 means only legs, with sprite 2 as the shadow.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UnitTypes
{
	public static Image poisonIcon;
	public static Image horrorIcon;
	public static Image paralyzeIcon;
	
	public static UnitTypes[] units;
	
	/**
	 * This count holds only until loadUnits replaces it with the packet's count.
	 */
	public static int unitCount = 12;
	
	public boolean[] flags;
	
	public int[] stats;
	
	public UnitTypes()
	{
		flags = new boolean[4];
		stats = new int[18];
	}
	
	public static void loadUnits(Packet packet)
	{		
		try
		{
			//Load info
			unitCount = packet.in.readInt();	
			// On an exception the error is only printed, so units may be left partly filled with
			// null slots.
			units = new UnitTypes[unitCount];
			
			//Load units
			for(int i = 0; i < unitCount; i++)
			{
				GameClient.loadingScreen.showText(new StringBuffer("Юнит\r").append(i).append("/").append(unitCount).toString());
				
				units[i] = new UnitTypes();
				
				// The two strings and the int are read only to move past them in the stream; 18
				// stats and 4 flags follow.
				packet.in.readUTF();
				packet.in.readUTF();
				packet.in.readInt();
				
				for(int k = 0; k < units[i].stats.length; k++)
					units[i].stats[k] = packet.in.readInt();
			
				for(int k = 0; k < units[i].flags.length; k++)
					units[i].flags[k] = packet.in.readBoolean();
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void loadIcons()
	{
		try
		{
			// If one image fails, the exception ends the sequence and the icons after it stay
			// unassigned.
			poisonIcon = Image.createImage("/Data/All/hearts/Poison.png");
			paralyzeIcon = Image.createImage("/Data/All/hearts/Paralize.png");
			horrorIcon = Image.createImage("/Data/All/Horror.png");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static Vector addIcons(Vector v)
	{
		// The icons are appended in the order poison, paralyze, horror, and the same vector is
		// returned.
		v.addElement(poisonIcon);
		v.addElement(paralyzeIcon);
		v.addElement(horrorIcon);
		
		return v;
	}
	
    /**
     * Returns false as soon as one sprite is opaque at its offset point; facing 1 uses
     * left-side offsets, other values use mirrored offsets with the flip flag set.
     */
    public static boolean isClearAt(int i, int j, int torsoId, int legsId, int facing, int bodyYOffset, int heroVerticalOffset, boolean flag)
    {
        // With no torso, only the sprite 2 shadow and the legs are tested, and bodyYOffset shifts
        // the legs directly.
        if(torsoId <= -1)
        {
        	SpriteSheet shadow;
        	// Half sizes are added to match the centred shadow in drawUnit.
        	if(flag && !(shadow = Assets.sprites[2]).isTransparentAt(i + shadow.halfWidth, j + shadow.halfHeight, 0, false))
                return false;
            SpriteLoader legs = GameClient.heroes[legsId];
            if(facing == 1)
            {
                // The offsets that drawUnit adds are subtracted here to turn the point into
                // sprite-local coordinates; with frameWidth 5 and i 20 the legs are tested at
                // local x 15.
                if(!legs.sheet.isTransparentAt((i - legs.frameWidth) + 0, (j - legs.frameHeight - heroVerticalOffset) + 0 - bodyYOffset, 0, false))
                    return false;
            } else
            if(!legs.sheet.isTransparentAt((i + legs.sheet.frameWidth + legs.frameWidth) - 0, (j - legs.frameHeight - heroVerticalOffset) + 0 - bodyYOffset, 0, true))
                return false;
        } else
        {
            FrameInfo body = GameClient.bodies[torsoId];
            if(flag)
            {
                SpriteSheet shadow = Assets.sprites[body.paddingLeft];
                if(!shadow.isTransparentAt(i + shadow.halfWidth, j + shadow.halfHeight, 0, false))
                    return false;
            }
            // l is the vertical shift shared by torso and legs: bodyYOffset counts only when
            // body.visible, then paddingRight is added; visible, 3 and -10 give l = -7.
            int l = 0;
            if(body.visible)
                l += bodyYOffset;
            l += body.paddingRight;
            SpriteLoader legs = GameClient.heroes[legsId];
            if(facing == 1)
            {
                if(!body.font.isTransparentAt((i + -body.paddingTop) - 0, (j + -body.spacing) - 0 - l, 0, false))
                    return false;
                if(!legs.sheet.isTransparentAt((i - body.offsetX - legs.frameWidth) + 0, (j - body.offsetY - legs.frameHeight - heroVerticalOffset) + 0 - l, 0, false))
                    return false;
            } else
            {
                // The mirrored x follows drawUnit's i - (frameWidth + paddingTop), and true
                // matches the flip used when drawing.
                if(!body.font.isTransparentAt((i + (body.font.frameWidth + body.paddingTop)) - 0, (j - body.spacing) - 0 - l, 0, true))
                    return false;
                if(!legs.sheet.isTransparentAt((i + body.offsetX + (legs.sheet.frameWidth + legs.frameWidth)) - 0, (j - body.offsetY - legs.frameHeight - heroVerticalOffset) + 0 - l, 0, true))
                    return false;
            }
        }
        return true;
    }

    public static void drawUnit(Graphics g, int i, int j, int torsoId, int legsId, int heroId, int bodyYOffset, int heroVerticalOffset)
    {
        if(torsoId <= -1)
        {
        	// The shadow is drawn first, then the torso, then the legs, so each later sprite
        	// overlaps the earlier ones; heroId plays the facing role.
        	Assets.sprites[2].drawCentered(g, i, j, 0);
            SpriteLoader legs = GameClient.heroes[legsId];
            if(heroId == 1)
            {
                legs.sheet.draw(g, i + legs.frameWidth, (j + legs.frameHeight + heroVerticalOffset) + bodyYOffset, 0);
            } else
            {
                legs.sheet.draw(g, i - (legs.sheet.frameWidth + legs.frameWidth), (j + legs.frameHeight + heroVerticalOffset) + bodyYOffset, 2);
            }
            return;
        }
        FrameInfo entity = GameClient.bodies[torsoId];
        Assets.sprites[entity.paddingLeft].drawCentered(g, i, j, 0);
        int l = 0;
        if(entity.visible)
            l += bodyYOffset;
        l += entity.paddingRight;
        // Legs are placed at the torso's offsetX and offsetY plus the hero frame offsets, shifted
        // by the same l as the torso.
        if(heroId == 1)
        {
            entity.font.draw(g, i + entity.paddingTop, (j + entity.spacing) + l, 0);
            SpriteLoader legs = GameClient.heroes[legsId];
            legs.sheet.draw(g, (i + entity.offsetX + GameClient.heroes[legsId].frameWidth) - 0, (j + entity.offsetY + GameClient.heroes[legsId].frameHeight + heroVerticalOffset) + l, 0);
        } else
        {
            entity.font.draw(g, i - (entity.font.frameWidth + entity.paddingTop), (j + entity.spacing) + l, 2);
            SpriteLoader legs = GameClient.heroes[legsId];
            legs.sheet.draw(g, (i - entity.offsetX - (legs.sheet.frameWidth + legs.frameWidth)) + 0, (j + entity.offsetY + legs.frameHeight + heroVerticalOffset) + l, 2);
        }
    }

	public static int computeMaxStep(int facing, int bodyId, int legsId, Character2 cp)
	{
        // Facing 1 returns the negated bounds[2]. Otherwise it returns the smaller of the leg
        // bottom (offsetY + frameHeight) and the torso top (spacing + paddingRight), a missing
        // part counting as 0; 4, 6, -20 and 2 give min(10, -18) = -18.
        if(facing == 1)
            return -cp.bounds[2];
        else
            return Math.min((bodyId < 0 ? 0 : GameClient.bodies[bodyId].offsetY) + (legsId < 0 ? 0 : GameClient.heroes[legsId].frameHeight) + 0 + 0, bodyId < 0 ? 0 : GameClient.bodies[bodyId].spacing + GameClient.bodies[bodyId].paddingRight - 0 + 0);
	}
	
    public static int computeMinStep(int facing, int bodyId, int legsId, Character2 character2)
    {
        // Facing 1 negates the larger of bounds[0] and bounds[1]. Otherwise it negates the smaller
        // of the body offsetX plus the legs' leftmost x and the body paddingTop.
        return -(facing == 1 ? Math.max(character2.bounds[0], character2.bounds[1]) : Math.min((bodyId < 0 ? 0 : GameClient.bodies[bodyId].offsetX) + (legsId < 0 ? 0 : Math.min(GameClient.heroes[legsId].frameWidth, -(GameClient.heroes[legsId].sheet.frameWidth + GameClient.heroes[legsId].frameWidth))), bodyId < 0 ? 0 : GameClient.bodies[bodyId].paddingTop));
    }

	
    public static int[] computeBounds(int bodyId, int legsId, int facing)
    {
        // The extents are {left, right, top, bottom} from the point. Each starts at a GameSettings
        // floor, with 0 for bottom, and only grows through Math.max as the torso, shadow and legs
        // are applied in turn.
        int left = GameSettings.thirdWidth;
        int right = GameSettings.thirdWidth;
        int top = GameSettings.twoThirdsHeight;
        int bottom = 0;
        int spriteId = 2;
        int headOffset = 0;
        int bodyOffset = 0;
        if(bodyId > -1)
        {
            FrameInfo p = GameClient.bodies[bodyId];
            // Facing swaps which side the torso extends to, matching the mirrored draw.
            left = Math.max(left, facing == 1 ? -p.paddingTop : p.font.frameWidth + p.paddingTop);
            right = Math.max(right, facing == 1 ? p.font.frameWidth + p.paddingTop : -p.paddingTop);
            top = Math.max(top, -(p.spacing + p.paddingRight));
            bottom = Math.max(0, p.font.regionHeight + (p.spacing + p.paddingRight));
            // The body's paddingLeft selects the shadow sprite, as it does in drawUnit.
            spriteId = p.paddingLeft;
            headOffset = facing == 1 ? p.offsetX : -p.offsetX;
            bodyOffset = p.offsetY + p.paddingRight;
        }
        SpriteSheet spriteData = Assets.sprites[spriteId];
        left = Math.max(left, spriteData.halfWidth);
        right = Math.max(right, spriteData.halfWidth);
        top = Math.max(top, spriteData.halfHeight);
        bottom = Math.max(bottom, spriteData.halfHeight);
        if(legsId > -1)
        {
            SpriteLoader spriteLoader = GameClient.heroes[legsId];
            // The legs' x start is headOffset plus the hero offset; with facing 1, headOffset 3
            // and frameWidth -8 the start is -5, so left becomes at least 5.
            left = Math.max(left, -(headOffset + (facing == 1 ? spriteLoader.frameWidth : -(spriteLoader.sheet.frameWidth + spriteLoader.frameWidth))));
            right = Math.max(right, spriteLoader.sheet.frameWidth + (headOffset + (facing == 1 ? spriteLoader.frameWidth : -(spriteLoader.sheet.frameWidth + spriteLoader.frameWidth))));
            top = Math.max(top, -(bodyOffset + spriteLoader.frameHeight));
            bottom = Math.max(bottom, spriteLoader.sheet.regionHeight + (bodyOffset + spriteLoader.frameHeight));
        }
        return (new int[] {
            left, right, top, bottom
        });
    }
}
