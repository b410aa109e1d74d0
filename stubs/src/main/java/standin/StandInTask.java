// Stand-in for the Paper server (not Paper): a plain in-memory server behind the API the plugin calls.
package standin;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** A scheduled task: runs at a tick, optionally repeating every period ticks. */
public final class StandInTask implements BukkitTask {
    private final StandInScheduler scheduler;
    private final int id;
    private final Plugin owner;
    private final Runnable runnable;
    private final boolean sync;
    final long period;
    volatile long nextRun;
    private volatile boolean cancelled;

    StandInTask(StandInScheduler scheduler, int id, Plugin owner, Runnable runnable, boolean sync, long nextRun, long period) {
        this.scheduler = scheduler;
        this.id = id;
        this.owner = owner;
        this.runnable = runnable;
        this.sync = sync;
        this.nextRun = nextRun;
        this.period = period;
    }

    @Override public int getTaskId() { return id; }
    @Override public Plugin getOwner() { return owner; }
    @Override public boolean isCancelled() { return cancelled; }

    void markCancelled() {
        cancelled = true;
    }

    boolean repeating() {
        return period > 0;
    }

    void run() {
        runnable.run();
    }
}
