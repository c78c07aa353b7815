/*
 * Runs the given action unless the task was canceled, and returns 2 either way.
 */
package org.oscim.map;

import org.oscim.utils.async.Task;

public class AnimatorUnlockTask extends Task {
    private final Runnable action;

    public AnimatorUnlockTask(Runnable action) {
        this.action = action;
    }

    @Override
    public int go(boolean canceled) {
        if(!canceled){
            action.run();
        }
        return 2;
    }
}
