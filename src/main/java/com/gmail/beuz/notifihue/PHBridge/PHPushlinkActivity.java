package com.gmail.beuz.notifihue.PHBridge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gmail.beuz.notifihue.Activities.MainActivity;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;

/**
 * Asks the user to press the bridge's link button while the SDK waits for it. Opened by
 * BridgeDataService when the bridge asks for authentication.
 *
 * The screen closes as soon as the outcome is known:
 * - the bridge is connected: the service sets hueBridgeIsConnectedBool;
 * - the outcome was handed to MainActivity: a pick on the find-bridge screen set
 *   bridgeSearchWasExecutedBool, and the service clears it when it sends the result (connected or
 *   error) straight to MainActivity;
 * - otherwise the result comes as a local broadcast on MainActivity.UPDATE_FOR_MAIN
 *   (BC_MESSAGE_CONNECTED, or BC_MESSAGE_ERROR with its message, which is shown as a Toast since
 *   MainActivity does not listen while it is stopped).
 * The preferences are checked twice a second. Without any outcome the screen closes itself after
 * {@link #GIVE_UP_MS}.
 */
public class PHPushlinkActivity extends Activity {
    /** How long the bridge waits for its link button. */
    static final long PUSHLINK_WINDOW_MS = 30 * 1000;
    /** The SDK reports a missed link button itself; this is only a safety net. */
    static final long GIVE_UP_MS = 60 * 1000;
    private static final long CHECK_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPrefManager prefs;
    private ProgressBar progressBar;
    private BroadcastReceiver receiver;

    private long startedAt;
    private boolean connectedAtStart;
    private boolean pickPendingAtStart;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            checkOutcome();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ph_pushlink);
        setTitle(R.string.phbridge_pushlink_title);

        prefs = SharedPrefManager.getInstance(this);
        connectedAtStart = prefs.getBoolean(getString(R.string.hueBridgeIsConnectedBool));
        pickPendingAtStart = prefs.getBoolean(getString(R.string.bridgeSearchWasExecutedBool));
        startedAt = SystemClock.elapsedRealtime();

        progressBar = findViewById(R.id.ph_pushlink_progress);
        progressBar.setMax((int) (PUSHLINK_WINDOW_MS / 1000));
        progressBar.setProgress(0);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String result = intent.getStringExtra(MainActivity.UPDATE_FOR_MAIN);
                if (MainActivity.BC_MESSAGE_CONNECTED.equals(result)) {
                    finish();
                } else if (MainActivity.BC_MESSAGE_ERROR.equals(result)) {
                    String message = intent.getStringExtra(MainActivity.BC_MESSAGE_ERROR);
                    if (message != null && !message.equals("")) {
                        Toast.makeText(PHPushlinkActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                    finish();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(MainActivity.UPDATE_FOR_MAIN));

        handler.post(check);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(check);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void checkOutcome() {
        if (isFinishing()) {
            return;
        }
        boolean connected = prefs.getBoolean(getString(R.string.hueBridgeIsConnectedBool));
        boolean pickPending = prefs.getBoolean(getString(R.string.bridgeSearchWasExecutedBool));
        if ((connected && !connectedAtStart) || (pickPendingAtStart && !pickPending)) {
            finish();
            return;
        }

        long elapsed = SystemClock.elapsedRealtime() - startedAt;
        if (elapsed >= GIVE_UP_MS) {
            Toast.makeText(this, R.string.phbridge_pushlink_failed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        progressBar.setProgress((int) (Math.min(elapsed, PUSHLINK_WINDOW_MS) / 1000));
        handler.postDelayed(check, CHECK_INTERVAL_MS);
    }
}
