package mellevex.imtables;

/**
 * Fields of the task daemon's tasks, sub-jobs or jobs (table "Task", "Subjob" or "Job"
 * in Dctables).
 */
public class TasksFieldManager extends IMBaseFieldManager {

	public TasksFieldManager(String table) {
		// The given table is passed through unchanged as the only table.
		super(new String[] { table });
	}
}
