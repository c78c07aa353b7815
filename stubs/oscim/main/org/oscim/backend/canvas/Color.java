// Stand-in for the forked VTM library (org.oscim.backend.canvas.Color): ARGB colour helpers.
package org.oscim.backend.canvas;

public final class Color {
    public static final int BLACK = 0xff000000;
    public static final int WHITE = 0xffffffff;
    public static final int TRANSPARENT = 0x00000000;

    private Color() {
    }

    public static int get(int a, int r, int g, int b) {
        return (a & 0xff) << 24 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
    }

    public static int get(int r, int g, int b) {
        return get(255, r, g, b);
    }

    /**
     * Parses "#RRGGBB" or "#AARRGGBB"; anything else throws IllegalArgumentException.
     */
    public static int parseColor(String colorString) {
        if (colorString == null || colorString.length() < 2 || colorString.charAt(0) != '#')
            throw new IllegalArgumentException("Unknown color: " + colorString);
        long color = Long.parseLong(colorString.substring(1), 16);
        if (colorString.length() == 7)
            color |= 0x00000000ff000000L;
        else if (colorString.length() != 9)
            throw new IllegalArgumentException("Unknown color: " + colorString);
        return (int) color;
    }
}
