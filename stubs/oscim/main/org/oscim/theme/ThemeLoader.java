// Stand-in for the forked VTM library (org.oscim.theme.ThemeLoader): reads a theme file into a
// RenderTheme; an unreadable file throws IRenderTheme.ThemeException as the library does.
package org.oscim.theme;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class ThemeLoader {
    private ThemeLoader() {
    }

    public static IRenderTheme load(ThemeFile theme) {
        try (InputStream in = theme.getRenderThemeAsStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while (in != null && (n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            String name = theme instanceof Enum ? ((Enum<?>) theme).name() : theme.toString();
            return new RenderTheme(name, out.toString(StandardCharsets.UTF_8.name()), 0xfffcfcfc);
        } catch (IOException e) {
            throw new IRenderTheme.ThemeException(e.getMessage(), e);
        }
    }
}
