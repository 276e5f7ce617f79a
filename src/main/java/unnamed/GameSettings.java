package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// Sprite assets read from a stream, plus grid constants derived from the
// loaded sprite's frame size.

public final class GameSettings
{
  public SpriteSheet   sheet;
  public SpriteSheet[] tiles = new SpriteSheet[4];
  public AnimSprite    config;

  // Grid constants; the defaults are replaced by values derived from the
  // loaded sprite in the stream constructor.
  public static int gridWidth = 36,  gridHeight = 36,  halfWidth = 18,  halfHeight = 18;
  public static int twoThirdsHeight = 24,  thirdWidth = 12,  halfFirstWidth;
  // Border around the map that the field viewport may show; the renderer fills it with the void
  // tile.
  public static int marginX, marginY;
  public int priority;
  public int color;
  public boolean blocking;

  public GameSettings() { this.config = null; }

  // Reads the sprite sheets and flags, then derives the static grid
  // constants from the loaded sprite's frame size.
 
public GameSettings(DataInputStream r)
{
    super();

    // A read failure after the sprite is built is swallowed, so later fields keep their defaults.
    try {
        this.sheet = new SpriteSheet(r);

        for (int idx = 0; idx < this.tiles.length; ++idx) {
            this.tiles[idx] = new SpriteSheet(r);
        }

        this.config = new AnimSprite(this.sheet);
        this.blocking = r.readBoolean();
        this.priority = r.readInt();
        this.color = r.readInt();
    } catch (IOException ignored) {
        if (this.config == null) {
            throw new RuntimeException(ignored.toString());
        }
    }

    // The sprite is always built here; a stream failure before that is rethrown above.
    gridWidth = this.config.frameWidth;
    gridHeight = this.config.frameHeight;
    halfWidth = gridWidth / 2;
    halfHeight = gridHeight / 2;
    twoThirdsHeight = gridHeight * 2 / 3;
    // Twice divided by six, so a 36 px tile gives 12, the same as the default.
    thirdWidth = gridWidth * 2 / 6;
    halfFirstWidth = this.tiles[0].regionHeight / 2;
}
}
