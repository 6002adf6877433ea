/*
 * Starts MainActivity and the sign-in screen under Robolectric and checks what the user meets at
 * start and around the account. That covers the three tabs and default preferences, the connection
 * snackbar driven by broadcasts, the link intents, signing in and out through the action-bar menu,
 * and the start-up message dialog. Broadcasts are sent with tellMain through the app's
 * Communication class, then time is advanced so delayed UI work runs. The sign-in and sign-out
 * tests check Firebase Authentication, the stored preferences, the bridge session, the
 * notification and the data held by BridgeDataService together, polling with waitUntil where
 * loading takes several steps. assertMenu and barMenu find the live action-bar menu by walking the
 * window's view tree.
 */
package com.gmail.beuz.notifihue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gmail.beuz.notifihue.Activities.MainActivity;
import com.gmail.beuz.notifihue.Activities.SignInActivity;
import com.gmail.beuz.notifihue.Broadcasting.Communication;
import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDBridge;
import com.gmail.beuz.notifihue.Controller.CRUD.CRUDGroup;
import com.gmail.beuz.notifihue.Model.Bridge;
import com.gmail.beuz.notifihue.Model.Group;
import com.gmail.beuz.notifihue.Model.GroupState;
import com.gmail.beuz.notifihue.PHBridge.PHHomeActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.philips.lighting.hue.sdk.BridgeStandIn;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHLightState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 (start), 2 (sign in), 3 (sign out), 16 (links) and MainActivity's start-up messages. */
public class StartAndAccountTest extends SystemPart {

    @Test
    public void startShowsTheTabsAndWritesTheDefaultsOnce() {
        MainActivity main = startMain().get();
        assertTrue(app instanceof NotifiHue);
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(str(R.string.txt_notification), tabs.getTabAt(0).getText());
        assertEquals(str(R.string.txtGroups), tabs.getTabAt(1).getText());
        assertEquals(str(R.string.txtScenes), tabs.getTabAt(2).getText());
        assertEquals(ContextCompat.getColor(app, R.color.notiBackgroundColor), prefs().getInt(str(R.string.notificationBackgroundColor)));
        assertEquals(Color.BLACK, prefs().getInt(str(R.string.notificationIconColor)));
        assertTrue(prefs().getBoolean(str(R.string.autoEnableNotificationBool)));

        // The user's own choices survive the next launch.
        prefs().saveInt(str(R.string.notificationIconColor), Color.RED);
        prefs().saveBoolean(str(R.string.autoEnableNotificationBool), false);
        // The second start runs the default-writing code again, which must leave values already
        // present untouched.
        startMain();
        assertEquals(Color.RED, prefs().getInt(str(R.string.notificationIconColor)));
        assertFalse(prefs().getBoolean(str(R.string.autoEnableNotificationBool)));
    }

