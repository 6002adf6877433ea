package com.gmail.beuz.notifihue.PHBridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * The one progress dialog of the bridge screens, and the bridge error dialog.
 *
 * Both methods may be called from any thread (the bridge callbacks come on SDK threads); the work
 * is always done on the main thread. A dialog needs an Activity window: when the given context is
 * no Activity (a Service, the application), the progress dialog is not shown at all and an error
 * is shown as a Toast instead.
 */
public final class PHWizardAlertDialog {
    private static final String TAG = "PHWizardAlertDialog";

    private static PHWizardAlertDialog instance;

    private ProgressDialog progressDialog;

    /**
     * Raised by every show and close request. A show that was posted from another thread is
     * dropped when a close (or a newer show) was requested after it.
     */
    private int requestCount;

    private PHWizardAlertDialog() {
    }

    public static synchronized PHWizardAlertDialog getInstance() {
        if (instance == null) {
            instance = new PHWizardAlertDialog();
        }
        return instance;
    }

    /**
     * Shows an indeterminate, non-cancelable progress dialog with the given text, replacing the one
     * shown before. Does nothing when the context is no Activity or the Activity is finishing.
     */
    public void showProgressDialog(final int textRes, Context context) {
        final Activity activity = findActivity(context);
        if (activity == null) {
            Log.d(TAG, "showProgressDialog called without an Activity context. Nothing is shown.");
            return;
        }
        final int request;
        synchronized (this) {
            request = ++requestCount;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (PHWizardAlertDialog.this) {
                    if (request != requestCount) {
                        return; // closed or replaced meanwhile
                    }
                }
                dismissCurrent();
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.setMessage(activity.getString(textRes));
                try {
                    dialog.show();
                    progressDialog = dialog;
                } catch (RuntimeException e) {
                    // The window of the activity is gone (BadTokenException).
                    Log.d(TAG, "Could not show the progress dialog: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Closes the progress dialog. Nothing happens when none is shown.
     */
    public void closeProgressDialog() {
        synchronized (this) {
            requestCount++;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrent();
            }
        });
    }

    /**
     * Shows a message with one button that closes it. From a context that is no Activity, or a
     * finishing one, the message is shown as a long Toast.
     */
    public static void showErrorDialog(final Context context, final String message, final int buttonTextRes) {
        if (context == null) {
            return;
        }
        final String text = message == null ? "" : message;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = findActivity(context);
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    new AlertDialog.Builder(activity)
                            .setMessage(text)
                            .setCancelable(false)
                            .setPositiveButton(buttonTextRes, null)
                            .show();
                } catch (RuntimeException e) {
                    Log.d(TAG, "Could not show the error dialog: " + e.getMessage());
                    Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /** Main thread only. */
    private void dismissCurrent() {
        ProgressDialog dialog = progressDialog;
        progressDialog = null;
        if (dialog == null) {
            return;
        }
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (RuntimeException e) {
            // The activity that owned the dialog is already gone.
            Log.d(TAG, "Could not dismiss the progress dialog: " + e.getMessage());
        }
    }

    private static Activity findActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                return null;
            }
            context = base;
        }
        return null;
    }

    private static void runOnMainThread(Runnable runnable) {
        Looper main = Looper.getMainLooper();
        if (Looper.myLooper() == main) {
            runnable.run();
        } else {
            new Handler(main).post(runnable);
        }
    }
}
