/*
 * Unit tests fix the rules of StartupState and of StartupMotion. StartupState tags each startup
 * with a generation, lets requestVisual and reveal succeed once each, in order, for the latest
 * generation, and keeps a clamped, never-falling progress value. The last three tests pin
 * StartupMotion's timing functions for the scene index, the cross-fade blend and the drift.
 */
package ir.drarero.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupRulesTest {
    @Test
    public void laterGenerationRejectsOlderProbeAndFrame() {
        StartupState state = new StartupState();
        long first = state.started();
        state.finished();
        assertTrue(state.requestVisual(first));
        long second = state.started();
        state.finished();
        // A newer start makes every step for the first generation fail, while the second
        // generation still runs through both steps.
        assertFalse(state.canProbe(first));
        assertFalse(state.reveal(first));
        assertFalse(state.requestVisual(first));
        assertTrue(state.requestVisual(second));
        assertTrue(state.reveal(second));
    }

    @Test
    public void stepsHappenOnceAndInOrder() {
        StartupState state = new StartupState();
        long generation = state.started();
        // Before finished() nothing may probe or request a frame; reveal needs a prior request,
        // and requestVisual and reveal each succeed once.
        assertFalse(state.canProbe(generation));
        assertFalse(state.requestVisual(generation));
        state.finished();
        assertFalse(state.reveal(generation));
        assertTrue(state.requestVisual(generation));
        assertFalse(state.requestVisual(generation));
        assertTrue(state.reveal(generation));
        assertFalse(state.reveal(generation));
    }

    @Test
    public void revealAndCancelAreFinal() {
        StartupState revealed = new StartupState();
        long generation = revealed.started();
        revealed.finished();
        revealed.requestVisual(generation);
        revealed.reveal(generation);
        // Once revealed, started() returns the same generation instead of a new one, and the state
        // stops awaiting a page.
        assertEquals(generation, revealed.started());
        revealed.finished();
        assertFalse(revealed.awaitingPage());
        assertFalse(revealed.canProbe(generation));

        StartupState cancelled = new StartupState();
        long before = cancelled.started();
        cancelled.finished();
        // Cancellation outlasts later starts: neither the old nor the new generation may probe or
        // request a frame.
        cancelled.cancel();
        long after = cancelled.started();
        cancelled.finished();
        assertFalse(cancelled.awaitingPage());
        assertFalse(cancelled.canProbe(before));
        assertFalse(cancelled.canProbe(after));
        assertFalse(cancelled.requestVisual(after));
    }

    @Test
    public void progressNeverFallsAndStaysInRange() {
        StartupState state = new StartupState();
        // Worked values: -20 gives 0, 60 then 40 stays at 60, 250 gives 100; started() resets it
        // to 0, and after cancel() updates are ignored.
        state.progress(-20);
        assertEquals(0, state.progress());
        state.progress(60);
        state.progress(40);
        assertEquals(60, state.progress());
        state.progress(250);
        assertEquals(100, state.progress());
        state.started();
        assertEquals(0, state.progress());
        state.cancel();
        state.progress(30);
        assertEquals(0, state.progress());
    }

    @Test
    public void sceneCyclesAndWraps() {
        // Scenes last 5,200 ms, so 15,600 / 5,200 = 3, which wraps to 0 of 3; a negative time or
        // zero scenes give 0.
        assertEquals(0, StartupMotion.scene(5_199, 3));
        assertEquals(1, StartupMotion.scene(5_200, 3));
        assertEquals(2, StartupMotion.scene(10_400, 3));
        assertEquals(0, StartupMotion.scene(15_600, 3));
        assertEquals(0, StartupMotion.scene(-1, 3));
        assertEquals(0, StartupMotion.scene(9_000, 0));
    }

    @Test
    public void blendSmoothstepsOverTheLastSecondsOfAScene() {
        // The asserted values fit 3x² − 2x³ with x = (t − 4,000) / 1,200: at 4,300, x = 0.25 gives
        // 0.15625; at 4,600, x = 0.5 gives 0.5; at 5,200 a new scene starts again at 0.
        assertEquals(0, StartupMotion.blend(4_000), 0);
        assertEquals(0.15625f, StartupMotion.blend(4_300), 1e-5f);
        assertEquals(0.5f, StartupMotion.blend(4_600), 1e-5f);
        assertEquals(1, StartupMotion.blend(5_199), 1e-4f);
        assertEquals(0, StartupMotion.blend(5_200), 0);
        assertEquals(0, StartupMotion.blend(-500), 0);
    }

    @Test
    public void driftRunsThereAndBackOver28Seconds() {
        // The drift is 0 at 0 s, 1 at 14 s and back to 0 at 28 s.
        assertEquals(0, StartupMotion.drift(0), 1e-6f);
        assertEquals(0.5f, StartupMotion.drift(7_000), 1e-6f);
        assertEquals(1, StartupMotion.drift(14_000), 1e-6f);
        assertEquals(0, StartupMotion.drift(28_000), 1e-6f);
    }
}
