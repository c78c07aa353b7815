// Stand-in for the forked VTM library (org.oscim.theme.RenderTheme): a theme as loaded: its source
// name and text. Styles are not parsed, since nothing is drawn here.
package org.oscim.theme;

public class RenderTheme implements IRenderTheme {
    private final String name;
    private final String source;
    private final int mapBackground;

    public RenderTheme(String name, String source, int mapBackground) {
        this.name = name;
        this.source = source;
        this.mapBackground = mapBackground;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The theme file's text. */
    public String getSource() {
        return source;
    }

    @Override
    public int getMapBackground() {
        return mapBackground;
    }

    @Override
    public void dispose() {
    }
}
