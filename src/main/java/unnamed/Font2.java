package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font. The glyph image is a grid of cells; cell k holds glyph code k (or charMap[k]
 * when a char map is given). Glyph codes are: 0..95 for ' '..DEL, 96..159 for the Cyrillic
 * capitals and small letters, 160 'Ё', 161 'ё', 162 the range dash U+0259. Characters from
 * U+025A on come in pairs and name the inline icons loaded from the animation folder; they get
 * the ids 900 and up. Each glyph is {x0, x1, y}: its first and last column and its top row in
 * the image, measured from the opaque pixels of its cell.
 */
public class Font2
{
    public static final int CODE_COUNT = 163;

    /**
     * Named colours of the text markup: two-letter name to {r, g, b}. Filled from the server.
     */
    public static Hashtable colorTable = new Hashtable();

    public static Hashtable effects = colorTable;

    public Image image;
    public int offsetX;
    public int offsetY;
    public int height;
    /**
     * The width of an inline icon.
     */
    public int charWidth;
    public int spacing;
    public int[][] glyphs;
    public AnimSprite[] sprites = new AnimSprite[0];

    private String imagePath;
    private byte[] imageData;
    private int cellWidth;
    private int cellHeight;
    private int[] charMap;
    private int[] widths;
    private boolean fixedWidth;
    private String animDir;
    private int frameTime;
    private int iconMode;
    private Font2 base;
    private int style;

    public Font2(String imagePath, String animDir, int cellWidth, int cellHeight, boolean fixedWidth, int frameTime, int iconMode)
    {
        this.imagePath = imagePath;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.fixedWidth = fixedWidth;
        init(animDir, frameTime, iconMode);
    }

    public Font2(String imagePath, String animDir, int cellWidth, int cellHeight, int[] charMap, int frameTime, int iconMode)
    {
        this.imagePath = imagePath;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.charMap = charMap;
        init(animDir, frameTime, iconMode);
    }

    public Font2(byte[] imageData, int[] widths, int[] heights, int[] charMap, int spacing, int cellWidth, int cellHeight,
                 Image preloaded, String animDir, int frameTime, int iconMode)
    {
        this.imageData = imageData;
        this.widths = widths;
        this.charMap = charMap;
        this.spacing = spacing;
        this.cellWidth = cellWidth;
        this.cellHeight = Math.max(cellHeight, max(heights));
        this.image = preloaded;
        init(animDir, frameTime, iconMode);
    }

    public Font2(byte[] imageData, int[] widths, int[] heights, int[] charMap, int spacing, int cellSize)
    {
        this(imageData, widths, heights, charMap, spacing, cellSize, cellSize, null, null, 0, 0);
    }

    public Font2(DataInputStream in, int cellSize) throws IOException
    {
        this(new FontInfo(in), cellSize);
    }

    private Font2(FontInfo info, int cellSize)
    {
        this(info.imageData, info.charWidths, info.charHeights, info.charMap, info.spacing, cellSize);
    }

    /**
     * A copy of base drawn in the given style; FontStyle.scaled doubles the height.
     */
    public Font2(Font2 base, int style)
    {
        this.base = base;
        this.style = style;
        this.spacing = base.spacing;
        this.sprites = base.sprites;
        this.charWidth = base.charWidth;
        reload();
    }

    private static int max(int[] values)
    {
        int m = 0;
        for (int i = 0; values != null && i < values.length; i++)
            m = Math.max(m, values[i]);
        return m;
    }

    private void init(String animDir, int frameTime, int iconMode)
    {
        this.animDir = animDir;
        this.frameTime = frameTime;
        this.iconMode = iconMode;
        this.charWidth = cellWidth * 2;
        reload();
        loadIcons();
    }

    /**
     * Loads the icon strips animDir + n + ".png" from n = 0 until one is missing.
     */
    private void loadIcons()
    {
        if (animDir == null || iconMode <= 0)
            return;
        Vector icons = new Vector();
        for (int n = 0; ; n++) {
            String path = animDir + n + ".png";
            InputStream probe = Font2.class.getResourceAsStream(path);
            if (probe == null)
                break;
            try {
                probe.close();
            } catch (IOException e) {
            }
            icons.addElement(new AnimSprite(charWidth, frameTime, path));
        }
        sprites = new AnimSprite[icons.size()];
        icons.copyInto(sprites);
    }

    public final boolean isReady()
    {
        return image != null && glyphs != null;
    }

