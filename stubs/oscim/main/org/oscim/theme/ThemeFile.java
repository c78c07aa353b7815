// Stand-in for the forked VTM library (org.oscim.theme.ThemeFile): where a render theme is read
// from.
package org.oscim.theme;

import java.io.InputStream;

public interface ThemeFile {
    String getRelativePathPrefix();

    /** The theme text; throws IRenderTheme.ThemeException when it cannot be read. */
    InputStream getRenderThemeAsStream();
}
