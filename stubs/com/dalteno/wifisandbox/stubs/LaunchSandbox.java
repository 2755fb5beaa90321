/*
 * Launches the activity and idles the main looper for one second. It then prints the toolbar
 * title, each menu item with its check, the list rows and the latest dialog's title, and tears
 * everything down.
 */
package com.dalteno.wifisandbox.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalteno.wifisandbox.R;
import com.dalteno.wifisandbox.WifiSandboxActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Starts the app: WifiSandboxActivity launched under Robolectric, with ShadowWifiP2pRadio as the
 * Wi-Fi P2P radio, and prints what it shows. Run it with: mvn -q test -Dtest=LaunchSandbox
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchSandbox {
    @Test
    public void launch() {
        ActivityController<WifiSandboxActivity> controller =
            Robolectric.buildActivity(WifiSandboxActivity.class).setup();
        WifiSandboxActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Toolbar actionBar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        System.out.println("Action bar: " + actionBar.getTitle());
        Menu menu = actionBar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  menu: " + menu.getItem(i).getTitle()
                + (menu.getItem(i).isChecked() ? " (checked)" : ""));
        }
        ListAdapter list = ((ListView) activity.findViewById(R.id.sandbox_device_list)).getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("List: " + list.getItem(i));
        }
        System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        controller.pause().stop().destroy();
    }
}
