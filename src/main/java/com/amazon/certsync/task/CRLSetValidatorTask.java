/*
 * Checks the downloaded CRL set file before it is published. The file's header must be a 3-byte
 * "CRL" magic, a version byte equal to 1 and a 256-byte signature. The remaining payload is
 * verified against the client's public key through Utils.verifySignature. On success the signature
 * is stored on the config as Base64 and the payload is written to the deflated path, which the
 * broadcaster task later shares. Each rejection records CRLSET_VALIDATION_FAILED, deletes the
 * downloaded file and returns VALIDATION_FAILED. A failed write instead returns
 * DEFLATED_WRITE_TO_STORAGE_FAILED with no metric and no delete.
 */
package com.amazon.certsync.task;

import android.util.Base64;
import android.util.Log;

import com.amazon.certsync.CRLSetConfig;
import com.amazon.certsync.Utils;
import com.amazon.certsync.metrics.MetricNames;
import com.amazon.certsync.metrics.MetricsManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.PublicKey;

/**
 * Task used for validating the CRLSet file downloaded from server. Once the validation is
 * successfull, the CRLSet data is written to the deflated CRLSet file path. This task checks
 * the signature information carried in the CRLSet against the public key in the client.
 */
public class CRLSetValidatorTask extends CertSyncTask {

    public static final String TAG = Utils.getTag(CRLSetValidatorTask.class);

    /**
     * Executes the task
     */
    @Override
    public TaskResult execute(CRLSetConfig data) {
        Log.d(TAG, "Inside validator");
        DataInputStream in = null;
        try {
            File f = new File(data.getAmazonCrlFilePath());
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
            // The number of bytes that available() reports is used as the full file length.
            // readFully below then reads exactly that many bytes.
            int dataLen = in.available();
            // header: 3 bytes magic, 1 byte version, 256 bytes signature
            if (dataLen < 3 + 1 + 256) {
                // A file of exactly 260 bytes passes this check and leaves an empty payload for
                // the signature check.
                Log.e(TAG, "CRLSet too short.  Header is malformed and/or set is empty.");
                MetricsManager.recordCounterMetric(data.getContext(),
                        MetricNames.CRLSET_VALIDATION_FAILED);
                Utils.deleteFile(data.getAmazonCrlFilePath());
                return TaskResult.VALIDATION_FAILED;
            }
            byte[] complete_response = new byte[dataLen];
            in.readFully(complete_response);
            int complete_response_counter = 0;
            String MAGIC = "";
            for (int i = 0; i < 3; i++) {
                // Each byte is cast to a char on its own, so the magic comparison is byte-for-byte
                // against "C", "R", "L".
                MAGIC += Character.toString((char) complete_response[complete_response_counter++]);
            }
            Log.e(TAG, "MAGIC : " + MAGIC);
            if (!"CRL".equals(MAGIC)) {
                Log.e(TAG, "Failed to parse CRLSet Response: wrong magic");
                MetricsManager.recordCounterMetric(data.getContext(),
                        MetricNames.CRLSET_VALIDATION_FAILED);
                Utils.deleteFile(data.getAmazonCrlFilePath());
                return TaskResult.VALIDATION_FAILED;
            }
            // The byte is signed, so a stored value above 127 becomes negative and still fails the
            // check against 1.
            int VERSION = complete_response[complete_response_counter++];
            Log.e(TAG, "VERSION : " + VERSION);
            if (VERSION != 1) {
                Log.e(TAG, "Failed to parse CRLSet Response: wrong version");
                MetricsManager.recordCounterMetric(data.getContext(),
                        MetricNames.CRLSET_VALIDATION_FAILED);
                Utils.deleteFile(data.getAmazonCrlFilePath());
                return TaskResult.VALIDATION_FAILED;
            }
            byte[] SIG = new byte[256];
            // The signature occupies offsets 4 to 259, and the counter then moves to 260, where
            // the payload starts.
            System.arraycopy(complete_response, complete_response_counter, SIG, 0, 256);
            complete_response_counter = complete_response_counter + 256;
            // For example, a 1,260-byte file leaves dataLen = 1,260 - 260 = 1,000 payload bytes.
            dataLen = dataLen - complete_response_counter;
            Log.e(TAG, "CRLSet length : " + dataLen);
            byte[] DATA = new byte[dataLen];
            System.arraycopy(complete_response, complete_response_counter, DATA, 0, dataLen);

            // Calling toString on a byte array logs its type and identity hash, not its contents.
            Log.e(TAG, "CRLSet : " + DATA.toString());
            // A null key is treated like any other validation failure.
            PublicKey key = Utils.getPublicKey(data.getContext());
            if (key == null) {
                Log.e(TAG, "Error while getting public key");
                MetricsManager.recordCounterMetric(data.getContext(),
                        MetricNames.CRLSET_VALIDATION_FAILED);
                Utils.deleteFile(data.getAmazonCrlFilePath());
                return TaskResult.VALIDATION_FAILED;
            }
            Log.d(TAG, "Public key is fine : " + key.getAlgorithm());
            boolean verified = Utils.verifySignature(key, DATA, SIG);
            if (verified) {
                Log.d(TAG, "Verification successfull");
                // Base64.DEFAULT inserts line breaks, so the stored string, which the broadcaster
                // sends as the SIGNATURE extra, contains newlines.
                data.setSignature(Base64.encodeToString(SIG, Base64.DEFAULT));
                // Only the payload is written; the 260-byte header is not part of the deflated
                // file.
                boolean isWriteSucceded = Utils.writeBytesToFile(
                        data.getDeflatedCrlFilePath(), DATA);
                if (!isWriteSucceded) {
                    return TaskResult.DEFLATED_WRITE_TO_STORAGE_FAILED;
                }
            } else {
                Log.d(TAG, "Verification failed");
                MetricsManager.recordCounterMetric(data.getContext(),
                        MetricNames.CRLSET_VALIDATION_FAILED);
                Utils.deleteFile(data.getAmazonCrlFilePath());
                return TaskResult.VALIDATION_FAILED;
            }
        } catch (Exception e) {
            // This catch handles every exception, such as a missing file or an early end of
            // stream, and logs the line where the exception was thrown.
            Log.e(TAG, "Exception : " + e.getMessage() + " Line : "
                    + e.getStackTrace()[0].getLineNumber());
            MetricsManager.recordCounterMetric(data.getContext(),
                    MetricNames.CRLSET_VALIDATION_FAILED);
            Utils.deleteFile(data.getAmazonCrlFilePath());
            return TaskResult.VALIDATION_FAILED;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                Log.d(TAG, "Exception while closing the stream : " + e.getMessage());
            }
        }
        // The success metric is recorded only when no return happened inside the try. The stream
        // has already been closed before the next task runs.
        MetricsManager.recordCounterMetric(data.getContext(),
                MetricNames.CRLSET_VALIDATED);
        return super.executeNextTask(data);

    }

}
