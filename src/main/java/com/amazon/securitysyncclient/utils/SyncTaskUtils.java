package com.amazon.securitysyncclient.utils;

import android.content.Context;
import android.util.Log;

import com.amazon.commontask.SecuritySyncTask;
import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.xmlparser.TaskFlowData;
import com.amazon.securitysyncclient.xmlparser.TaskParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *
 * This class is Utils for SecuritySync application.
 */
public class SyncTaskUtils {
    /**
     * Log tag name.
     */
    private static final String TAG = LogUtils.getTag(SyncTaskUtils.class);

    /**
     * This function will create linked list of tasks , where each node will hold
     * one task and pointer to next node.
     * @param context application context.
     * @param rawResID flow task file ID.
     * @return start task pointer.
     */
    public static SecuritySyncTask createTaskFlow(Context context, int rawResID) {
        //Parse the xml file which defines the task flow of corresponding sync
        TaskParser taskFile = new TaskParser();
        // The raw resource must describe the task flow; parse() returns a map keyed by executor
        // class name.
        InputStream taskFlowFile = context.getResources().openRawResource(rawResID);
        HashMap<String, TaskFlowData> taskFlow = taskFile.parse(taskFlowFile);
        try {
            taskFlowFile.close();
        } catch (IOException e) {
            Log.e(TAG, "IOException: Unable to close stream.");
        }
        LogUtils.logd(TAG, taskFile.toString(taskFlow));
        SecuritySyncTask currentTask = null;
        // Two passes are needed. HashMap order is unspecified, so a next executor may not be
        // instantiated yet when its predecessor is visited.
        Iterator<Map.Entry<String, TaskFlowData>> it = taskFlow.entrySet().iterator();

        // create task objects for all executors and set start task object.
        while(it.hasNext()) {
            Map.Entry<String, TaskFlowData> pair = it.next();
            try {
                // Keys must be fully qualified class names with an accessible no-arg constructor.
                Class<?> clazz = Class.forName(pair.getKey());
                pair.getValue().setTask((SecuritySyncTask) clazz.newInstance());
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "ClassNotFoundException Exception in create task flow : " + e.getMessage());
                // Any failed class aborts the whole flow with null, not a partial chain.
                return null;
            } catch (InstantiationException e) {
                Log.e(TAG, "InstantiationException Exception in create task flow : " + e.getMessage());
                return null;
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException Exception in create task flow : " + e.getMessage());
                return null;
            }

            // If several entries are marked start, the last one in map order wins. If none are,
            // null is returned.
            if (pair.getValue().isStart()) {
                currentTask = pair.getValue().getTask();
            }
        }

        it = taskFlow.entrySet().iterator();

        while(it.hasNext()) {
            Map.Entry<String, TaskFlowData> pair = it.next();
            //set nextExecutor object for all task objects.
            String nextExecutor = pair.getValue().getNextExecutor();
            if (nextExecutor != null) {
                // nextExecutor must be a key of the map, otherwise get() returns null here.
                SecuritySyncTask executor = taskFlow.get(nextExecutor).getTask();
                pair.getValue().getTask().setNextExecutor(executor);
            }
        }
        return currentTask;
    }

    /**
     * Magic check for response.
     * @param response server response .
     * @param data class which holds all the configuration information.
     * @return boolean true if magic char matches.
     */
    public static boolean isMagicCharValid(byte[] response, Data data) {
        String readMagicCharacters = "";

        // Magic char verification.
        String magicChar = data.getServerInfo().getMagicString();
        // response must hold at least as many bytes as the magic string has characters.
        int len = magicChar.length();
        for (int i = 0; i < len; i++) {
            // Each byte is cast straight to a char; bytes above 0x7F sign-extend and cannot match
            // ASCII magic.
            readMagicCharacters = readMagicCharacters + Character.toString((char) response[i]);
        }

        if (!magicChar.equals(readMagicCharacters)) {
            Log.e(TAG, "Failed to parse CRLSet Response: wrong magic");
            return false;
        }
        return true;
    }

}
