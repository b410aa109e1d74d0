// Stand-in for the Paper server API (not Paper): only the members the plugin calls.
package org.bukkit;

/** An RGB colour. */
public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color SILVER = fromRGB(0xC0C0C0);
    public static final Color GRAY = fromRGB(0x808080);
    public static final Color BLACK = fromRGB(0x000000);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color MAROON = fromRGB(0x800000);
    public static final Color YELLOW = fromRGB(0xFFFF00);
    public static final Color OLIVE = fromRGB(0x808000);
    public static final Color LIME = fromRGB(0x00FF00);
    public static final Color GREEN = fromRGB(0x008000);
    public static final Color AQUA = fromRGB(0x00FFFF);
    public static final Color TEAL = fromRGB(0x008080);
    public static final Color BLUE = fromRGB(0x0000FF);
    public static final Color NAVY = fromRGB(0x000080);
    public static final Color FUCHSIA = fromRGB(0xFF00FF);
    public static final Color PURPLE = fromRGB(0x800080);
    public static final Color ORANGE = fromRGB(0xFFA500);

    /**
     * Only red, green and blue are stored; Bukkit's current Color also carries an alpha value,
     * which its fromRGB sets to 255.
     */
    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        check(red, "Red");
        check(green, "Green");
        check(blue, "Blue");
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    private static void check(int value, String name) {
        if (value < 0 || value > 255) throw new IllegalArgumentException(name + " is not between 0-255: " + value);
    }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    public int asRGB() {
        return red << 16 | green << 8 | blue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Color that && asRGB() == that.asRGB();
    }

    @Override
    public int hashCode() {
        return asRGB() ^ Color.class.hashCode();
    }

    @Override
    public String toString() {
        return "Color:[rgb0x" + String.format("%06X", asRGB()) + "]";
    }
}
