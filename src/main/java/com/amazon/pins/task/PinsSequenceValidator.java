/*
 * Checks the PINS file at the final path by reading its first four bytes as a little-endian int
 * and comparing them with the server-side latest version. On a match it passes Data on to the next
 * task in the chain. Otherwise it deletes the file, records a failure counter metric under the
 * feature name and returns SEQUENCE_VALIDATION_FAILED.
 */
package com.amazon.pins.task;

import android.util.Log;

import com.amazon.commontask.SecuritySyncTask;
import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.metrics.MetricsManager;
import com.amazon.securitysyncclient.utils.FileUtils;
import com.amazon.securitysyncclient.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 *
 * Sequence validator task for PINS. The sequence in PINS file is the first 4 bytes, little endian.
 */
public class PinsSequenceValidator extends SecuritySyncTask {

    private static final int NUM_OF_BYTES_FOR_INT = 4;

    private static final String TAG = LogUtils.getTag(PinsSequenceValidator.class);

    @Override
    public TaskResult execute(Data data) {
        LogUtils.logd(TAG, "Inside PinsSequenceValidatorTask");
        boolean isValidationSuccessfull = false;

        final String fileToBeValidated = data.getDeviceInfo().getFinalFilePath(data);

        byte[] content = FileUtils.readFromFile(data.getContext(), fileToBeValidated);
        // A file that cannot be read or is shorter than four bytes has no sequence and fails.
        boolean hasSequence = content != null && content.length >= NUM_OF_BYTES_FOR_INT;
        int sequence = 0;
        if (hasSequence) {
            // Example: leading bytes 0C 00 00 00 give sequence 12 in little-endian order, which
            // passes only if the server version is 12.
            ByteBuffer buffer = ByteBuffer.wrap(content, 0, NUM_OF_BYTES_FOR_INT);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            sequence = buffer.getInt();
        }

        // hasSequence is tested first, so a short or unreadable file fails even when the server
        // version is 0, the same as the default sequence.
        if (!hasSequence || sequence != data.getServerInfo().getLatestVersionInServer()) {
            Log.e(TAG, "Sequence validation failed");
        } else {
            isValidationSuccessfull = true;
            Log.i(TAG, "Sequence validation success");
        }

        TaskResult nextResult = null;

        if (!isValidationSuccessfull) {
            // The file at the final path is named <version>.pins, so if it were left in place the
            // device version scan would count it as installed.
            FileUtils.deleteFile(fileToBeValidated);
            MetricsManager.recordCounterMetric(data.getContext(),
                    data.getFeature().toString(),
                    "SEQUENCE_VALIDATION_FAILED");
            nextResult = TaskResult.SEQUENCE_VALIDATION_FAILED;
        } else {
            LogUtils.logd(TAG, "Moving to next executor");
            // The result of the rest of the chain is returned as this task's result.
            nextResult = super.executeNextTask(data);
        }

        return nextResult;
    }
}
