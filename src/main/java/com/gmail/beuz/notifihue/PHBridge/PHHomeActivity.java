package com.gmail.beuz.notifihue.PHBridge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gmail.beuz.notifihue.Activities.MainActivity;
import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.R;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * The find-bridge screen.
 *
 * It binds {@link BridgeDataService} and registers the service's SDK listener, then starts a bridge
 * search. The service copies the access points found into the SDK's list and sends
 * {@link BridgeDataService#UPDATE_FOR_PHHOME} with the new_accesspoints string; this screen then
 * lists them. Picking one connects to it and closes the screen: the outcome goes straight to
 * MainActivity (bridgeSearchWasExecutedBool), and a bridge that asks for its link button makes the
 * service open {@link PHPushlinkActivity}.
 */
public class PHHomeActivity extends Activity implements ServiceConnection, AdapterView.OnItemClickListener {
    private static final String TAG = "PHHomeActivity";

    private SharedPrefManager prefs;
    private BridgeDataService bridgeDataService;
    private boolean serviceConnected;
    private boolean searching;

    private AccessPointAdapter adapter;
    private TextView statusText;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ph_home);
        setTitle(R.string.phbridge_find_title);

        prefs = SharedPrefManager.getInstance(this);
        // A new search: no pick is pending, so results go the usual way until one is picked.
        prefs.saveBoolean(getString(R.string.bridgeSearchWasExecutedBool), false);

        statusText = findViewById(R.id.ph_home_status);
        ListView list = findViewById(R.id.ph_home_list);
        adapter = new AccessPointAdapter(this, prefs);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBroadcast(intent);
            }
        };
        IntentFilter filter = new IntentFilter(BridgeDataService.UPDATE_FOR_PHHOME);
        // A failed search is only reported on the main screen's channel.
        filter.addAction(MainActivity.UPDATE_FOR_MAIN);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        bindService(new Intent(this, BridgeDataService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        PHWizardAlertDialog.getInstance().closeProgressDialog();
        if (serviceConnected) {
            serviceConnected = false;
            unbindService(this);
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        serviceConnected = true;
        bridgeDataService = ((BridgeDataService.MyBinder) service).getService();
        // The search results reach the service's SDK listener, so it must listen before searching.
        bridgeDataService.registerListener();
        startSearch();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serviceConnected = false;
        bridgeDataService = null;
    }

    /** Starts a UPnP and portal search; the service falls back to an IP scan when it finds nothing. */
    private void startSearch() {
        searching = true;
        PHWizardAlertDialog.getInstance().showProgressDialog(R.string.phbridge_searching, this);

        PHHueSDK phHueSDK = PHHueSDK.getInstance();
        PHBridgeSearchManager searchManager = (PHBridgeSearchManager) phHueSDK.getSDKService(PHHueSDK.SEARCH_BRIDGE);
        try {
            searchManager.search(true, true);
        } catch (RuntimeException e) {
            Log.w(TAG, "Bridge search could not start: " + e.getMessage());
            searchFailed(e.getMessage());
        }
    }

    private void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        if (BridgeDataService.UPDATE_FOR_PHHOME.equals(action)) {
            String what = intent.getStringExtra(BridgeDataService.UPDATE_FOR_PHHOME);
            if (getString(R.string.new_accesspoints).equals(what)) {
                searching = false;
                PHWizardAlertDialog.getInstance().closeProgressDialog();
                showAccessPoints(PHHueSDK.getInstance().getAccessPointsFound());
            }
        } else if (MainActivity.UPDATE_FOR_MAIN.equals(action) && searching) {
            String what = intent.getStringExtra(MainActivity.UPDATE_FOR_MAIN);
            if (MainActivity.BC_MESSAGE_ERROR.equals(what)) {
                // The message is stored under the result type as its key.
                searchFailed(intent.getStringExtra(MainActivity.BC_MESSAGE_ERROR));
            }
        }
    }

    private void searchFailed(String message) {
        searching = false;
        PHWizardAlertDialog.getInstance().closeProgressDialog();
        adapter.setAccessPoints(new ArrayList<PHAccessPoint>());
        String text = getString(R.string.phbridge_no_bridge_found);
        if (message != null && !message.equals("")) {
            text = text + "\n" + message;
        }
        statusText.setText(text);
    }

    private void showAccessPoints(List<PHAccessPoint> found) {
        List<PHAccessPoint> copy = new ArrayList<>();
        if (found != null) {
            synchronized (found) {
                copy.addAll(found);
            }
        }
        adapter.setAccessPoints(copy);
        if (copy.isEmpty()) {
            statusText.setText(searching ? R.string.phbridge_searching : R.string.phbridge_no_bridge_found);
        } else {
            statusText.setText(R.string.phbridge_pick_bridge);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PHAccessPoint picked = adapter.getItem(position);
        if (picked != null) {
            connectTo(picked);
        }
        finish();
    }

    /**
     * Connects to the picked bridge: with the stored user name when it is the last bridge, else
     * with none, so the bridge asks for its link button.
     */
    private void connectTo(PHAccessPoint picked) {
        PHHueSDK phHueSDK = PHHueSDK.getInstance();

        PHAccessPoint accessPoint = new PHAccessPoint();
        accessPoint.setIpAddress(picked.getIpAddress());
        accessPoint.setBridgeId(picked.getBridgeId());
        accessPoint.setMacAddress(picked.getMacAddress());
        accessPoint.setUsername(isLastBridge(picked, prefs) ? prefs.getLastSelectedBridgeUserName() : null);

        if (phHueSDK.isAccessPointConnected(accessPoint)) {
            Toast.makeText(this, R.string.phbridge_already_connected, Toast.LENGTH_LONG).show();
            return;
        }

        if (bridgeDataService != null) {
            // Another bridge may still be connected: drop it, so only the picked one feeds the data.
            if (phHueSDK.getSelectedBridge() != null) {
                bridgeDataService.disconnectBridge();
            }
            bridgeDataService.registerListener();
        }

        // Not connected to the picked bridge yet: the service reports the connection when it comes.
        prefs.saveBoolean(getString(R.string.hueBridgeIsConnectedBool), false);
        // The outcome (connected or error) goes straight to MainActivity.
        prefs.saveBoolean(getString(R.string.bridgeSearchWasExecutedBool), true);

        phHueSDK.setAppName(getString(R.string.app_name));
        phHueSDK.setDeviceName(android.os.Build.MODEL);

        Toast.makeText(this, getString(R.string.phbridge_connecting_to, picked.getIpAddress()), Toast.LENGTH_SHORT).show();
        try {
            phHueSDK.connect(accessPoint);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not connect to " + picked.getIpAddress() + ": " + e.getMessage());
            prefs.saveBoolean(getString(R.string.bridgeSearchWasExecutedBool), false);
            Toast.makeText(this, R.string.phbridge_connect_failed, Toast.LENGTH_LONG).show();
        }
    }

    /** The last connected bridge: same bridge id as the stored one, or, lacking ids, same address. */
    static boolean isLastBridge(PHAccessPoint accessPoint, SharedPrefManager prefs) {
        String bridgeId = accessPoint.getBridgeId();
        String storedId = prefs.getSelectedBridgeUid();
        if (bridgeId != null && !bridgeId.equals("") && storedId != null && !storedId.equals("")) {
            return bridgeId.equalsIgnoreCase(storedId);
        }
        String ip = accessPoint.getIpAddress();
        return ip != null && ip.equals(prefs.getLastConnectedIPAddress());
    }

    /** Two lines per bridge: its address, and its bridge id. */
    private static class AccessPointAdapter extends ArrayAdapter<PHAccessPoint> {
        private final SharedPrefManager prefs;

        AccessPointAdapter(Context context, SharedPrefManager prefs) {
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<PHAccessPoint>());
            this.prefs = prefs;
        }

        void setAccessPoints(List<PHAccessPoint> accessPoints) {
            setNotifyOnChange(false);
            clear();
            addAll(accessPoints);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            PHAccessPoint accessPoint = getItem(position);
            TextView line1 = view.findViewById(android.R.id.text1);
            TextView line2 = view.findViewById(android.R.id.text2);
            if (accessPoint != null) {
                String address = accessPoint.getIpAddress();
                if (isLastBridge(accessPoint, prefs)) {
                    address = getContext().getString(R.string.phbridge_last_used, address);
                }
                line1.setText(address);
                String bridgeId = accessPoint.getBridgeId();
                if (bridgeId == null || bridgeId.equals("")) {
                    bridgeId = accessPoint.getMacAddress();
                }
                line2.setText(getContext().getString(R.string.phbridge_bridge_id,
                        bridgeId == null ? "" : bridgeId));
            }
            return view;
        }
    }
}
