/*
 * Turns a string into parallel arrays: each entry holds a glyph or sprite id and the packed RGB
 * color in force for it, and Font2.classify sorts each character. Color markers set the color for
 * the characters that follow, a reset marker returns it to -1, and ids the font cannot show are
 * dropped. size reports how many entries the last parse produced.
 */
package unnamed;

public final class TextLayout
{
  public int[] elementIds;
  public int[] colors;

  public final void parse(String text, Font2 font)
  {
    clear();

    int currentColor = -1;
    char[] chars = text.toCharArray();
    int length = chars.length;
    int count = 0;

    int[] tokens = new int[length];
    int[] colors = new int[length];
    char prev = ' ';

    for (int i = 0; i < length; i++) {
      char c = chars[i];
      int glyphId = Font2.classify(c, font, prev);
      prev = c;

      // Id -6 means the character is skipped, and -4 restores the color to -1.
      if (glyphId == -6)
        continue;
      if (glyphId == -4) {
        currentColor = -1;
        continue;
      }

      // named color: two characters looked up in the color table
      if (glyphId == -2) {
        // The two characters after the marker form a lookup key and are skipped afterward. A
        // missing key falls back to white, packed as 0xFFFFFF.
        String key = String.valueOf(chars[(i + 1)]) + chars[(i + 2)];
        int[] rgb = (int[])Font2.colorTable.get(key);
        if (rgb == null)
        {
          rgb = new int[] { 255, 255, 255 }; }
        currentColor = rgb[0] & 0xFF;
        currentColor = currentColor << 16 | (rgb[1] & 0xFF) << 8 | rgb[2] & 0xFF;
        i += 2;
        continue;
      // literal color: three decimal triplets for red, green and blue
      }if (glyphId == -3) {
        int first = Integer.parseInt(String.valueOf(chars[(i + 1)]) + chars[(i + 2)] + chars[(i + 3)]) & 0xFF;
        int g = Integer.parseInt(String.valueOf(chars[(i + 4)]) + chars[(i + 5)] + chars[(i + 6)]) & 0xFF;
        int b = Integer.parseInt(String.valueOf(chars[(i + 7)]) + chars[(i + 8)] + chars[(i + 9)]) & 0xFF;
        // Packs the three parsed numbers as 0xRRGGBB, so 255, 128, 0 gives 0xFF8000. Each number
        // is masked to 8 bits first.
        currentColor = first << 16 | g << 8 | b;
        i += 9;
        continue;
      }

      // Ids below 900 index font.glyphs. Ids of 900 and up index font.sprites at id minus 900.
      // Out-of-range ids are left out.
      if (glyphId < 900) {
        if (glyphId <= font.glyphs.length - 1) {
          tokens[(++count - 1)] = glyphId;
          colors[(count - 1)] = currentColor;
        }
      } else if (glyphId - 900 <= font.sprites.length - 1) {
        tokens[(++count - 1)] = glyphId;
        colors[(count - 1)] = currentColor;
      }
    }

    this.elementIds = new int[count]; this.colors = new int[count];

    System.arraycopy(tokens, 0, this.elementIds, 0, count);
    System.arraycopy(colors, 0, this.colors, 0, count);
  }

  private void clear() {
    this.elementIds = null;
  }

  public final int size() {
    return this.elementIds.length;
  }

  /**
   * The height of one text row: the font height plus padding above and below.
   */
  public static int lineHeight(Font2 font, int padding) {
    return ScreenController.sliderWidth(font, padding);
  }
}
