package com.amazon.securitysyncclient.xmlparser;

import com.amazon.commontask.SecuritySyncTask;

/**
 * The representation of the needed data for the task flow in the task object,
 */
public class TaskFlowData {

    /**
     * The name of the task class,
     */
    private String className;

    /**
     * The class name of the next task in the chain,
     */
    private String nextExecutor;

    /**
     * This flag is needed to determine  the entry point for the chain,
     */
    private boolean start = false;

    /**
     * The reference to the actual Task instance,
     */
    private SecuritySyncTask task;

    public String getClassName() {
        return className;
    }

    public void setClassName(final String className) {
        this.className = className;
    }

    /**
     * Null when the element's nextExecutor attribute was empty.
     */
    public String getNextExecutor() {
        return nextExecutor;
    }

    public void setNextExecutor(final String nextExecutor) {
        this.nextExecutor = nextExecutor;
    }

    /**
     * False unless the element's start attribute was exactly "true".
     */
    public boolean isStart() {
        return start;
    }

    public void setStart(final boolean start) {
        this.start = start;
    }

    /**
     * TaskParser.parse never sets this, so it stays null until a caller assigns it.
     */
    public SecuritySyncTask getTask() {
        return task;
    }

    public void setTask(final SecuritySyncTask task) {
        this.task = task;
    }
}
