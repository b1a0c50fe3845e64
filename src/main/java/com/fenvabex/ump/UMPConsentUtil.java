/*
 * Gathers user consent through Google's User Messaging Platform and reports the result to a
 * Callback. getConsentInformation refreshes the consent info and shows the consent form when the
 * SDK says one is needed. It then calls onSuccess if ads may be requested, and onFailed if they
 * may not or if the refresh fails. It keeps the fetched ConsentInformation in a field, so
 * isShowPrivacyOptionsForm returns false until it has run, while showPrivacyOptionsForm reopens
 * the privacy settings form.
 */
package com.fenvabex.ump;

import android.app.Activity;
import android.util.Log;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public class UMPConsentUtil {
    private static final String TAG = "WJUtils#UMPConsentUtil";
    public interface Callback{
        void onSuccess();
        void onFailed();
    }

    /**
     * Set only by getConsentInformation and null before then.
     */
    private ConsentInformation consentInformation;

    private ConsentForm consentForm;

    /**
     * Kept together with mCallback for loadForm, which takes no arguments.
     */
    private Activity mActivity;

    private Callback mCallback;

    public void getConsentInformation(Activity activity, Callback callback){
        mActivity = activity;
        mCallback = callback;
        // Every request flags the user as under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters
            .Builder()
            .setTagForUnderAgeOfConsent(true)
            .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            ()-> {
                // Runs only after a successful info update, so the decision to show the form uses
                // fresh status.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
                    if (formError != null) {
                        Log.w(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                    }
                    // Success is judged by canRequestAds after the form closes, not by whether a
                    // form error occurred. A form error is only logged.
                    Log.d(TAG, "conRequestAds is:" + consentInformation.canRequestAds());
                    if(consentInformation.canRequestAds()){
                        callback.onSuccess();
                    }else{
                        callback.onFailed();
                    }
                });
            },
            formError -> {
                // When the update fails, the form step is skipped entirely.
                Log.d(TAG, "request Consent info update fail:" + formError.getMessage());
                callback.onFailed();
            });
    }

    public void showPrivacyOptionsForm(Activity activity){
        UserMessagingPlatform.showPrivacyOptionsForm(
            activity,
            formError -> {
                // Errors are only logged, and the caller gets no signal about whether the form was
                // shown.
                if (formError != null) {
                    Log.d(TAG, "showPrivacyOptionsForm error; code = " + formError.getErrorCode() + ";message = " + formError.getMessage());
                }
            }
        );
    }
    public boolean isShowPrivacyOptionsForm(){
        // Only the REQUIRED status counts. NOT_REQUIRED and UNKNOWN both give false.
        if(consentInformation != null && consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED){
            Log.d(TAG, "isShowPrivacyOptionsForm()=true");
            return true;
        }
        return false;
    }

    /**
     * Depends on getConsentInformation having run first, because mActivity, mCallback and
     * consentInformation are all read here.
     */
    private void loadForm() {
        UserMessagingPlatform.loadConsentForm(
            mActivity,
            consentForm -> {
                this.consentForm = consentForm;
                Log.d(TAG, "consentInformation.getConsentStatus():" + consentInformation.getConsentStatus());
                // When consent is not required, no form is shown and onSuccess is called at once.
                if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                    consentForm.show(mActivity, loadAndShowError -> {
                        Log.d(TAG, "consentInformation.getConsentStatus2():" + consentInformation.getConsentStatus());
                        // After the form closes, only OBTAINED counts as success, even when no
                        // error was reported.
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                            mCallback.onSuccess();
                        }else{
                            mCallback.onFailed();
                        }
                    });
                }else{
                    mCallback.onSuccess();
                }
            },
            formError -> {
                Log.d(TAG, "load consent form fail:" + formError.getMessage());
                mCallback.onFailed();
            }
        );
    }
}
