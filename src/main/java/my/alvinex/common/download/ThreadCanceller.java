/*
 * Keeps a static registry of threads; cancelAll raises a shared cancelled flag and interrupts each
 * registered thread that is still alive.
 */
package my.alvinex.common.download;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class ThreadCanceller
{
    /**
     * No method in this class sets it back, so it stays true after the first cancelAll.
     */
    public static boolean cancelled = false;
    private static List<Thread> threads = new LinkedList<>();

    public static void cancelAll()
    {
        cancelled = true;
        for (ListIterator<Thread> iterator = threads.listIterator(); iterator.hasNext(); )
        {
            Thread thread = iterator.next();
            if (thread.isAlive())
            {
                thread.interrupt();
            }
        }
    }

    public static void register(Thread thread)
    {
        if (!threads.contains(thread))
        {
            threads.add(thread);
        }
    }
}
