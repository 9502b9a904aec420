/*
 * Tracks one page load per generation and the one-way steps finished, visual requested and
 * revealed. Once a load is revealed or cancelled, no mutator changes it anymore, so late callbacks
 * cannot reopen it.
 */
package ir.drarero.shell;

public final class StartupState {
    private long generation;
    private boolean active = true;
    private boolean finished;
    private boolean visualRequested;
    private boolean revealed;
    private int progress;

    public long started() {
        if (!active || revealed) {
            return generation;
        }

        generation++;
        finished = false;
        visualRequested = false;
        progress = 0;
        return generation;
    }

    public void progress(int value) {
        if (active && !revealed) {
            // Progress only grows and is clamped to 0..100. For example, reports of 60 and then 40
            // leave 60.
            progress = Math.max(progress, Math.max(0, Math.min(100, value)));
        }
    }

    public void finished() {
        if (active && !revealed) {
            finished = true;
        }
    }

    public boolean awaitingPage() {
        return active && !revealed;
    }

    public boolean canProbe(long pageGeneration) {
        return awaitingPage() && finished && generation == pageGeneration;
    }

    public boolean requestVisual(long pageGeneration) {
        if (!canProbe(pageGeneration) || visualRequested) {
            return false;
        }

        visualRequested = true;
        return true;
    }

    public boolean reveal(long frameGeneration) {
        if (!canProbe(frameGeneration) || !visualRequested) {
            return false;
        }

        revealed = true;
        return true;
    }

    public void cancel() {
        active = false;
        // The generation is bumped so that pending checks made with an older generation fail.
        generation++;
    }

    public long generation() {
        return generation;
    }

    public int progress() {
        return progress;
    }
}
