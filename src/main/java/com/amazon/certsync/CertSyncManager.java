/*
 * Runs one CRL-set sync cycle. It builds a chain of tasks from the raw crlsetflow resource by
 * instantiating each class named as a map key through reflection and linking each one to its named
 * next task. It then runs the start task with a fresh CRLSetConfig. On success it stores the
 * server version under the global setting "crlset_framework_version" and records the finish count
 * and elapsed-time metrics. On failure it records a failure metric and reschedules the sync alarm.
 */
package com.amazon.certsync;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.amazon.certsync.metrics.MetricsManager;
import com.amazon.certsync.task.CertSyncTask;
import com.amazon.certsync.xmlparser.TaskFlowData;
import com.amazon.certsync.xmlparser.TaskParser;
import com.amazon.securitysyncclient.R;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CertSyncManager {

    public static final String TAG = Utils.getTag(CertSyncManager.class);

    /**
     * Start sync of the certificate
     * @return true if the whole cycle is successful else false
    */

    public boolean startCRLSetSync(Context context){
        // This stays false when no start task could be built; that case records no metric and sets
        // no alarm.
        boolean success = false;
        CRLSetConfig data = new CRLSetConfig(context);
        CertSyncTask startTask = createTaskFlow(context);
        if(startTask == null){
            Log.d(TAG, "Sync failed : start task is null");
        }else{
            // elapsedRealtime is monotonic, so changes to the wall clock do not distort the
            // measured duration.
            long startTime = SystemClock.elapsedRealtime();
            CertSyncTask.TaskResult result = startTask.execute(data);
            if(result != CertSyncTask.TaskResult.SUCCESS) {
                Log.d(TAG, "Sync failed : " + result.name());
                MetricsManager.recordCounterMetric(context, "CERT_SYNC_FAILED");
                // A failed cycle is retried at the delay taken from the alarm_time setting.
                Utils.setAlarm(data.getContext());
            }else{
                // The version is published only after the whole chain has succeeded, using the
                // server version that the tasks stored in data.
                Settings.Global.putInt(context.getContentResolver(), "crlset_framework_version",
                        data.getLastAvailableVersionInServer());
                Log.d(TAG, "Sync successed");
                // Despite its name, endTime holds the duration in milliseconds.
                long endTime = SystemClock.elapsedRealtime()- startTime;
                MetricsManager.recordCounterMetric(context, "CERT_SYNC_FINISHED");
                MetricsManager.recordTimeSpentMetric(context, "CRLSET_SYNC_TOTAL_TIME", endTime);
                success = true;
            }
        }
        return success;
    }

    //Create the task flow from the task config file. The task config xml file is in the raw folder
    private CertSyncTask createTaskFlow(Context context){
        TaskParser taskParser = new TaskParser();
        InputStream inFile = context.getResources().openRawResource(R.raw.crlsetflow);
        // Keys are fully qualified task class names, and each value holds that task's start flag
        // and the name of its next task.
        HashMap<String, TaskFlowData> flow = taskParser.parse(inFile);
        Log.d(TAG, taskParser.toString(flow));
        CertSyncTask startTask = null;

        for (Map.Entry<String, TaskFlowData> pair : flow.entrySet()) {
            try {
                // Each class needs a public no-argument constructor. Any lookup or instantiation
                // failure returns null, so a partly built chain never runs.
                Class<?> taskClass = Class.forName(pair.getKey());
                pair.getValue().setTask((CertSyncTask) taskClass.newInstance());
            } catch(ClassNotFoundException e){
                Log.e(TAG, "ClassNotFoundException Exception in create task flow : " + e.getMessage());
                return null;
            } catch(InstantiationException e) {
                Log.e(TAG, "InstantiationException Exception in create task flow : " + e.getMessage());
                return null;
            } catch (IllegalAccessException e){
                Log.e(TAG, "IllegalAccessException Exception in create task flow : " + e.getMessage());
                return null;
            }

            // If several entries are flagged as start, the last one met in HashMap order wins, and
            // that order is not defined; if none is flagged, null is returned.
            if(pair.getValue().isStart()){
                startTask = pair.getValue().getTask();
            }
        }

        // Linking needs a second pass because a next task may not have been instantiated yet
        // during the first.
        for (Map.Entry<String, TaskFlowData> pair : flow.entrySet()) {
            String nextExecutorClassName = pair.getValue().getNextExecutor();
            if(nextExecutorClassName != null) {
                // The next-task name must itself be a key in the same flow for flow.get to find a
                // task.
                CertSyncTask nextExecutor = flow.get(nextExecutorClassName).getTask();
                pair.getValue().getTask().setNextExecutor(nextExecutor);
            }
        }
        return startTask;
    }
}
