package com.amazon.certsync.task;

import com.amazon.certsync.CRLSetConfig;

/**
 * Parent class for all of the tasks in the task flow.
 * 
 * <p>
 * Each task extends this class and is executed as a link in a chain of
 * tasks. When a task finishes, it can hand over to the next task.
 * 
 */
public abstract class CertSyncTask {

	// List of all the possible task results.
	public enum TaskResult {
		META_DATA_PARSER_FAILED, NO_NEW_VERSION, DOWNLOAD_ERROR,
		VALIDATION_FAILED, SEQUENCE_VALIDATION_FAILED, INFLATION_FAILED,
		DEFLATED_WRITE_TO_STORAGE_FAILED, SUCCESS
	};

	// This represents next task in the chain.
	protected CertSyncTask nextTask = null;

	/**
	 * Holds one successor only; calling this again replaces the earlier link.
	 */
	public void setNextExecutor(CertSyncTask nextHandler) {
		this.nextTask = nextHandler;
	}

	/**
	 * This method will be implemented by the concrete task.
	 * 
	 * @param data
	 *            It carries all of the information from the last task.
	 */
	public abstract TaskResult execute(CRLSetConfig data);
	
	/**
	 * This method will execute next task in the chain. If next task is NULL
	 * then currently task is last task.
	 * @param data
	 */
	public TaskResult executeNextTask(CRLSetConfig data) {
		// A null next task ends the chain with SUCCESS. Otherwise the next task's result is passed
		// back up unchanged, so a failure anywhere reaches the first caller.
		return (nextTask == null ? TaskResult.SUCCESS : nextTask.execute(data));
	}
}
