package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Bukkit's scheduler: repeating tasks run on the server's main thread, counted in
 * ticks.
 */
public class BukkitScheduler
{
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick = 0;

    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable runnable, long delay, long period)
    {
        tasks.add(new Task(runnable, currentTick + delay, period));
        return tasks.size();
    }

    // Advances one tick and runs each task that is due.
    public void tick()
    {
        currentTick++;
        for (Task task : new ArrayList<>(tasks))
        {
            if (task.nextTick <= currentTick)
            {
                task.nextTick += task.period;
                task.runnable.run();
            }
        }
    }

    private static class Task
    {
        private final Runnable runnable;
        private long nextTick;
        private final long period;

        private Task(Runnable runnable, long nextTick, long period)
        {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }
    }
}
