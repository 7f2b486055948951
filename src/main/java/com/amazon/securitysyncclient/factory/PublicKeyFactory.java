package com.amazon.securitysyncclient.factory;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.amazon.securitysyncclient.R;
import com.amazon.securitysyncclient.SecuritySyncManager;
import com.amazon.securitysyncclient.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * This class gets the public key that is required by the feature
 */
public class PublicKeyFactory {
    private static final String TAG = LogUtils.getTag(PublicKeyFactory.class);

    /**
     * This method gets the public key that is required by the feature to validate the security
     * file downloaded
     * @param context - Context of the application
     * @param feature - Feature enumeration
     * @return public key object containing the public key packaged as part of the application
     */
    public static PublicKey getPublicKey (Context context, SecuritySyncManager.Feature feature) {
        // CRL and PINS read different raw resources, so each feature's files are checked only
        // against its own key. Any other feature gets null.
        PublicKey pKey = null;

        switch (feature) {
            case CRL:
                pKey = getPublicKey(context, R.raw.publickey1);
                break;
            case PINS:
                pKey = getPublicKey(context, R.raw.pins);
                break;
            default:
                Log.w(TAG, "No public key found");
        }

        return pKey;
    }

    /**
     * This is a helper method to get the public key as a PublicKey object.
     * @param context - Context of the application
     * @param resId - Resource Id
     * @return public key object
     */
    private static PublicKey getPublicKey (Context context, int resId) {
        Log.d(TAG, "Inside getPublicKey");
        PublicKey pKey = null;

        // Every checked failure is only logged, and the caller receives null in place of a key.
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            InputStream inPublicKey = context.getResources().openRawResource(resId);
            int lenPublicKey = inPublicKey.available();
            byte[] publicByteArray = new byte[lenPublicKey];
            inPublicKey.read(publicByteArray);
            // The raw resource holds Base64 text of an X.509 SubjectPublicKeyInfo structure. It is
            // decoded to DER bytes before the spec is built. Malformed Base64 makes Base64.decode
            // throw IllegalArgumentException, which is not caught here.
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decode(publicByteArray,
                    Base64.DEFAULT));
            pKey = keyFactory.generatePublic(publicKeySpec);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException : "+e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException : "+e.getMessage());
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "InvalidKeySpecException : "+e.getMessage());
        }

        return pKey;
    }
}
