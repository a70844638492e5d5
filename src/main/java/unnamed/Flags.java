/*
 * Fixed build switches: each static method returns a constant, so no demo build, level 0, touch,
 * full screen, normal memory.
 */
package unnamed;

public final class Flags {
    public static final boolean isDemoBuild() {
        return false;
    }

    public static final int getDefaultLevel() {
        return 0;
    }

    public static final boolean isTouchEnabled() {
        return true;
    }

    public static final boolean isFullScreen() {
        return true;
    }

    public static final boolean isLowMemory() {
        return false;
    }
}
