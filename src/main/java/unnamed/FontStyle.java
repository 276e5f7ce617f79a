package unnamed;

/**
 * Styles for a Font2 copied from another font.
 */
public final class FontStyle
{
    /**
     * Doubles the glyph height of the base font.
     */
    public static int scaled = 1;
}
