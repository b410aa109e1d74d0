// Stand-in for the Paper server (not Paper): a plain in-memory server behind the API the plugin calls.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The server's one main thread. It runs 20 ticks a second (or, in manual mode, only when the host advances time);
 * between ticks it runs the host's jobs. Sync tasks run on it in tick order, then in the order they were scheduled.
 */
public final class StandInScheduler implements BukkitScheduler {
    public static final long TICK_NANOS = 50_000_000L;

    private final AtomicInteger ids = new AtomicInteger();
    private final PriorityQueue<StandInTask> queue = new PriorityQueue<>(
            Comparator.comparingLong((StandInTask t) -> t.nextRun).thenComparingInt(StandInTask::getTaskId));
    private final ConcurrentHashMap<Integer, StandInTask> runningTasks = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Stand-in Scheduler Async Thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Object tickMonitor = new Object();
    private final boolean manual;
    private final Thread mainThread;
    private volatile long currentTick;
    private volatile boolean alive = true;
    private volatile boolean waitsAborted;

    /** manual = time advances only through {@link #advance(long)}; otherwise 20 ticks a second in real time. */
    public StandInScheduler(boolean manual) {
        this.manual = manual;
        this.mainThread = new Thread(this::loop, "Server thread");
        this.mainThread.setDaemon(true);
        this.mainThread.start();
    }

    public boolean isMainThread() { return Thread.currentThread() == mainThread; }
    public long getCurrentTick() { return currentTick; }

    private void loop() {
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (alive) {
            try {
                if (manual) {
                    runJob(jobs.take());
                    continue;
                }
                long now = System.nanoTime();
                if (now >= nextTick) {
                    tick();
                    nextTick += TICK_NANOS;
                    if (System.nanoTime() - nextTick > 20 * TICK_NANOS) nextTick = System.nanoTime(); // far behind: skip
                    continue;
                }
                Runnable job = jobs.poll(nextTick - now, TimeUnit.NANOSECONDS);
                if (job != null) runJob(job);
            } catch (InterruptedException e) {
                if (!alive) break;
            } catch (Throwable t) {
                StandInLog.error("Exception on the server thread", t);
            }
        }
    }

    private void runJob(Runnable job) {
        try {
            job.run();
        } catch (Throwable t) {
            StandInLog.error("Exception on the server thread", t);
        }
    }

    /** One tick: runs every sync task that is due, then wakes threads waiting for ticks. */
    private void tick() {
        long tick = ++currentTick;
        List<StandInTask> again = new ArrayList<>();
        while (true) {
            StandInTask task;
            synchronized (queue) {
                task = queue.peek();
                if (task == null || task.nextRun > tick) break;
                queue.poll();
            }
            if (task.isCancelled()) continue;
            runningTasks.put(task.getTaskId(), task);
            try {
                task.run();
            } catch (Throwable t) {
                StandInLog.log(java.util.logging.Level.WARNING, "Plugin " + describe(task.getOwner())
                        + " generated an exception while executing task " + task.getTaskId(), t);
            } finally {
                runningTasks.remove(task.getTaskId());
            }
            if (task.repeating() && !task.isCancelled()) {
                task.nextRun = tick + task.period;
                again.add(task);
            } else {
                task.markCancelled();
            }
        }
        if (!again.isEmpty()) {
            synchronized (queue) {
                queue.addAll(again);
            }
        }
        // The worlds tick after the tasks: time, weather, entities and effects.
        for (org.bukkit.World world : org.bukkit.Bukkit.getWorlds()) {
            if (world instanceof StandInWorld standIn) {
                try {
                    standIn.tick();
                } catch (Throwable t) {
                    StandInLog.error("Exception while ticking world " + world.getName(), t);
                }
            }
        }
        synchronized (tickMonitor) {
            tickMonitor.notifyAll();
        }
    }

    private static String describe(Plugin plugin) {
        return plugin == null ? "(server)" : plugin.getPluginMeta().getDisplayName();
    }

    // ---- BukkitScheduler ----

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period <= 0 ? 1 : period);
    }

    private void validate(Plugin plugin, Runnable task) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (task == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        validate(plugin, runnable);
        return enqueue(plugin, runnable, delay, period);
    }

    private StandInTask enqueue(Plugin plugin, Runnable runnable, long delay, long period) {
        // A task scheduled during tick N with delay d runs in tick N + max(1, d).
        StandInTask task = new StandInTask(this, ids.incrementAndGet(), plugin, runnable, true,
                currentTick + Math.max(1, delay), period);
        synchronized (queue) {
            queue.add(task);
        }
        return task;
    }

    /** Server-internal work on the next tick (owned by no plugin). */
    public BukkitTask runInternal(Runnable runnable, long delay) {
        return enqueue(null, runnable, delay, -1);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (queue) {
            queue.removeIf(task -> {
                if (task.getOwner() != plugin) return false;
                task.markCancelled();
                return true;
            });
        }
        runningTasks.values().stream().filter(t -> t.getOwner() == plugin).forEach(StandInTask::markCancelled);
    }

    // ---- host side ----

    /** Runs the work on the main thread and waits for it; runs directly when called on the main thread. */
    public <T> T callOnMain(Callable<T> work) throws Exception {
        if (isMainThread()) return work.call();
        if (!alive) throw new IllegalStateException("The server thread has stopped");
        CompletableFuture<T> result = new CompletableFuture<>();
        jobs.add(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception ex) throw ex;
            if (cause instanceof Error err) throw err;
            throw e;
        }
    }

    /** Runs the work on the main thread and waits; exceptions are printed, not thrown. */
    public void runOnMain(Runnable work) {
        try {
            callOnMain(() -> {
                work.run();
                return null;
            });
        } catch (Exception e) {
            StandInLog.error("Exception on the server thread", e);
        }
    }

    /**
     * Lets ticks pass: in real-time mode waits until that many more ticks have run; in manual mode runs them now,
     * back to back, on the main thread. Must not be called on the main thread.
     */
    public void advance(long ticks) {
        if (ticks <= 0) return;
        if (isMainThread()) throw new IllegalStateException("Time cannot be advanced from the server thread");
        if (manual) {
            runOnMain(() -> {
                for (long i = 0; i < ticks && !waitsAborted; i++) tick();
            });
            return;
        }
        long target = currentTick + ticks;
        synchronized (tickMonitor) {
            while (alive && !waitsAborted && currentTick < target) {
                try {
                    tickMonitor.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Stops the main thread after the jobs queued so far; pending tasks are dropped. */
    public void shutdown() {
        if (!alive) return;
        if (isMainThread()) {
            alive = false;
        } else {
            jobs.add(() -> alive = false);
            try {
                mainThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (queue) {
            queue.forEach(StandInTask::markCancelled);
            queue.clear();
        }
        async.shutdownNow();
        synchronized (tickMonitor) {
            tickMonitor.notifyAll();
        }
    }

    /** Ends every current and later wait of {@link #advance(long)} at once (the server is shutting down). */
    public void abortWaits() {
        waitsAborted = true;
        synchronized (tickMonitor) {
            tickMonitor.notifyAll();
        }
    }

    public boolean isAlive() {
        return alive;
    }
}
