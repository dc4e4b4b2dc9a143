// Stand-in for Bukkit's API: runs tasks off the calling thread, and lets the server wait for them.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {

    private final List<Thread> running = new ArrayList<>();

    /**
     * Gives no BukkitTask back, unlike Bukkit.
     */
    public synchronized void runTaskAsynchronously(final Plugin plugin, final Runnable task) {
        final Thread thread = new Thread(task);
        thread.start();
        running.add(thread);
    }

    /** Waits for every task given so far; says whether there was any. */
    public synchronized boolean awaitTasks() throws InterruptedException {
        for (final Thread thread : running) {
            thread.join();
        }
        final boolean any = !running.isEmpty();
        running.clear();
        return any;
    }
}
