/*
 * Pure timing curves for the startup backdrop: which scene shows, how far the next one has faded
 * in, and a slow 0..1 pan value.
 */
package ir.drarero.shell;

public final class StartupMotion {
    public static final long SCENE_MS = 5200;
    public static final long FADE_MS = 1200;

    private StartupMotion() {}

    public static int scene(long elapsed, int count) {
        return count < 1 ? 0 : (int) (Math.max(0, elapsed) / SCENE_MS % count);
    }

    public static float blend(long elapsed) {
        // This is zero until the last FADE_MS of each scene. For example, 4600 ms gives (4600 -
        // 4000) / 1200 = 0.5, which smoothsteps to 0.5.
        float value = (Math.max(0, elapsed) % SCENE_MS - (SCENE_MS - FADE_MS)) / (float) FADE_MS;
        value = Math.max(0, Math.min(1, value));
        return value * value * (3 - 2 * value);
    }

    public static float drift(long elapsed) {
        return (float) (.5 - .5 * Math.cos(Math.PI * Math.max(0, elapsed) / 14_000));
    }
}
