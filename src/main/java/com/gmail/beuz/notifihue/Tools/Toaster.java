/*
 * Shows text as a long-duration Android Toast through the Context given at construction. Each call
 * creates and shows a new toast.
 */
package com.gmail.beuz.notifihue.Tools;

import android.content.Context;
import android.widget.Toast;

public class Toaster {

    private Context mContext;

    public Toaster(Context context) {
        mContext = context;
    }

    public void showErrorSuperToast(String errorToShow) {
        Toast.makeText(mContext, errorToShow, Toast.LENGTH_LONG).show();
    }
}
