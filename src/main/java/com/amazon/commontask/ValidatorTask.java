/*
 * Checks the stored security file at the device's internal path and, if it passes, writes its
 * payload to the final path and continues the chain. The file is read whole and checked in order:
 * minimum header length, magic prefix, a one-byte version against the endpoint API version, then a
 * signature over the payload using the feature's public key and the server's algorithm. Each
 * failed check or exception records VALIDATION_FAILED, deletes the stored file and returns
 * VALIDATION_FAILED. A failed final write instead returns DEFLATED_WRITE_TO_STORAGE_FAILED and
 * keeps the file.
 */
package com.amazon.commontask;

import android.util.Base64;
import android.util.Log;

import com.amazon.securitysyncclient.SecuritySyncConstants;
import com.amazon.securitysyncclient.factory.PublicKeyFactory;
import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.metrics.MetricsManager;
import com.amazon.securitysyncclient.utils.FileUtils;
import com.amazon.securitysyncclient.utils.LogUtils;
import com.amazon.securitysyncclient.utils.SyncTaskUtils;
import com.amazon.securitysyncclient.utils.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.PublicKey;

public class ValidatorTask extends SecuritySyncTask {
    public final static String TAG = LogUtils.getTag(ValidatorTask.class);

    @Override
    public TaskResult execute(Data data) {

        LogUtils.logd(TAG, "Inside validator task" + data.getFeature());
        DataInputStream stream = null;
        String filePath = data.getDeviceInfo().getAmazonFilePath(data);
        try {
            File file = new File(filePath);
            // Layout of the file: | MAGIC | VERSION (1 byte) | SIGNATURE | payload |
            stream = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(file)));

            // The count from available() is taken as the file size and sizes the single buffer
            // read below.
            int count = stream.available();
            // A zero-length file fails here whenever the header length is positive.
            if (count < data.getServerInfo().getHeaderLength()) {
                Log.e(TAG, "Header is malformed and/or set is empty.");
                MetricsManager
                        .recordCounterMetric(data.getContext(),
                                data.getFeature().toString(),
                                "VALIDATION_FAILED");
                FileUtils.deleteFile(filePath);
                return TaskResult.VALIDATION_FAILED;
            }


            byte[] buffer = new byte[count];
            stream.readFully(buffer);

            // validate the magic tags and version from Header
            if (!SyncTaskUtils.isMagicCharValid(buffer, data)) {
                Log.e(TAG, "Failed to parse file: wrong magic");
                MetricsManager
                        .recordCounterMetric(data.getContext(),
                                data.getFeature().toString(),
                                "VALIDATION_FAILED");
                FileUtils.deleteFile(filePath);
                return TaskResult.VALIDATION_FAILED;
            }

            // The byte right after the magic is the version, e.g. index 4 for a four-character
            // magic; bytes are signed, so values above 127 read as negative and never match.
            int version = buffer[data.getServerInfo().getMagicString().length()];
            LogUtils.logd(TAG,"VERSION : " + version);
            if (version != data.getServerInfo().getEndPointAPIVersion()) {
                Log.e(TAG, "Failed to parse file: wrong version");
                MetricsManager
                        .recordCounterMetric(data.getContext(),
                                data.getFeature().toString(),
                                "VALIDATION_FAILED");
                FileUtils.deleteFile(filePath);
                return TaskResult.VALIDATION_FAILED;
            }


            // get the signature and data from buffer
            int signaturestartPos =
                    data.getServerInfo().getMagicString().length()
                            + SecuritySyncConstants.HEADER_VERSION_LENGTH;
            // Signature begins after magic and version, e.g. offset 5 for a four-character magic
            // with a one-byte version; a buffer ending before the signature does makes arraycopy
            // throw into the catch.
            byte[] signature =
                    new byte[data.getServerInfo().getSignatureLength()];
            System.arraycopy(buffer, signaturestartPos, signature, 0,
                    data.getServerInfo().getSignatureLength());

            // The payload follows the magic, the version byte and the signature.
            int startPos =
                    data.getServerInfo().getMagicString().length()
                            + SecuritySyncConstants.HEADER_VERSION_LENGTH +
                            data.getServerInfo().getSignatureLength();

            // count becomes the payload length, e.g. 1000 bytes with magic 4, version 1 and
            // signature 256 leaves 739.
            count -= startPos;

            LogUtils.logd(TAG, "length : " + count);

            // Get the content after the headers
            byte[] content = new byte[count];
            System.arraycopy(buffer, startPos, content, 0, count);
            LogUtils.logd(TAG, "content : " + content.toString());

            // Retrieve public key using the key factory
            PublicKey publicKey =
                    PublicKeyFactory.getPublicKey(data.getContext(), data.getFeature());

            // A missing key for the feature is handled like any other validation failure.
            if (publicKey == null) {
                Log.e(TAG, "Error while getting public key");
                MetricsManager
                        .recordCounterMetric(data.getContext(),
                                data.getFeature().toString(),
                                "VALIDATION_FAILED");
                FileUtils.deleteFile(filePath);
                return TaskResult.VALIDATION_FAILED;
            }


            LogUtils.logd(TAG, "Public key is fine : " + publicKey.getAlgorithm());

            // Verify the signature from the data
            boolean signRes = Utils.verifySignature(
                    data.getServerInfo().getEncrptionAlgorithm(), publicKey,
                    content, signature);

            // The signature covers only the payload, not the magic or version bytes.
            if (signRes) {
                LogUtils.logd(TAG, "Verification successfull");
                // Stored Base64-encoded so BroadcasterTask can put it in the SIGNATURE extra.
                data.getServerInfo().setSignature(Base64.encodeToString(signature, Base64.DEFAULT));
                boolean isWriteSucceded =
                        FileUtils.writeBytesToFile(data.getDeviceInfo().getFinalFilePath(data),
                                content);
                // This path records no metric and leaves the stored file in place.
                if (!isWriteSucceded) {

                    return TaskResult.DEFLATED_WRITE_TO_STORAGE_FAILED;
                }
            } else {
                LogUtils.logd(TAG,"Verification failed");
                MetricsManager.recordCounterMetric(data.getContext(), data.getFeature().toString(),
                        "VALIDATION_FAILED");

                FileUtils.deleteFile(filePath);

                return TaskResult.VALIDATION_FAILED;
            }
        } catch (Exception ex) {
            // Any exception, such as an I/O error, a short buffer or a negative payload size, ends
            // as VALIDATION_FAILED with the stored file deleted.
            Log.e(TAG, "Exception : " + ex.getMessage() + " Line : " + ex.getStackTrace()[0].getLineNumber());
            MetricsManager.recordCounterMetric(data.getContext(), data.getFeature().toString(),
                    "VALIDATION_FAILED");
            FileUtils.deleteFile(filePath);
            return TaskResult.VALIDATION_FAILED;
        } finally {
            // Runs on every path, including the early returns, so the stream is closed once
            // reading ends.
            if (stream != null)
                try {
                    stream.close();
                } catch (Exception e) {
                    Log.e(TAG, "Exception while closing the stream.");
                }
        }
        // Reached only after a verified signature and a successful write of the payload.
        MetricsManager.recordCounterMetric(data.getContext(), data.getFeature().toString(),
                "VALIDATED");
        return super.executeNextTask(data);
    }
}
