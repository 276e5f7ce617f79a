package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// Sprite assets read from a stream, plus grid constants derived from the
// loaded sprite's frame size.

public final class GameSettings
{
  public SpriteSheet   sheet;
  public SpriteSheet[] tileSheets = new SpriteSheet[4];
  public AnimSprite    sprite;

  // Grid constants; the defaults are replaced by values derived from the
  // loaded sprite in the stream constructor.
  public static int tileWidth = 36,  tileHeight = 36,  halfTileWidth = 18,  halfTileHeight = 18;
  public static int twoThirdsTileHeight = 24,  thirdTileWidth = 12,  halfSheetHeight;
  public int offsetX;
  public int offsetY;
  public boolean enabled;

  public GameSettings() { this.sprite = null; }

  // Reads the sprite sheets and flags, then derives the static grid
  // constants from the loaded sprite's frame size.
 
public GameSettings(DataInputStream r)
{
    super();

    // A read failure is swallowed, so later fields keep their defaults.
    try {
        this.sheet = new SpriteSheet(r);

        for (int idx = 0; idx < this.tileSheets.length; ++idx) {
            this.tileSheets[idx] = new SpriteSheet(r);
        }

        this.sprite = new AnimSprite(this.sheet);
        this.enabled = r.readBoolean();
        this.offsetX = r.readInt();
        this.offsetY = r.readInt();
    } catch (IOException ignored) {
    }

    // If the stream failed before the sprite was built, sprite is null here and this line throws
    // NullPointerException.
    tileWidth = this.sprite.frameWidth;
    tileHeight = this.sprite.frameHeight;
    halfTileWidth = tileWidth / 2;
    halfTileHeight = tileHeight / 2;
    twoThirdsTileHeight = tileHeight * 2 / 3;
    // Twice divided by six, so a 36 px tile gives 12, the same as the default.
    thirdTileWidth = tileWidth * 2 / 6;
    halfSheetHeight = this.tileSheets[0].regionHeight / 2;
}
}
