// Stand-in for the forked VTM library (org.oscim.theme.IRenderTheme): a loaded render theme.
package org.oscim.theme;

public interface IRenderTheme {

    class ThemeException extends IllegalArgumentException {
        public ThemeException(String message) {
            super(message);
        }

        public ThemeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Name of the theme file it was loaded from. */
    String getName();

    int getMapBackground();

    void dispose();
}
