/*
 * Adds abstract hooks to the Job contract that a concrete job such as CacheJob implements,
 * covering listener notification, running checks, its chapter queue and its stored record.
 */
package unnamed;

import java.util.LinkedList;

public abstract class JobBase implements Job {
    public abstract void notifyListenerAbstract();

    public abstract boolean isRunningAbstract();

    public abstract int getMaxProgressAbstract();

    public abstract boolean loadChaptersAbstract();

    public abstract void deleteRecordAbstract();

    public abstract LinkedList<String> getPendingQueueAbstract();

    public abstract void onChapterDownloadedAbstract();
}
