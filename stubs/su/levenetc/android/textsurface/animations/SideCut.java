package su.levenetc.android.textsurface.animations;

/**
 * Stand-in for a side-cut reveal shape: only whether it shows or hides the text is kept.
 */
public class SideCut {
    final boolean shows;

    private SideCut(boolean shows) {
        this.shows = shows;
    }

    public static SideCut show(int side) {
        return new SideCut(true);
    }

    public static SideCut hide(int side) {
        return new SideCut(false);
    }
}
