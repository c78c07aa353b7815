// Stand-in for the forked VTM library (org.oscim.event.Gesture): gesture kinds as classes and
// shared instances, including the fork's Move, Zoom, ZoomEnd, Hover and HoverOut.
package org.oscim.event;

public interface Gesture {

    final class Press implements Gesture {
    }

    final class LongPress implements Gesture {
    }

    final class Tap implements Gesture {
    }

    final class DoubleTap implements Gesture {
    }

    final class TripleTap implements Gesture {
    }

    final class TwoFingerTap implements Gesture {
    }

    final class Move implements Gesture {
    }

    final class Zoom implements Gesture {
    }

    final class ZoomEnd implements Gesture {
    }

    final class Hover implements Gesture {
    }

    final class HoverOut implements Gesture {
    }

    Gesture PRESS = new Press();
    Gesture LONG_PRESS = new LongPress();
    Gesture TAP = new Tap();
    Gesture DOUBLE_TAP = new DoubleTap();
    Gesture TRIPLE_TAP = new TripleTap();
    Gesture TWO_FINGER_TAP = new TwoFingerTap();
    Gesture MOVE = new Move();
    Gesture ZOOM = new Zoom();
    Gesture ZOOMEND = new ZoomEnd();
    Gesture HOVER = new Hover();
    Gesture HOVER_OUT = new HoverOut();
}
