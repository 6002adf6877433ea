// Stand-in for com.google.android.gms.tasks.OnCompleteListener, written from the app's calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
