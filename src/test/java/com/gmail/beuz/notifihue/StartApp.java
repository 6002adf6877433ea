package com.gmail.beuz.notifihue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.gmail.beuz.notifihue.Activities.MainActivity;
import com.gmail.beuz.notifihue.Controller.BridgeDataService;
import com.gmail.beuz.notifihue.Model.Group;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app as Android would (under Robolectric), prints what the main screen shows
 * and writes a picture of it to target/main-screen.png. Asserts nothing; run it by name:
 * mvn -q test -Dtest=StartApp (add -Dstart.connected=true for a signed-in user with a known bridge)
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends SystemPart {

    @Test
    public void start() throws Exception {
        // -Dstart.connected=true: a returning user whose phone knows the bridge.
        MainActivity main = (Boolean.getBoolean("start.connected") ? startConnected() : startMain()).get();
        advance(2500);

        StringBuilder out = new StringBuilder("\n=== NotifiHue main screen ===\n");
        out.append("Title: ").append(main.getTitle()).append('\n');
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.append("Tab ").append(i + 1).append(": ").append(tabs.getTabAt(i).getText()).append('\n');
        }
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            out.append("Menu: ").append(menu.getItem(i).getTitle()).append('\n');
        }
        View root = main.getWindow().getDecorView();
        TextView snackbarText = root.findViewById(android.support.design.R.id.snackbar_text);
        if (snackbarText != null && snackbarText.isShown()) {
            out.append("Snackbar: ").append(snackbarText.getText()).append('\n');
        }

        if (notification() != null) {
            Group room = service(BridgeDataService.class).getHueData().getAllGroups().get(prefs().getCurrentlySelectedGroup());
            out.append("Notification: up, room ").append(room == null ? "none" : room.getGroupName()).append('\n');
        }

        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/main-screen.png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.append("Picture: ").append(file.getAbsolutePath()).append('\n');
        System.out.println(out);
    }
}
