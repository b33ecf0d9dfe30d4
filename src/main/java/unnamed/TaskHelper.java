/*
 * Looks up one reading task by id through the shared TaskManager instance and adds nothing of its
 * own.
 */
package unnamed;

import com.zalratec.control.TaskManager;
import com.zalratec.database.ReadingTask;

/**
 * Reads the daily tasks of the signed-in user from TaskManager.
 */
public class TaskHelper {

    public ReadingTask getTask(int id) {
        return TaskManager.getInstance().getTask(id);
    }
}
