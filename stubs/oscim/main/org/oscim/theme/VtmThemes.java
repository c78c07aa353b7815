// Stand-in for the forked VTM library (org.oscim.theme.VtmThemes, vtm-themes, with the fork's
// CONTAGTVTM indoor theme): the built-in themes, known by name. Their theme files ship with the
// library, not here, so they load with no text.
package org.oscim.theme;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public enum VtmThemes implements ThemeFile {
    DEFAULT("vtm/default.xml"),
    CONTAGTVTM("vtm/contagtvtm.xml");

    private final String path;

    VtmThemes(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String getRelativePathPrefix() {
        return "";
    }

    @Override
    public InputStream getRenderThemeAsStream() {
        return new ByteArrayInputStream(new byte[0]);
    }
}
