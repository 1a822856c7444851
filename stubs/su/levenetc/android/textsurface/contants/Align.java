package su.levenetc.android.textsurface.contants;

/**
 * Stand-in for TextSurface's text placement: in the middle of the surface, or below or to the
 * right of another text.
 */
public enum Align {
    SURFACE_CENTER, BOTTOM_OF, RIGHT_OF
}
