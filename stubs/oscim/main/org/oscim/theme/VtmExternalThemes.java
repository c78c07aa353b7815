// Stand-in for the forked VTM library (org.oscim.theme.VtmExternalThemes, fork-only): a theme file
// at an absolute path on the device.
package org.oscim.theme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class VtmExternalThemes implements ThemeFile {
    private final String path;

    public VtmExternalThemes(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String getRelativePathPrefix() {
        String parent = new File(path).getParent();
        return parent == null ? "" : parent;
    }

    @Override
    public InputStream getRenderThemeAsStream() {
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            throw new IRenderTheme.ThemeException("theme file not found: " + path, e);
        }
    }

    @Override
    public String toString() {
        return path;
    }
}
