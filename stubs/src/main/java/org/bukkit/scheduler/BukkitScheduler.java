// Stand-in for the Bukkit API (not the real library): runs plug-in tasks as the server's ticks advance (async ones on a background thread).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final Logger logger;
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private ExecutorService asyncExecutor;
    private volatile long currentTick;
    private final AtomicInteger nextTaskId = new AtomicInteger(1);

    public BukkitScheduler(Logger logger) {
        this.logger = logger;
    }

    /** Runs on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0L, -1L);
    }

    /** Runs once after the delay in ticks (0 and 1 both mean the next tick). */
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, -1L);
    }

    /** Runs after the delay and then every period ticks until cancelled. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        validate(plugin);
        BukkitTask scheduled = new BukkitTask(nextTaskId.getAndIncrement(), plugin, task, currentTick + Math.max(1L, delay),
                period < 0L ? -1L : Math.max(1L, period));
        tasks.add(scheduled);
        return scheduled;
    }

    /** Runs right away on the scheduler's background thread, one task after another. */
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        validate(plugin);
        BukkitTask scheduled = new BukkitTask(nextTaskId.getAndIncrement(), plugin, task, currentTick, -1L);
        if (asyncExecutor == null) {
            asyncExecutor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Scheduler async");
                thread.setDaemon(true);
                return thread;
            });
        }

        asyncExecutor.execute(() -> {
            if (!scheduled.isCancelled()) {
                runLogged(scheduled);
            }

        });
        return scheduled;
    }

    /** Host API: waits until every asynchronous task handed over so far has finished. */
    public void awaitAsyncTasks() {
        ExecutorService executor;
        synchronized (this) {
            executor = asyncExecutor;
        }

        if (executor == null) {
            return;
        }

        try {
            executor.submit(() -> { }).get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException exception) {
            throw new IllegalStateException(exception);
        }

    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask task : tasks) {
            if (task.getOwner() == plugin) {
                task.cancel();
            }

        }

    }

    /** Advances one tick and runs the synchronous tasks that are due, in the order they are due. */
    public void tick() {
        currentTick++;
        tasks.removeIf(BukkitTask::isCancelled);
        List<BukkitTask> due = new ArrayList<>();
        for (BukkitTask task : tasks) {
            if (task.nextRun() <= currentTick) {
                due.add(task);
            }

        }

        due.sort(Comparator.comparingLong(BukkitTask::nextRun).thenComparingInt(BukkitTask::getTaskId));
        for (BukkitTask task : due) {
            if (task.isCancelled()) {
                continue;
            }

            runLogged(task);
            if (task.period() > 0L) {
                task.setNextRun(currentTick + task.period());
            } else {
                task.cancel();
            }

        }

        tasks.removeIf(BukkitTask::isCancelled);
    }

    private void runLogged(BukkitTask task) {
        try {
            task.work().run();
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "Task #" + task.getTaskId() + " for " + task.getOwner().getName()
                    + " generated an exception", exception);
        }

    }

    /** A disabled plug-in cannot schedule, as on the real server. */
    private void validate(Plugin plugin) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }

        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }

    }
}