    /**
     * The three forms: Wi-Fi off offers Enable, Wi-Fi on but not connected shows no action, and a
     * failed bridge connection offers to connect to the bridge.
     */
    @Test
    public void connectionSnackbarShowsItsThreeFormsAndGoesWhenConnected() {
        MainActivity main = startMain().get();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

        setWifi(false, false);
        tellMain(MainActivity.BC_MESSAGE_DISCONNECTED);
        assertEquals(str(R.string.txt_wifi_disabled), snackbarText(main));
        // The action view is looked up once and checked again after later messages, so the
        // snackbar's views are expected to be updated in place.
        TextView action = main.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(str(R.string.txtEnable), action.getText().toString());
        action.performClick();
        assertTrue(wifi.isWifiEnabled());

        setWifi(true, false);
        tellMain(MainActivity.BC_MESSAGE_DISCONNECTED);
        assertEquals(str(R.string.txt_wifi_no_connection), snackbarText(main));
        assertEquals(View.GONE, action.getVisibility());

        setWifi(true, true);
        tellMain(MainActivity.BC_MESSAGE_ERROR);
        assertEquals(str(R.string.txt_could_not_connect), snackbarText(main));
        assertEquals(str(R.string.txt_action_connect_to_bridge), action.getText().toString());
        action.performClick();
        // No bridge known yet: "connect" opens the bridge search.
        assertEquals(PHHomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // An error followed by connected must dismiss the snackbar, with a Connected toast shown
        // instead.
        tellMain(MainActivity.BC_MESSAGE_ERROR);
        tellMain(MainActivity.BC_MESSAGE_CONNECTED);
        assertNull(snackbarText(main));
        assertEquals(str(R.string.txtConnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newAppAndPrivacyPolicyOpenTheirPages() {
        // The button and the new_app menu item open the same store page as an ACTION_VIEW intent,
        // and the policy item opens the privacy page.
        MainActivity main = startMain().get();
        main.findViewById(R.id.btnNewApp).performClick();
        assertView("https://play.google.com/apps/testing/com.example.huecontrol", nextStartedActivity());
        shadowOf(main).clickMenuItem(R.id.new_app);
        assertView("https://play.google.com/apps/testing/com.example.huecontrol", nextStartedActivity());
        shadowOf(main).clickMenuItem(R.id.view_policy);
        assertView("https://policy.example/privacy", nextStartedActivity());
    }

    @Test
    public void signInStoresTheUserAndLoadsTheirData() {
        ActivityController<MainActivity> main = startMain();
        // Signed out, the menu offers sign in and hides sign out.
        assertMenu(main.get(), R.id.sign_in, R.id.sign_out);
        shadowOf(main.get()).clickMenuItem(R.id.sign_in);
        Intent intent = nextStartedActivity();
        assertEquals(SignInActivity.class.getName(), intent.getComponent().getClassName());
        // Main is paused and stopped as it would be behind the sign-in screen, so restart and
        // resume later run its return path.
        main.pause().stop();

        SignInActivity signIn = launch(SignInActivity.class, intent).get();
        EditText email = signIn.findViewById(R.id.etSignInEmail);
        EditText password = signIn.findViewById(R.id.etSignInPassword);
        password.setText("secret");
        signIn.findViewById(R.id.btnSignIn).performClick();
        // With no email the field shows an error, and nobody is signed in or stored, even with a
        // password given.
        assertEquals(str(R.string.sign_in_error_email_empty), email.getError().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(prefs().getUserUID());

        // Spaces around the email and capital letters are dropped: it is stored trimmed and in
        // lower case.
        email.setText(" Ann@Example.com ");
        signIn.findViewById(R.id.btnSignIn).performClick();
        settle();
        assertTrue(signIn.isFinishing());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, prefs().getUserUID());
        assertEquals("ann@example.com", prefs().getUserEmail());

        // The user's bridge and room are in the database; back on the main screen they load.
        Bridge bridge = new Bridge();
        // The bridge and a Kitchen room with id 7 are written for this uid, so the main screen has
        // something to load when it comes back; the bridge's id, its database key, is set equal to
        // its bridgeId.
        bridge.userId = uid;
        bridge.id = bridge.bridgeId = "bridge-1";
        bridge.bridgeUserName = "granted-user";
        bridge.save(new CRUDBridge());
        new Group(app, uid, "bridge-1", "7", 0, "Kitchen", Collections.singletonList("1"),
                new GroupState(new PHLightState(), Color.WHITE), PHGroup.PHGroupClass.CLASS_KITCHEN).save(new CRUDGroup());
        main.restart().resume();
        // Binding the service is asynchronous, so the test polls until it is bound instead of
        // assuming it is ready after resume.
        waitUntil("service bound", 5000, () -> main.get().getBridgeDataService() != null);

        BridgeDataService service = service(BridgeDataService.class);
        assertEquals(service, main.get().getBridgeDataService());
        assertEquals("bridge-1", prefs().getSelectedBridgeUid());
        assertEquals("Kitchen", service.getHueData().getAllGroups().get("7").getGroupName());
        // The one loaded room, Kitchen's id 7, becomes the selected group.
        assertEquals("7", prefs().getCurrentlySelectedGroup());
        assertMenu(main.get(), R.id.sign_out, R.id.sign_in);
    }

    @Test
    public void signOutAfterConfirmingDisconnectsAndClearsTheDataAndSigningInAgainBringsThemBack() {
        ActivityController<MainActivity> controller = startConnected();
        MainActivity main = controller.get();
        BridgeDataService service = main.getBridgeDataService();
        assertNotNull(service);

        shadowOf(main).clickMenuItem(R.id.sign_out);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.confirm_sign_out), shadowOf(confirm).getMessage().toString());
        // Cancelling the confirmation must leave the user signed in and the notification up,
        // checked once time has been advanced by 1500.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        advance(1500);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNotNull(notification());

        shadowOf(main).clickMenuItem(R.id.sign_out);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(prefs().getBoolean(str(R.string.hueBridgeIsConnectedBool)));
        assertFalse(BridgeStandIn.device().hasSession(BridgeStandIn.address()));
        assertNull(notification());
        // A further 1000 passes so delayed work has run; the loaded groups and lights must then be
        // cleared and the notification must not come back.
        advance(1000);
        assertTrue(service.getHueData().getAllGroups().isEmpty());
        assertTrue(service.getHueData().getAllLights().isEmpty());
        assertNull(notification());
        assertMenu(main, R.id.sign_in, R.id.sign_out);

        // Signing in again without leaving the app: the bound service loads the data and reconnects;
        // another user gets the bridge's rooms as their own.
        signInAgain(controller, "ann@example.com");
        // The same sign-out flow runs between the two sign-ins, so the second user starts from a
        // signed-out state.
        shadowOf(main).clickMenuItem(R.id.sign_out);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(1500);
        signInAgain(controller, "bob@example.com");
    }

    /** Sign out chosen at once after the start, before the service is bound. */
    @Test
    public void signOutBeforeTheServiceIsBoundSignsOut() {
        signIn("ann@example.com");
        // setup() runs create through resume without waiting for the service to bind, so sign-out
        // runs while getBridgeDataService may still be null.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.sign_out);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(1500);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(notification());
        assertMenu(main, R.id.sign_in, R.id.sign_out);
    }

    /**
     * Pauses and stops the live main screen, signs in through the SignInActivity it started, then
     * brings main back and waits up to 15000 for a connected bridge, two rooms and the
     * notification, whichever email is used.
     */
    private void signInAgain(ActivityController<MainActivity> main, String email) {
        shadowOf(main.get()).clickMenuItem(R.id.sign_in);
        main.pause().stop();
        SignInActivity signIn = launch(SignInActivity.class, nextStartedActivity()).get();
        ((EditText) signIn.findViewById(R.id.etSignInEmail)).setText(email);
        ((EditText) signIn.findViewById(R.id.etSignInPassword)).setText("secret");
        signIn.findViewById(R.id.btnSignIn).performClick();
        main.restart().resume();
        waitUntil("bridge connected, rooms loaded, notification up", 15000, () ->
                prefs().getBoolean(str(R.string.hueBridgeIsConnectedBool))
                        && main.get().getBridgeDataService().getHueData().getAllGroups().size() == 2 && notification() != null);
        assertMenu(main.get(), R.id.sign_out, R.id.sign_in);
    }

    /**
     * A start-up message needs the error flag for its dialog (the dialog itself:
     * BridgeConnectionTest), and it shows once: coming back to the screen does not show it again.
     */
    @Test
    public void startUpMessageNeedsTheErrorFlagAndShowsOnlyOnce() {
        // A message without the error flag opens no dialog.
        launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra(MainActivity.UPDATE_FOR_MAIN, "Hello"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // BC_MESSAGE_CONNECTED opens no dialog even with the error flag set.
        Intent connected = new Intent(app, MainActivity.class)
                .putExtra(MainActivity.UPDATE_FOR_MAIN, MainActivity.BC_MESSAGE_CONNECTED).putExtra(str(R.string.is_error), true);
        launch(MainActivity.class, connected);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Intent failed = new Intent(app, MainActivity.class)
                .putExtra(MainActivity.UPDATE_FOR_MAIN, "No bridge found").putExtra(str(R.string.is_error), true);
        // Only an error text with the flag opens a dialog, showing that text.
        ActivityController<MainActivity> main = launch(MainActivity.class, failed);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No bridge found", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK, leaving and coming back must not open another dialog: the latest dialog is
        // still the same object.
        main.pause().stop().restart().resume();
        advance(1000);
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A message to MainActivity as the service sends it; the snackbar is posted 2 s later. */
    private void tellMain(String message) {
        // The extra payload is null; advancing 2500 covers the 2 s delay with some margin.
        new Communication(app).sendBroadcast(message, null, MainActivity.UPDATE_FOR_MAIN);
        advance(2500);
    }

    private static String snackbarText(MainActivity main) {
        TextView text = main.findViewById(android.support.design.R.id.snackbar_text);
        // Null when there is no snackbar view or it is not on screen, so a dismissed snackbar
        // reads as null.
        return text == null || !text.isShown() ? null : text.getText().toString();
    }

    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** The menu the action bar holds now. */
    private static void assertMenu(MainActivity main, int shown, int hidden) {
        // Idling the main looper first lets a pending menu rebuild run before the items are looked
        // up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Menu menu = barMenu(main.getWindow().getDecorView());
        assertNotNull(menu.findItem(shown));
        assertNull(menu.findItem(hidden));
    }

    private static Menu barMenu(View view) {
        // Depth-first search for the first ActionMenuView in the window, the action bar's menu;
        // null when there is none.
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        // The loop runs only for a ViewGroup; any other view ends its branch with no children to
        // visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = barMenu(((ViewGroup) view).getChildAt(i));
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }
}
