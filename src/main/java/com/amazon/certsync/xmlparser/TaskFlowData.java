package com.amazon.certsync.xmlparser;

import com.amazon.certsync.task.CertSyncTask;

/**
 * This class contains individual Task's detail. These details are
 * classname and next executor. All tasks will initialized and declared
 * in an XML file which will be used on later point of time.
 *
 */
public class TaskFlowData {

	private String className;
	/**
	 * Null marks the last task in the flow, because TaskParser turns a blank nextExecutor into
	 * null.
	 */
	private String nextExecutor;
	/**
	 * Stays false unless the XML sets start to exactly "true".
	 */
	private boolean start = false;
	private CertSyncTask task;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getNextExecutor() {
		return nextExecutor;
	}

	public void setNextExecutor(String nextExecutor) {
		this.nextExecutor = nextExecutor;
	}

	public boolean isStart() {
		return start;
	}

	public void setStart(boolean start) {
		this.start = start;
	}

	public CertSyncTask getTask() {
		return task;
	}

	public void setTask(CertSyncTask task) {
		this.task = task;
	}
}
