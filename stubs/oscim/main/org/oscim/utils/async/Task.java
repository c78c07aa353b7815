// Stand-in for the forked VTM library (org.oscim.utils.async.Task): a unit of work run on a task
// queue; go() returns one of the constants below.
package org.oscim.utils.async;

public abstract class Task implements Runnable {
    public static final int ERROR = -1;
    public static final int CANCEL = 0;
    public static final int SUCCESS = 1;
    public static final int DONE = 2;

    protected int state;
    protected boolean isCanceled;

    public abstract int go(boolean canceled);

    @Override
    public void run() {
        state = go(isCanceled);
    }

    public void cancel() {
        isCanceled = true;
    }

    public int getState() {
        return state;
    }
}
