// Stand-in for the Bukkit API (not the real library): a scheduled task; cancelling it stops its future runs.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit's BukkitTask interface, this is a class without isSync, and cancel only sets a
 * flag that the scheduler reads.
 */
public class BukkitTask {

    private final int taskId;
    private final Plugin owner;
    private final Runnable work;
    private final long period;
    private long nextRun;
    private volatile boolean cancelled;

    BukkitTask(int taskId, Plugin owner, Runnable work, long nextRun, long period) {
        this.taskId = taskId;
        this.owner = owner;
        this.work = work;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    Runnable work() {
        return work;
    }

    long period() {
        return period;
    }

    long nextRun() {
        return nextRun;
    }

    void setNextRun(long nextRun) {
        this.nextRun = nextRun;
    }
}
