/*
 * Exercises WifiSandboxActivity under Robolectric, with ShadowWifiP2pRadio as its Wi-Fi P2P
 * manager. The tests script that radio's peers, pending connect and next failure. They fake the
 * framework's P2P broadcasts by sending intents and idling the main looper. Every launch goes
 * through launch(), which records the controller so stopActivities() can tear it down and then
 * wait, in real time, until PORT is free. Assertions read the toolbar menu, device list, dialogs
 * and toasts, and some tests use real loopback datagrams to play the other device.
 */
package com.dalteno.wifisandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalteno.wifisandbox.stubs.ShadowWifiP2pRadio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WifiSandboxActivityTest {
    /**
     * The UDP port the activity's node binds: tests send ip-req to it and expect the connection
     * check to come from it.
     */
    private static final int PORT = 4971;
    /**
     * Given as the group owner's address in every connected broadcast, so the activity's UDP
     * traffic stays on this machine.
     */
    private static final String LOOPBACK = "127.0.0.1";
    private static final String PEER_MAC = "aa:bb:cc:dd:ee:01";
    private static final String MY_MAC = "aa:bb:cc:dd:ee:02";

    /**
     * Every controller a test builds, so teardown still happens when an assertion fails partway
     * through.
     */
    private final List<ActivityController<WifiSandboxActivity>> started = new ArrayList<>();

    private WifiSandboxActivity launch() {
        // setup() takes the activity through create, start, resume and visible; idling afterwards
        // lets the work it posted run.
        ActivityController<WifiSandboxActivity> controller =
            Robolectric.buildActivity(WifiSandboxActivity.class).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** Stops every activity the test started, then waits until the UDP node lets its port go. */
    @After
    public void stopActivities() throws InterruptedException {
        for (ActivityController<WifiSandboxActivity> controller : started) {
            // An activity that finished in onCreate, as in the unsupported-device test, is only
            // destroyed, never paused or stopped.
            if (!controller.get().isFinishing()) {
                controller.pause().stop();
            }
            controller.destroy();
        }
        // Cleared so that a test which calls this itself and then launches again is not torn down
        // twice by the @After run.
        started.clear();
        // Destroy gives no promise that the port is free on return, so this polls until a bind
        // succeeds; the next launch needs that port.
        waitFor(WifiSandboxActivityTest::portFree);
    }

    private static boolean portFree() {
        // A successful bind means the port is free; try-with-resources closes the probe at once so
        // the probe itself does not hold it.
        try (DatagramSocket socket = new DatagramSocket(PORT)) {
            return true;
        } catch (SocketException busy) {
            return false;
        }
    }

    private static void idle() {
        // Advances the paused main looper by 100 ms of fake time, running every task due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // Each round idles the looper so work posted back from background threads runs, then
            // sleeps 50 ms of real time to let those threads progress.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met within 10 s");
    }

    private static void broadcast(Intent intent) {
        // Idling right after sending lets the registered receivers run before the test asserts on
        // views.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    private static void broadcastThisDevice(String mac, int status) {
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device("me", mac, status, false, 0)));
    }

    private static void broadcastPeers(WifiP2pDevice... peers) {
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST,
                new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(peers)))));
    }

    private static void broadcastConnection(boolean connected, boolean isGroupOwner) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = connected;
        info.isGroupOwner = isGroupOwner;
        // Connected means a formed group whose owner is this machine; disconnected leaves the
        // owner address null.
        info.groupOwnerAddress = connected ? InetAddress.getByName(LOOPBACK) : null;
        // The NetworkInfo carries the matching state, type Wi-Fi P2P, subtype 0 and available set
        // to true.
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(
            connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI_P2P, 0, true,
            connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, networkInfo)
            .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
    }

    private static WifiP2pDevice device(String name, String mac, int status, boolean groupOwner, int wpsMethods) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = mac;
        device.status = status;
        // Bit 0x01 of groupCapability is the group-owner flag that WifiP2pDevice.isGroupOwner()
        // tests. wpsMethods is the WPS config bit mask; the row checks show 0x0008 for display,
        // 0x0080 for push button and 0x0100 for keypad.
        device.groupCapability = groupOwner ? 0x01 : 0;
        device.wpsConfigMethodsSupported = wpsMethods;
        return device;
    }

    private static ShadowWifiP2pRadio radio(Context context) {
        // The manager the activity gets is shadowed by ShadowWifiP2pRadio, and extracting that
        // shadow lets a test arm the next action's failure.
        return Shadow.extract(context.getSystemService(Context.WIFI_P2P_SERVICE));
    }

    private static Menu menu(WifiSandboxActivity activity) {
        // The support Toolbar acts as the action bar, so the options menu is read from it.
        Toolbar actionBar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return actionBar.getMenu();
    }

    private static void select(WifiSandboxActivity activity, int itemId) {
        // Invokes the item as a tap would, with no flags, then idles so any dialog, toast or radio
        // call it causes has happened.
        menu(activity).performIdentifierAction(itemId, 0);
        idle();
    }

    private static ListView deviceList(WifiSandboxActivity activity) {
        return activity.findViewById(R.id.sandbox_device_list);
    }

    private static void clickPeer(WifiSandboxActivity activity, int position) {
        // Reset first so getLatestAlertDialog() stays null unless this very click opened a dialog,
        // which the no-dialog assertion relies on.
        ShadowAlertDialog.reset();
        shadowOf(deviceList(activity)).performItemClick(position);
        idle();
    }

    /** Clicks the first peer and its dialog's Connect button. */
    private static void connectToFirstPeer(WifiSandboxActivity activity) {
        clickPeer(activity, 0);
        // Needs a peer at row 0, so that the click opens the peer dialog whose positive button is
        // Connect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static CharSequence text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText();
    }

    private static CharSequence text(WifiSandboxActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static int color(WifiSandboxActivity activity, int id) {
        return color(activity.getWindow().getDecorView(), id);
    }

    private static int color(View root, int id) {
        return ((TextView) root.findViewById(id)).getCurrentTextColor();
    }

    private static CharSequence dialogMessage() {
        // Only valid while the latest dialog is a ProgressDialog, as during discovery or
        // connecting; any other kind fails the cast.
        return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage();
    }

    @Test
    public void launchShowsDiscoverEntryAndGuideOnlyOnFirstRun() throws InterruptedException {
        WifiSandboxActivity activity = launch();
        ListView list = deviceList(activity);
        // With no peers, the list holds one plain string row, and clicking that row starts
        // discovery.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Discover peers", list.getAdapter().getItem(0));
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("How to connect", shadowOf(guide).getTitle());
        assertNotNull(activity.getSupportActionBar());

        // Tears the first activity down and waits for the port so the second launch can bind it;
        // stored state survives within a test, so the second launch is no longer a first run.
        stopActivities();
        // Cleared so the null check sees only dialogs from the second launch.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deviceWithoutWifiP2pToastsAndFinishes() {
        ActivityController<WifiSandboxActivity> controller = Robolectric.buildActivity(WifiSandboxActivity.class);
        started.add(controller);
        // The service is removed before create(), so the activity finds no Wi-Fi P2P manager when
        // it starts.
        ShadowContextImpl context = Shadow.extract(controller.get().getBaseContext());
        context.removeSystemService(Context.WIFI_P2P_SERVICE);
        controller.create();
        assertEquals("Wi-Fi P2P is not supported on this device", ShadowToast.getTextOfLatestToast());
        // It finishes from onCreate, which is why stopActivities() skips pause and stop for it.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void wifiStateShowsEnabledDisabledOrUnknownCode() {
        WifiSandboxActivity activity = launch();
        // Each row is {state sent, colour expected}; 7 is neither enabled nor disabled, so it
        // shows as unknown with its number, in yellow.
        int[][] cases = {
            {WifiP2pManager.WIFI_P2P_STATE_ENABLED, Color.GREEN},
            {WifiP2pManager.WIFI_P2P_STATE_DISABLED, Color.RED},
            {7, Color.YELLOW}};
        String[] texts = {"enabled", "disabled", "unknown (7)"};
        for (int i = 0; i < cases.length; i++) {
            broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, cases[i][0]));
            assertEquals(texts[i], text(activity, R.id.wifi_status).toString());
            assertEquals(cases[i][1], color(activity, R.id.wifi_status));
        }
    }

    @Test
    public void thisDeviceShowsNameAddressTypeAndStatusInItsColour() {
        WifiSandboxActivity activity = launch();
        WifiP2pDevice me = device("phone", MY_MAC, WifiP2pDevice.AVAILABLE, false, 0);
        // These two strings show joined as primary / secondary in dev_type.
        me.primaryDeviceType = "10-0050F204-5";
        me.secondaryDeviceType = "1-0050F204-1";
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, me));
        assertEquals("phone", text(activity, R.id.dev_name).toString());
        assertEquals(MY_MAC, text(activity, R.id.dev_address).toString());
        assertEquals("10-0050F204-5 / 1-0050F204-1", text(activity, R.id.dev_type).toString());

        // Each row is {status, colour}; failed and unavailable share red, and 9, a status the
        // activity does not name, shows as unknown in black.
        int[][] cases = {
            {WifiP2pDevice.AVAILABLE, Color.BLUE}, {WifiP2pDevice.CONNECTED, Color.GREEN},
            {WifiP2pDevice.FAILED, Color.RED}, {WifiP2pDevice.INVITED, Color.YELLOW},
            {WifiP2pDevice.UNAVAILABLE, Color.RED}, {9, Color.BLACK}};
        String[] texts = {"available", "connected", "failed", "invited", "unavailable", "unknown (9)"};
        for (int i = 0; i < cases.length; i++) {
            broadcastThisDevice(MY_MAC, cases[i][0]);
            assertEquals(texts[i], text(activity, R.id.dev_status).toString());
            assertEquals(cases[i][1], color(activity, R.id.dev_status));
        }
    }

    @Test
    public void discoveryShowsProgressThenPeerBroadcastListsPeersWithCapabilities() {
        WifiSandboxActivity activity = launch();
        ListView list = deviceList(activity);
        // Row 0 is the Discover peers entry; clicking it starts discovery and opens a progress
        // dialog.
        shadowOf(list).performItemClick(0);
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Discovering peers…", dialogMessage().toString());

        // The peers broadcast closes that dialog, shows a toast, and replaces the single entry
        // with one row per device.
        broadcastPeers(
            device("owner", PEER_MAC, WifiP2pDevice.AVAILABLE, true, 0x0008 | 0x0080),
            device("client", MY_MAC, WifiP2pDevice.AVAILABLE, false, 0x0100));
        assertFalse(progress.isShowing());
        assertTrue(ShadowToast.showedToast("Peer list received"));
        assertEquals(2, list.getAdapter().getCount());

        // The device list keeps no order.
        int ownerRow = "owner".equals(((WifiP2pDevice) list.getAdapter().getItem(0)).deviceName) ? 0 : 1;
        View owner = list.getAdapter().getView(ownerRow, null, list);
        assertEquals("owner", text(owner, R.id.devitem_name).toString());
        assertEquals(PEER_MAC, text(owner, R.id.devitem_address).toString());
        assertEquals(View.VISIBLE, owner.findViewById(R.id.devitem_is_group_owner).getVisibility());
        assertCapability(owner, R.id.cap_wps_display, true);
        assertCapability(owner, R.id.cap_wps_keypad, false);
        assertCapability(owner, R.id.cap_wps_pbc, true);
        // Passing the owner's row as convertView checks that a reused row is rebound: the
        // group-owner badge and capability styles must be reset, not carried over.
        View client = list.getAdapter().getView(1 - ownerRow, owner, list);
        assertEquals("client", text(client, R.id.devitem_name).toString());
        assertEquals(View.INVISIBLE, client.findViewById(R.id.devitem_is_group_owner).getVisibility());
        assertCapability(client, R.id.cap_wps_display, false);
        assertCapability(client, R.id.cap_wps_keypad, true);

        // An empty peer list leaves the two rows in place.
        broadcastPeers();
        assertEquals(2, list.getAdapter().getCount());
    }

    private static void assertCapability(View row, int id, boolean supported) {
        TextView word = row.findViewById(id);
        // A supported method is green and fake-bold with no strike-through; an unsupported one is
        // gray and struck through.
        assertEquals(supported ? Color.GREEN : Color.GRAY, word.getCurrentTextColor());
        assertEquals(supported, (word.getPaintFlags() & Paint.FAKE_BOLD_TEXT_FLAG) != 0);
        assertEquals(!supported, (word.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void discoveryFailureToastsReasonOrUnknownPastTheList() {
        WifiSandboxActivity activity = launch();
        // Armed before each select, since it applies to the radio's next action.
        radio(activity).setNextActionFailure(WifiP2pManager.BUSY);
        select(activity, R.id.action_discover_peers);
        assertTrue(ShadowToast.showedToast("Peer discovery failed: framework busy"));
        // 4 lies beyond the reasons the activity names, so its toast falls back to unknown error.
        radio(activity).setNextActionFailure(4);
        select(activity, R.id.action_discover_peers);
        assertTrue(ShadowToast.showedToast("Peer discovery failed: unknown error"));
    }

    @Test
    public void wpsChoiceIsCheckedStoredAndRestoredAfterRestart() throws InterruptedException {
        WifiSandboxActivity activity = launch();
        // Push button is the WPS method checked on a first launch.
        assertTrue(menu(activity).findItem(R.id.wps_pbc).isChecked());
        select(activity, R.id.wps_keypad);
        assertTrue(menu(activity).findItem(R.id.wps_keypad).isChecked());
        assertFalse(menu(activity).findItem(R.id.wps_pbc).isChecked());

        // After a full teardown, the new activity restores the keypad choice.
        stopActivities();
        Menu menu = menu(launch());
        assertTrue(menu.findItem(R.id.wps_keypad).isChecked());
        assertFalse(menu.findItem(R.id.wps_pbc).isChecked());
    }

    @Test
    public void connectAsksRadioWithChosenWpsAndCancelCancelsIt() {
        // Set before launch, so the list holds this peer at row 0 without any discovery broadcast.
        ShadowWifiP2pRadio.setPeers(device("peer", PEER_MAC, WifiP2pDevice.AVAILABLE, false, 0));
        WifiSandboxActivity activity = launch();
        select(activity, R.id.wps_display);
        clickPeer(activity, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("peer", shadowOf(dialog).getTitle());
        Button connect = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Connect", connect.getText().toString());
        connect.performClick();
        idle();

        // The radio keeps the config of a connect still in progress. It holds the clicked address,
        // DISPLAY as WPS setup, and 15, the top of the 0 to 15 group-owner intent range.
        WifiP2pConfig config = ShadowWifiP2pRadio.getPendingConnect();
        assertEquals(PEER_MAC, config.deviceAddress);
        assertEquals(WpsInfo.DISPLAY, config.wps.setup);
        assertEquals(15, config.groupOwnerIntent);
        assertEquals("Connecting to " + PEER_MAC + "…", dialogMessage().toString());
        // Cancelling the connecting dialog cancels the connect, so no pending config is left.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertNull(ShadowWifiP2pRadio.getPendingConnect());

        // With the failure armed, this connect shows a toast with the reason instead.
        radio(activity).setNextActionFailure(WifiP2pManager.P2P_UNSUPPORTED);
        connectToFirstPeer(activity);
        assertTrue(ShadowToast.showedToast("Connect failed: Wi-Fi P2P unsupported"));
    }

    @Test
    public void connectionChangeShowsGroupOwnerOrDisconnectedAndClosesConnectingDialog() throws Exception {
        ShadowWifiP2pRadio.setPeers(device("peer", PEER_MAC, WifiP2pDevice.AVAILABLE, false, 0));
        WifiSandboxActivity activity = launch();
        connectToFirstPeer(activity);
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());

        // Connected as group owner: the connecting dialog closes, and this device's IP is the
        // owner address itself.
        broadcastConnection(true, true);
        assertFalse(connecting.isShowing());
        assertEquals("group owner", text(activity, R.id.connection_status).toString());
        assertEquals(Color.GREEN, color(activity, R.id.connection_status));
        assertEquals(LOOPBACK, text(activity, R.id.connection_group_owner).toString());
        assertEquals(LOOPBACK, text(activity, R.id.dev_ip_address).toString());

        // On disconnect, both addresses fall back to n/a.
        broadcastConnection(false, false);
        assertEquals("disconnected", text(activity, R.id.connection_status).toString());
        assertEquals("n/a", text(activity, R.id.connection_group_owner).toString());
        assertEquals("n/a", text(activity, R.id.dev_ip_address).toString());
    }

    @Test
    public void clientLearnsItsOwnIpFromGroupOwnerOverUdp() throws Exception {
        WifiSandboxActivity activity = launch();
        broadcastThisDevice(MY_MAC, WifiP2pDevice.CONNECTED);
        // The group owner is this machine, so the device answers its own ip-req.
        broadcastConnection(true, false);
        assertEquals("connected", text(activity, R.id.connection_status).toString());
        assertEquals(Color.GREEN, color(activity, R.id.connection_status));
        // The IP comes back through the UDP node's threads, so the test waits for it in real time
        // rather than asserting at once.
        waitFor(() -> LOOPBACK.equals(text(activity, R.id.dev_ip_address).toString()));
    }

    @Test
    public void testConnectionChecksGroupOwnerPeerAndBothSidesReport() throws Exception {
        ShadowWifiP2pRadio.setPeers(device("owner", PEER_MAC, WifiP2pDevice.CONNECTED, true, 0));
        WifiSandboxActivity activity = launch();
        broadcastThisDevice(MY_MAC, WifiP2pDevice.CONNECTED);
        // Before any connection broadcast there is no owner address, and clicking the peer opens
        // no dialog.
        clickPeer(activity, 0);
        assertNull("no dialog without connection info", ShadowAlertDialog.getLatestAlertDialog());

        broadcastConnection(true, false);
        clickPeer(activity, 0);
        Button test = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Test connection", test.getText().toString());
        // The check goes to the owner's address and PORT, which is this device's own node. So both
        // the toast for the receiving side and the sender's verification toast appear.
        test.performClick();
        waitFor(() -> ShadowToast.showedToast("Connection check requested by /" + LOOPBACK + ":" + PORT)
            && ShadowToast.showedToast("Connection verified"));
    }

    @Test
    public void clientPeerGetsTestButtonOnlyOnceItsIpRequestIsRecorded() throws Exception {
        // Here this device is group owner and the peer is a client, whose address the owner learns
        // only from that client's ip-req.
        ShadowWifiP2pRadio.setPeers(device("client", PEER_MAC, WifiP2pDevice.CONNECTED, false, 0));
        WifiSandboxActivity activity = launch();
        broadcastThisDevice(MY_MAC, WifiP2pDevice.CONNECTED);
        broadcastConnection(true, true);
        clickPeer(activity, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The test button stays hidden while that client's IP is unknown.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName(LOOPBACK))) {
            peer.setSoTimeout(3000);
            // A plain-text request naming the peer's MAC; the owner answers with ip-rep and an
            // address, loopback here.
            byte[] request = ("ip-req " + PEER_MAC).getBytes();
            peer.send(new DatagramPacket(request, request.length, InetAddress.getByName(LOOPBACK), PORT));
            // 64 bytes holds the reply; getLength() trims the unused rest.
            DatagramPacket reply = new DatagramPacket(new byte[64], 64);
            peer.receive(reply);
            assertEquals("ip-rep " + LOOPBACK, new String(reply.getData(), 0, reply.getLength()));
        }
        // The group owner records the MAC just after it sends the reply.
        waitFor(() -> {
            // Each round clicks again to get a fresh dialog, whose buttons reflect whether the MAC
            // is recorded yet.
            clickPeer(activity, 0);
            Button test = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL);
            return test.getVisibility() == View.VISIBLE;
        });
    }

    @Test
    public void disconnectRemovesGroupOnlyWhenConnectedAndToastsFailure() {
        WifiSandboxActivity activity = launch();
        // The first select happens while this device is not reported connected, so no toast
        // appears, and the armed failure still applies once the device is connected.
        radio(activity).setNextActionFailure(WifiP2pManager.BUSY);
        select(activity, R.id.action_disconnect);
        assertFalse(ShadowToast.showedToast("Disconnect failed: framework busy"));

        broadcastThisDevice(MY_MAC, WifiP2pDevice.CONNECTED);
        select(activity, R.id.action_disconnect);
        assertTrue(ShadowToast.showedToast("Disconnect failed: framework busy"));
    }

    @Test
    public void createGroupToastsFailureReason() {
        WifiSandboxActivity activity = launch();
        // A successful group creation shows no toast at all.
        select(activity, R.id.action_create_group);
        assertEquals(0, ShadowToast.shownToastCount());
        radio(activity).setNextActionFailure(WifiP2pManager.NO_SERVICE_REQUESTS);
        select(activity, R.id.action_create_group);
        assertTrue(ShadowToast.showedToast("Create group failed: no service requests"));
    }

    @Test
    public void guideMenuItemShowsGuide() {
        WifiSandboxActivity activity = launch();
        ShadowAlertDialog.reset();
        select(activity, R.id.action_show_guide);
        assertEquals("How to connect", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void stopUnregistersReceiversStoresPreferencesAndFreesPort() throws InterruptedException {
        WifiSandboxActivity activity = launch();
        // Picks label WPS, then stops the activity without destroying it.
        select(activity, R.id.wps_label);
        started.get(0).pause().stop();

        // After stop the receivers are unregistered, so this state change leaves the status text
        // empty.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        assertEquals("", text(activity, R.id.wifi_status).toString());
        // The WPS choice is stored on stop under the key wps.
        assertEquals(WpsInfo.LABEL,
            PreferenceManager.getDefaultSharedPreferences(activity).getInt("wps", -1));
        waitFor(WifiSandboxActivityTest::portFree);
        // Destroyed and cleared here so the @After teardown does not handle this controller again.
        started.get(0).destroy();
        started.clear();
    }
}
