package com.dalteno.wifisandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiSandboxActivityTest {
    private final List<ActivityController<WifiSandboxActivity>> started = new ArrayList<>();

    private WifiSandboxActivity launch() {
        ActivityController<WifiSandboxActivity> controller =
            Robolectric.buildActivity(WifiSandboxActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    /** Stops every activity the test started, then waits until the UDP node lets its port go. */
    @After
    public void stopActivities() throws InterruptedException {
        for (ActivityController<WifiSandboxActivity> controller : started) {
            if (!controller.get().isFinishing()) {
                controller.pause().stop();
            }
            controller.destroy();
        }
        started.clear();
        for (int i = 0; i < 40; i++) {
            try (DatagramSocket socket = new DatagramSocket(4971)) {
                return;
            } catch (SocketException busy) {
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void launchShowsDiscoverEntryAndGuideOnlyOnFirstRun() throws InterruptedException {
        WifiSandboxActivity activity = launch();
        ListView list = activity.findViewById(R.id.sandbox_device_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Discover peers", list.getAdapter().getItem(0));
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(guide);
        assertEquals("How to connect", shadowOf(guide).getTitle());
        assertNotNull(activity.getSupportActionBar());

        stopActivities();
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deviceWithoutWifiP2pToastsAndFinishes() {
        ActivityController<WifiSandboxActivity> controller = Robolectric.buildActivity(WifiSandboxActivity.class);
        started.add(controller);
        ShadowContextImpl context = Shadow.extract(controller.get().getBaseContext());
        context.removeSystemService(Context.WIFI_P2P_SERVICE);
        controller.create();
        assertEquals("Wi-Fi P2P is not supported on this device", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }
}
