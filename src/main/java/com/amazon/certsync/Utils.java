/*
 * Shared helpers for the sync client: log tags, alarm scheduling, connectivity checks, file delete
 * and write, and RSA signature checks. Both public alarm methods schedule the same broadcast, so a
 * new alarm replaces the pending one. setFirstTimeAlarm fires almost at once, while setAlarm waits
 * for the delay from the alarm_time setting. getPublicKey loads the key from a raw resource for
 * use with verifySignature.
 */
package com.amazon.certsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import com.amazon.dcp.settings.SettingLong;
import com.amazon.securitysyncclient.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;

public class Utils {
    public static final String PROJECT_NAME = "SecuritySyncClient";

    public static final String SEPARATOR ="::";

    public static final String TAG = getTag(Utils.class);
    /**
     * A receiver must register for this action to be woken by the alarm.
     */
    private static final String INTENT_ACTION_ALARM = "com.amazon.certsyncclient.CRLSET_ALARM";

    /**
     * Key to retrieve the time to schedule the next alarm from the settings framework.
     */
    public static final String DCP_KEY_ALARM_TIME = "alarm_time";

    /**
     * Wake up early, 10 milliseconds from now, to do the first time CRLSet download.
     */
    public static final int FIRST_TRIGGER = 10;

    public static String getTag(Class<?> clazz) {
        // For CertSyncManager this gives "SecuritySyncClient::CertSyncManager".
        return PROJECT_NAME + SEPARATOR + clazz.getSimpleName();
    }

    //this method if called will wake up the alarm after FIRST_TRIGGER milliseconds for the first time CRLSync
    public static void setFirstTimeAlarm(Context context){
        setAlarm(context, FIRST_TRIGGER);
    }

    public static void setAlarm(Context context) {
        setAlarm(context, getAlarmManagerWakeUpTime());
    }

    private static void setAlarm(Context context, int timeInMilli){
        AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(INTENT_ACTION_ALARM);
        // Request code 0 and the same action always give the same PendingIntent, and
        // FLAG_CANCEL_CURRENT cancels the earlier one, so only the most recent alarm stays
        // scheduled.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();
        // The trigger is wall-clock now plus the delay; with FIRST_TRIGGER that is 10 ms ahead.
        cal.add(Calendar.MILLISECOND, timeInMilli);
        // An RTC alarm does not wake a sleeping device; it is delivered at the next wake-up, and
        // on newer platform levels set() may be batched.
        service.set(AlarmManager.RTC, cal.getTimeInMillis(), pending);
        Log.d(TAG, "Alarm set successfully");
    }

    private static int getAlarmManagerWakeUpTime(){
        // The key literal is the same as DCP_KEY_ALARM_TIME, with CertSyncConstants.ALARM_TIME
        // passed as the default.
        long alarmTime = new SettingLong("alarm_time", CertSyncConstants.ALARM_TIME).getValue();
        Log.d(TAG, "Alarm wakeup time (ms) : "+ alarmTime);
        // The cast keeps only the low 32 bits, so a delay must stay within int range, about 24.8
        // days, to keep its value.
        return (int)alarmTime;
    }

    public static boolean isDeviceConnectedToNetwork(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network. Only Wi-Fi and mobile
        // count, so any other connected type returns false.
        return info != null && info.isConnected() &&
                (info.getType()==ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isDeviceConnectedToWifi(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType()==ConnectivityManager.TYPE_WIFI ;
    }

    public static boolean isDeviceConnectedToWAN(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static void deleteFile(String filePath){
        File file = new File(filePath);
        // A missing file is a no-op, and the result of delete is not checked.
        if(file.exists()){
            Log.d(TAG, "Deleting file : " + file.getAbsolutePath());
            file.delete();
        }
    }

    /**
     * Method to verify Signature
     *
     */

    public static boolean verifySignature(PublicKey publicKey, byte[] originalBytes, byte[] signatureBytes) {
        Signature sig = null;
        Log.d(TAG, "Inside verifySignature");
        try {
            // SHA256withRSA hashes the data with SHA-256 and checks an RSA PKCS#1 v1.5 signature
            // over it.
            sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(originalBytes);
            return sig.verify(signatureBytes);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG,"NoSuchAlgorithmException : "+e.getMessage());
        } catch (InvalidKeyException e) {
            Log.e(TAG, "InvalidKeySpecException : " + e.getMessage());
        } catch (SignatureException e) {
            Log.e(TAG, "IOException : " + e.getMessage());
        }
        // Every caught failure returns false, so a caller cannot tell a bad signature from a setup
        // error.
        return false;
    }


    /**
     * Method to get the public key.
     *
     */

    public static PublicKey getPublicKey(Context context) {
        KeyFactory keyFactory = null;
        PublicKey pKey = null;
        Log.d(TAG, "Inside getPublicKey");
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            InputStream inPublicKey = context.getResources().openRawResource(R.raw.publickey1);
            // The buffer is sized by available() and filled by one read, which relies on the raw
            // resource reporting its full length.
            int lenPublicKey = inPublicKey.available();
            byte[] publicByteArray = new byte[lenPublicKey];
            inPublicKey.read(publicByteArray);
            // The resource holds Base64 text, which is decoded to the DER-encoded X.509 key bytes
            // that the key spec expects.
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decode(publicByteArray, Base64.DEFAULT));
            pKey = keyFactory.generatePublic(publicKeySpec);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG,"NoSuchAlgorithmException : "+e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException : " + e.getMessage());
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "InvalidKeySpecException : " + e.getMessage());
        }

        // The result is null after any caught failure, and that null is what a caller would then
        // pass to verifySignature.
        return pKey;
    }

    /**
     * Method to write bytes to a file.
     *
     */

    public static boolean writeBytesToFile(String filePath, byte[] responseByteArray) {

        FileOutputStream fout = null;

        try {

            // Creates the file, or truncates an existing one before writing.
            fout = new FileOutputStream(filePath);
            fout.write(responseByteArray);
            // The finally block still runs after this return and closes the stream; a failed close
            // replaces the true with false.
            return true;

        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException: file path cannot be opened for writing.");
        } catch (IOException e) {
            Log.e(TAG, "IOException: Unable to write to file.");
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException: Unable to write to file.");
                // a failed close means the data may not have been written
                return false;
            }
        }
        // Reached only after opening or writing failed.
        return false;
    }
}
