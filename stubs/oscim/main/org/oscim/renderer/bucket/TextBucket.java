// Stand-in for the forked VTM library (org.oscim.renderer.bucket.TextBucket): the labels of a
// frame. The fork's runLabelTask steps every fading label by one tenth of full alpha and asks for
// another frame while any is still fading; force() makes the next run finish all fades at once.
package org.oscim.renderer.bucket;

import java.util.ArrayList;
import java.util.List;

import org.oscim.renderer.MapRenderer;
import org.oscim.renderer.other.VTMTextItemWrapper.FadeMode;

public class TextBucket extends TextureBucket {
    static final float FADE_STEP = 0.1f;

    private final List<TextItem> labels = new ArrayList<>();
    private boolean forced;

    public TextBucket() {
        super(RenderBucket.SYMBOL);
    }

    public void addText(TextItem item) {
        addTextInternal(item);
    }

    public void addTextInternal(TextItem item) {
        if (!labels.contains(item)) labels.add(item);
    }

    public List<TextItem> getLabels() {
        return labels;
    }

    public void force() {
        forced = true;
    }

    /** Advances the fades of the labels; true when none is still fading. */
    public boolean runLabelTask() {
        boolean done = true;
        for (TextItem t : labels) {
            FadeMode mode = t.currentFadeMode();
            if (mode == FadeMode.FADE_IN) {
                float a = forced ? 1 : Math.min(1, t.getAlpha() + FADE_STEP);
                t.setAlpha(a);
                if (a >= 1) t.setCurrentFadeMode(FadeMode.VISIBLE);
                else done = false;
            } else if (mode == FadeMode.FADE_OUT) {
                float a = forced ? 0 : Math.max(0, t.getAlpha() - FADE_STEP);
                t.setAlpha(a);
                if (a <= 0) t.setCurrentFadeMode(FadeMode.HIDDEN);
                else done = false;
            }
        }
        forced = false;
        numVertices = labels.size() * 4;
        if (!done) MapRenderer.animate();
        return done;
    }

    @Override
    public void clear() {
        super.clear();
        labels.clear();
    }
}
