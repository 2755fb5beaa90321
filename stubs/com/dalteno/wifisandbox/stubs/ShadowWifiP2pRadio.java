package com.dalteno.wifisandbox.stubs;

import android.app.Application;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the Wi-Fi P2P radio, which Robolectric does not have: answers the WifiP2pManager
 * calls that Robolectric's own shadow leaves out. requestPeers gives the peers a test set (none
 * until then); discoverPeers, stopPeerDiscovery and cancelConnect answer their listener the way
 * Robolectric's connect does, with success or the reason given to setNextActionFailure. connect
 * keeps the pending connection's config until cancelConnect drops it.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRadio extends ShadowWifiP2pManager {
    private static ArrayList<WifiP2pDevice> peers = new ArrayList<>();
    private static WifiP2pConfig pendingConnect;
    /** The test run that the state above belongs to; a later test starts with none. */
    private static Application owner;

    private static void forgetEarlierTests() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            peers = new ArrayList<>();
            pendingConnect = null;
        }
    }

    public static void setPeers(WifiP2pDevice... devices) {
        forgetEarlierTests();
        peers = new ArrayList<>(Arrays.asList(devices));
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
        forgetEarlierTests();
        final ArrayList<WifiP2pDevice> devices = peers;
        // Peers come from setPeers rather than a scan, and reach the listener on the main looper
        // whatever channel is passed; Android throws IllegalArgumentException on a null channel,
        // while this stub ignores it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPeersAvailable(new WifiP2pDeviceList(devices));
            }
        });
    }

    /** The config of the connect that is pending in this test, or null. */
    public static WifiP2pConfig getPendingConnect() {
        forgetEarlierTests();
        return pendingConnect;
    }

    @Implementation
    @Override
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        forgetEarlierTests();
        pendingConnect = config;
        super.connect(channel, config, listener);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // Unlike Android, no discovery starts and no peers-changed broadcast follows; only the
        // listener is answered.
        answer(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        pendingConnect = null;
        answer(listener);
    }

    private void answer(WifiP2pManager.ActionListener listener) {
        ReflectionHelpers.callInstanceMethod(ShadowWifiP2pManager.class, this, "postActionListener",
            ClassParameter.from(WifiP2pManager.ActionListener.class, listener));
    }
}
