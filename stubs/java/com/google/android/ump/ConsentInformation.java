// Stand-in for Google's UMP ConsentInformation (User Messaging Platform SDK, not available here;
// it would ask Google's servers). Describes a user for whom consent is not required: status
// NOT_REQUIRED, ads may be requested, no privacy options form. An update always succeeds, with
// the callback posted on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ConsentInformation {
    public enum ConsentStatus {
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED,
        OBTAINED
    }

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        Log.d("UMP", "requestConsentInfoUpdate: tagForUnderAgeOfConsent="
                + params.isTagForUnderAgeOfConsent() + " -> consent not required");
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    /**
     * True here even before any update, whereas the SDK gives false until consent info says ads
     * may be requested.
     */
    public boolean canRequestAds() {
        return true;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.NOT_REQUIRED;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
}
