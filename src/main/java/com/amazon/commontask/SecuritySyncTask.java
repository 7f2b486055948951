package com.amazon.commontask;

import com.amazon.securitysyncclient.interfaces.Data;

/**
 * {@code SecuritySyncTask} operates as a nodes in the linked-list data
 * structure. They should have a link to the next node in the linked list and
 * responsible to call the next worker once their own work is done.
 *
 */
public abstract class SecuritySyncTask {

    /**
     * Provides all possible error categories associated with a
     * {@code SecuritySyncTask}.
     *
     */
    public enum TaskResult {
        /**
         * Of these, the tasks here return only VALIDATION_FAILED, DEFLATED_WRITE_TO_STORAGE_FAILED
         * and SUCCESS.
         */
        META_DATA_PARSER_FAILED,
        NO_NEW_VERSION,
        DOWNLOAD_ERROR,
        VALIDATION_FAILED,
        SEQUENCE_VALIDATION_FAILED,
        INFLATION_FAILED,
        DEFLATED_WRITE_TO_STORAGE_FAILED,
        SUCCESS
    }

    // the reference to the next executor task
    protected SecuritySyncTask nextTask = null;

    /* setNextExecutor() sets all tasks in the order of the anticipated execution
     * sequence. Each node (SecuritySyncTask) will trigger its child
     * node to continue the anticipated execution sequence as set here.
     */
    public void setNextExecutor(final SecuritySyncTask nextTask) {
        // Passing null makes this the last task. A cycle would recurse without end.
        this.nextTask = nextTask;
    }

    /**
     * Each task returns the result of the rest of the chain, so the first failure reaches the head
     * unchanged. The end of the chain yields SUCCESS.
     */
    public TaskResult executeNextTask(final Data data) {
        if (nextTask == null) {
            return TaskResult.SUCCESS;
        }


        return nextTask.execute(data);
    }

    /**
     * There is only one abstract method that needs to be implemented in
     * SecuritySyncTask next execution chain.
     *
     * @return an enum of the type {@link SecuritySyncTask.TaskResult}
     */
    public abstract TaskResult execute(final Data data);
}
