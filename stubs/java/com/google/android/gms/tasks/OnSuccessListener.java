// Stand-in for Google Play services' tasks OnSuccessListener (play-services-tasks, not available
// here): called with a Task's result when the Task succeeds.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