    /**
     * Loads the glyph image again and measures every glyph.
     */
    public final void reload()
    {
        try {
            if (base != null) {
                buildScaled();
                return;
            }
            if (imagePath != null)
                image = Image.createImage(imagePath);
            else if (imageData != null)
                image = Image.createImage(imageData, 0, imageData.length);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        height = cellHeight;
        measure();
    }

    private void measure()
    {
        int columns = Math.max(1, image.getWidth() / cellWidth);
        int rows = image.getHeight() / cellHeight;
        int count = Math.min(columns * rows, charMap != null ? charMap.length : CODE_COUNT);
        int size = CODE_COUNT;
        for (int k = 0; charMap != null && k < charMap.length; k++)
            size = Math.max(size, charMap[k] + 1);
        // measured into a new table that replaces the old one whole: text measured on another
        // thread meanwhile (a reload while the world loads) never meets a half-filled table
        int[][] glyphs = new int[size][];
        int[] pixels = new int[cellWidth * cellHeight];
        for (int k = 0; k < count; k++) {
            int cx = (k % columns) * cellWidth;
            int cy = (k / columns) * cellHeight;
            int x0 = cx;
            int x1;
            if (widths != null && k < widths.length) {
                x1 = cx + Math.max(1, widths[k]) - 1;
            } else if (fixedWidth) {
                x1 = cx + cellWidth - 1;
            } else {
                image.getRGB(pixels, 0, cellWidth, cx, cy, cellWidth, cellHeight);
                int first = -1;
                int last = -1;
                for (int col = 0; col < cellWidth; col++) {
                    for (int row = 0; row < cellHeight; row++) {
                        if ((pixels[row * cellWidth + col] >>> 24) != 0) {
                            if (first < 0)
                                first = col;
                            last = col;
                            break;
                        }
                    }
                }
                if (first < 0) {
                    // an empty cell is a space of half the cell width
                    x1 = cx + cellWidth / 2 - 1;
                } else {
                    x0 = cx + first;
                    x1 = cx + Math.min(cellWidth - 1, last + 1);
                }
            }
            x1 = Math.min(cx + cellWidth - 1, x1 + spacing);
            glyphs[charMap != null ? charMap[k] : k] = new int[] { x0, x1, cy };
        }
        if (glyphs[0] == null)
            glyphs[0] = new int[] { 0, cellWidth / 2 - 1, 0 };
        this.glyphs = glyphs;
    }

    private void buildScaled()
    {
        if (!base.isReady())
            base.reload();
        int factor = style == FontStyle.scaled ? 2 : 1;
        int w = base.image.getWidth();
        int h = base.image.getHeight();
        int[] row = new int[w];
        int[] out = new int[w * h * factor];
        for (int y = 0; y < h; y++) {
            base.image.getRGB(row, 0, w, 0, y, w, 1);
            for (int r = 0; r < factor; r++)
                System.arraycopy(row, 0, out, (y * factor + r) * w, w);
        }
        image = Image.createRGBImage(out, w, h * factor, true);
        offsetX = base.offsetX;
        offsetY = base.offsetY * factor;
        height = base.height * factor;
        int[][] glyphs = new int[base.glyphs.length][];
        for (int i = 0; i < glyphs.length; i++) {
            int[] g = base.glyphs[i];
            if (g != null)
                glyphs[i] = new int[] { g[0], g[1], g[2] * factor };
        }
        this.glyphs = glyphs;
    }

    public final void collectImages(Vector images)
    {
        if (image != null)
            images.addElement(image);
        for (int i = 0; i < sprites.length; i++)
            images.addElement(sprites[i].image);
    }

    /**
     * The glyph code of a character, before the font's own table is applied.
     */
    private static int codeOf(char c)
    {
        if (c >= ' ' && c <= 127)
            return c - ' ';
        if (c >= '\u0410' && c <= '\u044F')
            return 96 + (c - '\u0410');
        if (c == '\u0401')
            return 160;
        if (c == '\u0451')
            return 161;
        if (c == '\u0259')
            return 162;
        return '?' - ' ';
    }

    /**
     * The glyph id of a character in this font; a character the font lacks is drawn as a space.
     */
    public static int charIndex(char c, Font2 font)
    {
        int code = codeOf(c);
        if (code >= font.glyphs.length || font.glyphs[code] == null)
            return 0;
        return code;
    }

    /**
     * Classifies one character of marked-up text: a glyph id, 900 + n for icon n, -2 for a named
     * colour (two letters follow), -3 for a literal colour (nine digits follow), -4 for a colour
     * reset, -5 for a line break and -6 for a character that draws nothing (the second half of an
     * icon pair).
     */
    public static int classify(char c, Font2 font, char prev)
    {
        switch (c) {
            case '\n':
            case '\r':
                return -5;
            case '\u0001':
                return -2;
            case '\u0002':
                return -3;
            case '\u0003':
                return -4;
        }
        if (c >= '\u025A' && c < '\u0400') {
            int offset = c - '\u025A';
            if ((offset & 1) == 1 && prev == c - 1)
                return -6;
            return 900 + offset / 2;
        }
        if (c < ' ')
            return -6;
        return charIndex(c, font);
    }

    private static int glyphWidth(int id, Font2 font)
    {
        if (id >= 900)
            return font.charWidth;
        if (id < 0 || id >= font.glyphs.length)
            return 0;
        return font.glyphs[id][1] - font.glyphs[id][0] + 1;
    }

    /**
     * The number of glyphs the text draws, markup and icon halves left out.
     */
    public static int glyphCount(String text, Font2 font)
    {
        TextLayout layout = new TextLayout();
        layout.parse(text, font);
        return layout.size();
    }

    public static int textLength(String text, Font2 font)
    {
        return glyphCount(text, font);
    }

    public static int measureWidth(String text, Font2 font)
    {
        return font.stringWidth(text);
    }

    public final int stringWidth(String text)
    {
        TextLayout layout = new TextLayout();
        layout.parse(text, this);
        int width = 0;
        for (int i = 0; i < layout.size(); i++)
            if (layout.elementIds[i] >= 0)
                width += glyphWidth(layout.elementIds[i], this);
        return width;
    }

    public final int width(String text)
    {
        return stringWidth(text);
    }

    public final int measureWidth(String text)
    {
        return stringWidth(text);
    }

    /**
     * Draws one line of text with its top-left corner at x, y. Returns whether an icon was drawn,
     * so the caller knows the line animates.
     */
    public final boolean drawString(Graphics g, String text, int x, int y)
    {
        TextLayout layout = new TextLayout();
        layout.parse(text, this);
        return drawGlyphs(g, layout, layout.size(), x, y, (char) 0);
    }

    public final void draw(Graphics g, String text, int x, int y)
    {
        drawString(g, text, x, y);
    }

    public final void drawText(Graphics g, String text, int x, int y)
    {
        drawString(g, text, x, y);
    }

    /**
     * Draws the text cut to maxWidth; when it is cut, the last glyphs that fit are followed by the
     * ellipsis character. Returns whether an icon was drawn.
     */
    public final boolean drawTruncated(Graphics g, String text, int x, int y, int maxWidth, char ellipsis)
    {
        TextLayout layout = new TextLayout();
        layout.parse(text, this);
        int count = layout.size();
        if (stringWidth(text) > maxWidth) {
            int room = maxWidth - glyphWidth(charIndex(ellipsis, this), this);
            int width = 0;
            count = 0;
            while (count < layout.size()) {
                int w = layout.elementIds[count] >= 0 ? glyphWidth(layout.elementIds[count], this) : 0;
                if (width + w > room)
                    break;
                width += w;
                count++;
            }
            return drawGlyphs(g, layout, count, x, y, ellipsis);
        }
        return drawGlyphs(g, layout, count, x, y, (char) 0);
    }

    private boolean drawGlyphs(Graphics g, TextLayout layout, int count, int x, int y, char ellipsis)
    {
        boolean icons = false;
        for (int i = 0; i < count; i++) {
            int id = layout.elementIds[i];
            if (id < 0)
                continue;
            icons |= id >= 900;
            x += drawGlyph(g, id, layout.colors[i], x, y);
        }
        if (ellipsis != 0)
            drawGlyph(g, charIndex(ellipsis, this), -1, x, y);
        return icons;
    }

    private int drawGlyph(Graphics g, int id, int color, int x, int y)
    {
        int w = glyphWidth(id, this);
        if (color > -1) {
            g.setColor(color);
            g.fillRect(x, y, w, height);
        }
        if (id >= 900) {
            if (id - 900 < sprites.length)
                sprites[id - 900].draw(g, x, y);
        } else {
            g.drawRegion(image, offsetX + glyphs[id][0], offsetY + glyphs[id][2], w, height, 0, x, y, 0);
        }
        return w;
    }
}
