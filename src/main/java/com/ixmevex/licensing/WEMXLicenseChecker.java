/*
 * Runs one licence check against Google Play's licensing service. checkAccess binds to the
 * service, and onServiceConnected sends the request with a fresh random nonce. The listener's
 * answer goes to onAnswer, which verifies the signed data and turns it into a Policy reason.
 * report then feeds that reason to the Policy and calls allow or dontAllow on the callback,
 * depending on allowAccess. mCallback and mNonce serve one check at a time, so a second
 * checkAccess before the first answer replaces both.
 */
package com.ixmevex.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Asks Google Play's licensing service whether this user bought the app. An answer counts as
 * licensed only when it is signed with the app's public key, answers this request, and
 * WEMXDeviceLimiter then allows the user on this device.
 */
public class WEMXLicenseChecker implements ServiceConnection {
    private static final String TAG = "WEMXLicenseChecker";

    // Answers of the licensing service.
    private static final int LICENSED = 0x0;
    private static final int NOT_LICENSED = 0x1;
    private static final int LICENSED_OLD_KEY = 0x2;
    private static final int NOT_MARKET_MANAGED = 0x3;

    private final Context mContext;
    private final Policy mPolicy;
    private PublicKey mPublicKey = null;
    private LicenseCheckerCallback mCallback;
    /**
     * Random value sent with the current request; getVerifiedUserId rejects signed data that
     * carries any other value, so an answer to an earlier request does not count.
     */
    private long mNonce;

    /**
     * A key that does not decode is only logged; checkAccess then refuses.
     */
    public WEMXLicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mContext = context;
        mPolicy = policy;
        try {
            byte[] key = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            mPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
        } catch (Exception e) {
            Log.d(TAG, "Invalid public key : " + e);
        }
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        mCallback = callback;
        // Without a decoded key no answer could be verified, so the check ends here without
        // binding and without consulting the Policy.
        if (mPublicKey == null) {
            callback.applicationError(LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY);
            return;
        }
        mNonce = new SecureRandom().nextLong();
        Intent intent = new Intent(ILicensingService.class.getName()).setPackage("com.android.vending");
        // A false return means no connection will follow, so a RETRY reason is reported at once;
        // on success the answer arrives later through onServiceConnected.
        if (!mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            Log.d(TAG, "Licensing service is not available");
            report(Policy.RETRY);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        ILicensingService service = ILicensingService.Stub.asInterface(binder);
        try {
            if (service == null) {
                throw new RemoteException("No licensing service");
            }
            // Every answer, whatever its code, is routed to onAnswer, which unbinds and reports.
            service.checkLicense(mNonce, mContext.getPackageName(), new ILicenseResultListener() {
                @Override
                public void verifyLicense(int responseCode, String signedData, String signature) {
                    onAnswer(responseCode, signedData, signature);
                }
            });
        } catch (RemoteException e) {
            Log.d(TAG, "checkLicense : " + e);
            // Unbinds before reporting so a failed call leaves no connection open; the outcome is
            // treated as retryable.
            mContext.unbindService(this);
            report(Policy.RETRY);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    private void onAnswer(int responseCode, String signedData, String signature) {
        Log.d(TAG, "license response : " + responseCode);
        mContext.unbindService(this);
        // Not-market-managed goes to applicationError and bypasses the Policy, so allowAccess is
        // never asked for it.
        if (responseCode == NOT_MARKET_MANAGED) {
            mCallback.applicationError(LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED);
            return;
        }
        // Any code other than the four known answers stays RETRY.
        int reason = Policy.RETRY;
        if (responseCode == NOT_LICENSED) {
            reason = Policy.NOT_LICENSED;
        } else if (responseCode == LICENSED || responseCode == LICENSED_OLD_KEY) {
            String userId = getVerifiedUserId(signedData, signature);
            // A verified licensed answer hands the user id to WEMXDeviceLimiter, and its result is
            // used as the Policy reason as it is; data that fails verification counts as
            // NOT_LICENSED.
            reason = (userId == null) ? Policy.NOT_LICENSED : new WEMXDeviceLimiter().isDeviceAllowed(userId);
        }
        report(reason);
    }

    /**
     * The signed data is "responseCode|nonce|packageName|versionCode|userId|timestamp". Returns
     * the user id when the signature and this request's nonce and package match, else null.
     */
    private String getVerifiedUserId(String signedData, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(mPublicKey);
            verifier.update(signedData.getBytes("UTF-8"));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return null;
            }
            // Example: "0|12345|pkg|7|uid|ts" splits into six fields, with the nonce in fields[1],
            // the package in fields[2] and the user id in fields[4]. Data with too few fields, or
            // a nonce that does not parse, throws and returns null through the catch.
            String[] fields = signedData.split("\\|");
            if (Long.parseLong(fields[1]) != mNonce || !fields[2].equals(mContext.getPackageName())) {
                return null;
            }
            return fields[4];
        } catch (Exception e) {
            Log.d(TAG, "Unverified response : " + e);
            return null;
        }
    }

    /**
     * Every outcome goes through the Policy, including the RETRY reasons from a failed bind or
     * call, so the Policy decides whether a retryable failure still allows access.
     */
    private void report(int reason) {
        mPolicy.processServerResponse(reason);
        if (mPolicy.allowAccess()) {
            mCallback.allow(reason);
        } else {
            mCallback.dontAllow(reason);
        }
    }
}
