package com.gmail.beuz.notifihue;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.beuz.notifihue.Activities.MainActivity;
import com.gmail.beuz.notifihue.Activities.ScheduledJobService;
import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.Tools.SharedPrefManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.philips.lighting.hue.sdk.BridgeStandIn;
import com.woxthebox.draglistview.DragListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper, not a test: does the system's part that Robolectric leaves out. It starts every test
 * from a clean state (bridge, database, sign-in, Wi-Fi up), creates the app's services when the app
 * starts them, hands BridgeDataService's binder to bindService, delivers the start intents and
 * idles the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SystemPart {
    protected Application app;
    protected final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private int bindsSeen;

    @Before
    public void cleanStart() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager keeps one instance for the process: the receivers of an earlier
        // test's application would hear this test's broadcasts.
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);
        BridgeStandIn.reset();
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        setWifi(true, true);
    }

    @After
    public void stopAll() throws Exception {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        BridgeStandIn.reset();
        // The app's java.util.Timer tasks still pending die with the process, not in the next test.
        for (Object queue : timerQueues()) {
            Method clear = queue.getClass().getDeclaredMethod("clear");
            clear.setAccessible(true);
            synchronized (queue) {
                clear.invoke(queue);
            }
        }
    }

    /** The task queues of the app's java.util.Timer threads. */
    private static List<Object> timerQueues() throws ReflectiveOperationException {
        List<Object> queues = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("java.util.TimerThread")) {
                Field queueField = thread.getClass().getDeclaredField("queue");
                queueField.setAccessible(true);
                queues.add(queueField.get(thread));
            }
        }
        return queues;
    }

    /** Whether no java.util.Timer task of the app is pending. */
    protected static boolean timersDone() {
        try {
            for (Object queue : timerQueues()) {
                Method isEmpty = queue.getClass().getDeclaredMethod("isEmpty");
                isEmpty.setAccessible(true);
                synchronized (queue) {
                    if (!(Boolean) isEmpty.invoke(queue)) {
                        return false;
                    }
                }
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected SharedPrefManager prefs() {
        return SharedPrefManager.getInstance(app);
    }

    protected String str(int id) {
        return app.getString(id);
    }

    /** Wi-Fi radio on or off, and connected to a network or not. */
    protected void setWifi(boolean enabled, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enabled);
    }

    /** Signs a user in as the sign-in screen does. */
    protected void signIn(String email) {
        String uid = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret").getResult().getUser().getUid();
        prefs().saveUserUID(uid);
        prefs().saveUserEmail(email);
    }

    protected ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return main;
    }

    /**
     * A signed-in user whose app knows the bridge (its address and a granted user name) starts the
     * app; the service reconnects once it has loaded the user's data. Returns once the rooms are
     * loaded, the notification is up and the app's worker threads are done.
     */
    protected ActivityController<MainActivity> startConnected() {
        signIn("ann@example.com");
        prefs().setLastConnectedIPAddress(BridgeStandIn.address());
        prefs().saveLastSelectedBridgeUserName("granted-user");
        ActivityController<MainActivity> main = startMain();
        waitUntil("bridge connected, rooms loaded, notification up", 15000, () ->
                prefs().getBoolean(str(R.string.hueBridgeIsConnectedBool))
                        && service(BridgeDataService.class).getHueData().getAllGroups().size() == 2
                        && notification() != null);
        quiet();
        return main;
    }

    /** Waits until no thread but the test's runs the app's code (its worker threads and timers). */
    protected void quiet() {
        Thread me = Thread.currentThread();
        waitUntil("the app's worker threads to finish", 10000, () -> Thread.getAllStackTraces().entrySet().stream()
                .noneMatch(e -> e.getKey() != me && Arrays.stream(e.getValue())
                        .anyMatch(f -> f.getClassName().startsWith("com.gmail.beuz.notifihue"))));
    }

    /** The ongoing notification (id 11987), or null. */
    protected Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11987);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : (T) controller.get();
    }

    /** Delivers what the app started or stopped, then runs the main looper, until nothing is left. */
    protected void settle() {
        ShadowApplication shadowApp = shadowOf(app);
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            endStoppedServices();
            Intent started = shadowApp.getNextStartedService();
            Intent stopped = started == null ? shadowApp.getNextStoppedService() : null;
            int binds = shadowApp.getBoundServiceConnections().size() + shadowApp.getUnboundServiceConnections().size();
            if (started != null && started.getAction() == null && binds > bindsSeen) {
                // Robolectric lists a bindService intent among the started ones: a bind creates
                // the service if needed and hands over its binder, with no onStartCommand.
                bindsSeen++;
                create(started);
            } else if (started != null) {
                deliverStart(started);
            } else if (stopped != null) {
                stop(stopped.getComponent());
            } else {
                return;
            }
        }
    }

    /**
     * A service that stopped itself is destroyed once nothing binds it: the job service at once,
     * BridgeDataService when no screen is bound to it.
     */
    private void endStoppedServices() {
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(type).get()).isStoppedBySelf()
                    && (type == ScheduledJobService.class || shadowOf(app).getBoundServiceConnections().isEmpty())) {
                stop(new ComponentName(app, type));
            }
        }
    }

    private void deliverStart(Intent intent) {
        endStoppedServices();
        ServiceController<? extends Service> controller = create(intent);
        if (controller != null) {
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private ServiceController<? extends Service> create(Intent intent) {
        Class<?> type = classOf(intent.getComponent());
        if (type == null) {
            return null;
        }
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
            services.put(type, controller);
            if (type == BridgeDataService.class) {
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BridgeDataService.class),
                        controller.get().onBind(intent));
            }
        }
        return controller;
    }

    private void stop(ComponentName component) {
        Class<?> type = classOf(component);
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    private static Class<?> classOf(ComponentName component) {
        if (component == null) {
            return null;
        }
        if (component.getClassName().equals(BridgeDataService.class.getName())) {
            return BridgeDataService.class;
        }
        if (component.getClassName().equals(ScheduledJobService.class.getName())) {
            return ScheduledJobService.class;
        }
        return null;
    }

    /** Lets time pass on the main looper (delayed posts of the app and the bridge). */
    protected void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Waits for the app's worker threads and timers, doing the system's part meanwhile. */
    protected void waitUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for: " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity the app started last, or null. */
    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /** The rows of a tab's list on screen, each as name|details|on or off. */
    protected List<String> rows(DragListView list) {
        advance(500);
        RecyclerView rv = list.getRecyclerView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; rv.getLayoutManager().findViewByPosition(i) != null; i++) {
            View row = rv.getLayoutManager().findViewByPosition(i);
            rows.add(((TextView) row.findViewById(R.id.room_name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.room_details)).getText() + "|"
                    + (row.findViewById(R.id.room_state).getVisibility() == View.VISIBLE ? "on" : "off"));
        }
        return rows;
    }

    /** Presses the row's grab handle, moves it over the other row and lets go. */
    protected void drag(DragListView list, int from, int to) {
        RecyclerView rv = list.getRecyclerView();
        View a = rv.getLayoutManager().findViewByPosition(from), b = rv.getLayoutManager().findViewByPosition(to);
        float x = a.findViewById(R.id.iv_drag).getLeft() + 10, y0 = a.getTop() + a.getHeight() / 2f;
        float y1 = b.getTop() + b.getHeight() * (to > from ? 0.9f : 0.1f);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
            advance(20);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y1, 0));
        advance(1000);
    }

    /** Opens the row's menu and picks the item with this title. */
    protected void menu(DragListView list, int row, int title) {
        list.getRecyclerView().getLayoutManager().findViewByPosition(row).findViewById(R.id.ivContextOptions).performClick();
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(str(title))) {
                items.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        fail("The menu has no " + str(title));
    }

    /** How many of the notification's brightness bar segments show. */
    protected static int segments(View v) {
        int shown = 0;
        for (int i = 0; i <= 10; i++) {
            int id = v.getResources().getIdentifier("ivBrightnessBarBackgroundOn" + i, "id", v.getContext().getPackageName());
            shown += v.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    /** The filter that the notification's setColorFilter(colour) gives an ImageView. */
    protected static PorterDuffColorFilter tint(int colour) {
        return new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
    }
}
