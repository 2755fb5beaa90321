/*
 * Runs a Wi-Fi P2P test screen that shows the radio state, the local device, the peer list and the
 * current connection, and lets the user discover peers, connect with a chosen WPS method, create a
 * group or remove it. onCreate finds the views and gets the P2P manager and channel. onStart
 * registers four broadcast receivers, asks for the known peers, restores preferences and opens a
 * UDP test node. onStop undoes this. The receivers store device and connection state in fields
 * that the dialogs read later. Once connected, peers exchange plain-text UDP messages on one fixed
 * port: "ip-req"/"ip-rep" lets a client learn its own address and lets the receiver record
 * MAC-to-IP pairs, and "connection-check" with its reply tests reachability.
 */
package com.dalteno.wifisandbox;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalteno.tinylink.DataListener;
import com.dalteno.tinylink.udp.UdpLink;
import com.dalteno.tinylink.udp.UdpNode;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WifiSandboxActivity extends AppCompatActivity {
    private static final String TAG = "sandbox";
    /**
     * Preference keys in the default SharedPreferences: the chosen WPS setup type and the flag
     * that shows the connection guide only on the first start.
     */
    private static final String KEY_WPS = "wps";
    private static final String KEY_IS_FIRST_RUN = "isFirstRun";
    /**
     * The same port is used for the local UdpNode and for every link to a peer, so each device
     * must run its node on this port to be reached.
     */
    private static final int TEST_NODE_PORT = 4971;

    /** List view */
    private ListView deviceListView;

    /** Wi-Fi status based on broadcasts received */
    private TextView wifiStatusView;

    /** Local device status */
    private TextView devNameView;
    private TextView devMacAddressView;
    private TextView devTypeView;
    private TextView deviceStatusView;

    /** IP address of the local device */
    private TextView devIpAddressView;

    /** Text views to show attributes of established connection */
    private TextView connectionStatusView;
    private TextView groupOwnerView;

    /** "Discover peers" action */
    private ListAdapter discoverPeersAdapter;

    /** Wi-Fi state and channel */
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel wifiP2pChannel;

    /** Indicates the type of WPS to use during connection setup */
    private int selectedWPS = WpsInfo.PBC;

    /** Local device state */
    private WifiP2pDevice thisDevice;

    /** Peer discovery progress indicator */
    private ProgressDialog peerDiscoveryProgress;

    /** Connection progress indicator */
    private ProgressDialog connectionProgress;

    /** Info about established connection. null if unknown or not connected */
    private WifiP2pInfo connectionInfo;

    /** Connection status is based on local device broadcasts (see WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).
     * true if connected, false if disconnected */
    private boolean isConnected = false;

    /** true for first time launch */
    private boolean isFirstRun = true;

    /** Test UDP listener and sender to exchange data after connected to Wifi P2P network */
    private UdpNode testNode;

    /** MAC - IP associations 
     * [String -> String]: [MAC Address -> IP Address]
     */
    private final Map<String, String> arpTable = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Runs on a client that is not group owner. It links to the owner's test node and sends
     * "ip-req" messages. The owner replies with "ip-rep <address>", the source address it saw.
     * testDataListener handles that reply and writes it into devIpAddressView. params[0] is the
     * owner's IP and params[1] an optional MAC that may be null.
     */
    private class RefreshMyIpTask extends AsyncTask<String, Void, Void> {
        public static final int RETRY_DELAY = 1000;
        public static final int MAX_RETRIES = 5;

        /**
         * Stays null when testNode is null or linkTo throws UnknownHostException; doInBackground
         * then sends nothing and returns at once.
         */
        private UdpLink link;
        private String ipAddress = null;

        @Override
        protected Void doInBackground(String... params) {
            String groupOwnerIpAddress = params[0];
            String macAddress = null;
            if (params.length > 1) {
                macAddress = params[1];
            }
            connectToGroupOwner(groupOwnerIpAddress);
            if (link != null) {
                // All MAX_RETRIES requests are sent whether or not a reply has arrived, so the
                // task runs for about 5 × 1000 ms = 5 seconds. Lost UDP datagrams are covered by
                // the repeats.
                for (int i=0; i < MAX_RETRIES; ++i) {
                    sendIpRequest(macAddress);
                    waitBeforeNextAttempt();
                }
            }
            return null;
        }

        private void connectToGroupOwner(String groupOwnerIpAddress) {
            if (testNode != null) {
                try {
                    link = testNode.linkTo(groupOwnerIpAddress + ":" + TEST_NODE_PORT);
                } catch (UnknownHostException e) {
                    // Ignore, link stays unset
                }
            }
        }

        private void sendIpRequest(String macAddress) {
            try {
                // Wire format is "ip-req" or "ip-req <address>" with one space between them,
                // because the receiving listener splits the message on single spaces.
                String msg = "ip-req";
                if (macAddress != null) {
                    // When a MAC was passed, the local device's address from thisDevice is
                    // appended. This is non-null here because a MAC is only passed when thisDevice
                    // was set.
                    msg += " " + thisDevice.deviceAddress;
                }
                link.send(msg);
            } catch (IOException e) {
                // Do nothing, will retry
            }
        }

        private void waitBeforeNextAttempt() {
            try {
                // An interrupt only cuts this wait short; the loop still sends every remaining
                // request.
                Thread.sleep(RETRY_DELAY);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (ipAddress != null) {
                devIpAddressView.setText(ipAddress);
            }
        }
    }

    /**
     * Views are looked up once here. onStart relies on them and on wifiP2pManager being set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wifi_sandbox);

        wifiStatusView = findViewById(R.id.wifi_status);

        devNameView = findViewById(R.id.dev_name);
        devMacAddressView = findViewById(R.id.dev_address);
        devTypeView = findViewById(R.id.dev_type);
        deviceStatusView = findViewById(R.id.dev_status);
        connectionStatusView = findViewById(R.id.connection_status);
        groupOwnerView = findViewById(R.id.connection_group_owner);
        devIpAddressView = findViewById(R.id.dev_ip_address);

        deviceListView = findViewById(R.id.sandbox_device_list);
        // The list first holds one "discover peers" entry, which starts discovery when tapped.
        // setPeerList later swaps in the device adapter, and startPeerDiscovery swaps this one
        // back.
        discoverPeersAdapter =
            new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new String[] { getString(R.string.list_item_discover_peers) }
            );
        deviceListView.setAdapter(discoverPeersAdapter);
        deviceListView.setOnItemClickListener(discoverPeersClickListener);

        wifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // finish() from onCreate ends the activity without onStart, so code that needs
        // wifiP2pManager is not reached on devices without Wi-Fi P2P.
        if (wifiP2pManager == null) {
            terminateFatal(R.string.msg_wifi_not_supported);
        } else {
            // The channel is bound to the main looper, so manager callbacks arrive on the UI
            // thread. The null listener means a lost channel is not reported.
            wifiP2pChannel = wifiP2pManager.initialize(getApplicationContext(), getMainLooper(), null);
        }
    }

    /**
     * Shows the message as a long toast, then finishes the activity. Used when the device has no
     * Wi-Fi P2P service.
     */
    private void terminateFatal(int msgResId) {
        Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Order matters here. The receivers are registered before the peer request, and preferences
     * are restored before isFirstRun is tested. After the guide is shown once, isFirstRun is saved
     * as false at once, so a later start skips it even if the app is killed before onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        resetViews();
        registerBroadcastReceivers();
        loadKnownPeers();
        restorePreferences();
        setupTestLink();
        if (isFirstRun) {
            showConnectionGuide();
            isFirstRun = false;
            storePreferences();
        }
    }

    /**
     * Clears the status texts before new broadcasts fill them. The MAC and IP views keep their
     * text until the local-device broadcast or the connection handling rewrites them.
     */
    private void resetViews() {
        wifiStatusView.setText("");
        devNameView.setText("");
        devTypeView.setText("");
        deviceStatusView.setText("");
        connectionStatusView.setText("");
        groupOwnerView.setText("");
    }

    /**
     * Each receiver gets its own filter with one action. unregisterBroadcastReceivers must remove
     * the same four in onStop.
     */
    private void registerBroadcastReceivers() {
        registerReceiver(wifiStateReceiver, new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION));
        registerReceiver(wifiLocalDeviceReceiver, new IntentFilter(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION));
        registerReceiver(wifiPeersReceiver, new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        registerReceiver(wifiConnectionStateReceiver, new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
    }

    BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the extra is missing, -1 is used. It matches neither known state, so the
                    // default branch shows it through the format string in yellow.
                    final int status = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                    switch (status) {
                        case WifiP2pManager.WIFI_P2P_STATE_ENABLED:
                            wifiStatusView.setText(R.string.wifi_status_enabled);
                            wifiStatusView.setTextColor(Color.GREEN);
                            break;
                        case WifiP2pManager.WIFI_P2P_STATE_DISABLED:
                            wifiStatusView.setText(R.string.wifi_status_disabled);
                            wifiStatusView.setTextColor(Color.RED);
                            break;
                        default:
                            wifiStatusView.setText(getResources().getString(
                                R.string.wifi_status_unknown, status));
                            wifiStatusView.setTextColor(Color.YELLOW);
                            break;
                    }
                }
            });
        }
    };

    BroadcastReceiver wifiLocalDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            // thisDevice and isConnected are set here, before the UI update is posted.
            // showDeviceActionDialog, disconnect and onConnected read them later. isConnected is
            // true only for the CONNECTED status.
            thisDevice = device;
            isConnected = (device.status == WifiP2pDevice.CONNECTED);
            runOnUiThread(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    devNameView.setText(device.deviceName);
                    devMacAddressView.setText(device.deviceAddress);
                    devTypeView.setText(device.primaryDeviceType + " / " + device.secondaryDeviceType);
                    describeStatus(deviceStatusView, device.status);
                }
                private void describeStatus(TextView statusView, int statusCode) {
                    switch (statusCode) {
                        case WifiP2pDevice.AVAILABLE:
                            statusView.setText(R.string.status_available);
                            statusView.setTextColor(Color.BLUE);
                            break;
                        case WifiP2pDevice.CONNECTED:
                            statusView.setText(R.string.status_connected);
                            statusView.setTextColor(Color.GREEN);
                            break;
                        case WifiP2pDevice.FAILED:
                            statusView.setText(R.string.status_failed);
                            statusView.setTextColor(Color.RED);
                            break;
                        case WifiP2pDevice.INVITED:
                            statusView.setText(R.string.status_invited);
                            statusView.setTextColor(Color.YELLOW);
                            break;
                        case WifiP2pDevice.UNAVAILABLE:
                            statusView.setText(R.string.status_unavailable);
                            statusView.setTextColor(Color.RED);
                            break;
                        default:
                            // An unlisted status code is shown as a number through the format
                            // string, in black.
                            statusView.setText(
                                getString(R.string.status_unknown, statusCode));
                            statusView.setTextColor(Color.BLACK);
                            break;
                    }
                }
            });
        }
    };

    /**
     * Any peer-change broadcast ends the discovery progress dialog. An empty list is ignored, so
     * the list view keeps what it showed, for example the single "discover peers" entry.
     */
    BroadcastReceiver wifiPeersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(getApplicationContext(), R.string.msg_received_peer_list, Toast.LENGTH_SHORT).show();
            if (peerDiscoveryProgress != null) {
                peerDiscoveryProgress.dismiss();
            }
            WifiP2pDeviceList peers = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
            if (peers.getDeviceList().size() > 0) {
                setPeerList(peers);
            }
        }
    };

    BroadcastReceiver wifiConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // This local variable shadows the connectionInfo field; onConnected copies it into the
            // field.
            final WifiP2pInfo connectionInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            // The connecting dialog is dismissed on every connection-state change, whether the
            // result is connected or disconnected.
            if (connectionProgress != null) {
                connectionProgress.dismiss();
            }
            Log.i(TAG, "connection state = " + networkInfo.getState());
            if (networkInfo.isConnected()) {
                onConnected(connectionInfo);
            } else {
                onDisconnected();
            }
        }
    };

    /**
     * A new node is bound on each onStart. If binding throws SocketException, testNode stays null:
     * RefreshMyIpTask then sends nothing, and the device dialog returns early for connected peers.
     */
    private void setupTestLink() {
        try {
            testNode = new UdpNode(TEST_NODE_PORT);
            testNode.setDataListener(testDataListener);
        } catch (SocketException e) {
            Log.e(TAG, "setup test link: " + e);
        }
    }

    /**
     * Fetches the peers the framework already knows, once per start, so the list is filled without
     * a new discovery. Empty results are ignored, as in wifiPeersReceiver.
     */
    private void loadKnownPeers() {
        wifiP2pManager.requestPeers(wifiP2pChannel, new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
                if (peers.getDeviceList().size() > 0) {
                    setPeerList(peers);
                }
            }
        });
    }

    /**
     * When nothing is stored, the defaults are push-button WPS and a first run.
     */
    private void restorePreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        selectedWPS = preferences.getInt(KEY_WPS, WpsInfo.PBC);
        isFirstRun = preferences.getBoolean(KEY_IS_FIRST_RUN, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (peerDiscoveryProgress != null) {
            // cancel() is used rather than dismiss() so the dialog's cancel listener runs and
            // stops peer discovery.
            peerDiscoveryProgress.cancel();
        }
        unregisterBroadcastReceivers();
        // Saves the WPS choice made in the menu, which is otherwise held only in selectedWPS.
        storePreferences();
        tearDownTestLink();
    }

    private void unregisterBroadcastReceivers() {
        unregisterReceiver(wifiStateReceiver);
        unregisterReceiver(wifiLocalDeviceReceiver);
        unregisterReceiver(wifiPeersReceiver);
        unregisterReceiver(wifiConnectionStateReceiver);
    }

    private void storePreferences() {
        SharedPreferences.Editor editor =
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putInt(KEY_WPS, selectedWPS);
        editor.putBoolean(KEY_IS_FIRST_RUN, isFirstRun);
        // apply() writes in the background and does not report failure.
        editor.apply();
    }

    private void tearDownTestLink() {
        if (testNode != null) {
            testNode.kill();
            // Nulling the field lets the null checks in RefreshMyIpTask and showDeviceActionDialog
            // see that no node is open.
            testNode = null;
        }
    }

    private void onConnected(final WifiP2pInfo connectionInfo) {
        // Starting discovery again after connecting refreshes the peer list, so entries show their
        // new connection status. The null listener means the result is not reported.
        wifiP2pManager.discoverPeers(wifiP2pChannel, null);
        this.connectionInfo = connectionInfo;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A group owner's groupOwnerAddress is its own address, so it can be shown
                // directly. A client does not learn its own address here, so it asks the owner
                // through RefreshMyIpTask.
                if (connectionInfo.isGroupOwner) {
                    connectionStatusView.setText(R.string.status_group_owner);
                    devIpAddressView.setText(connectionInfo.groupOwnerAddress.getHostAddress());
                } else {
                    connectionStatusView.setText(R.string.status_connected);
                    String myMacAddress = null;
                    if (thisDevice != null) {
                        myMacAddress = thisDevice.deviceAddress;
                    }
                    new RefreshMyIpTask().execute(connectionInfo.groupOwnerAddress.getHostAddress(), myMacAddress);
                }
                connectionStatusView.setTextColor(Color.GREEN);
                groupOwnerView.setText(describeGroupOwner(connectionInfo));
            }
        });
    }

    /**
     * Returns the owner's host address, or the "not applicable" text when the info or its address
     * is null, so it never returns null.
     */
    @NonNull
    private String describeGroupOwner(WifiP2pInfo connectionInfo) {
        if (connectionInfo != null && connectionInfo.groupOwnerAddress != null) {
            return connectionInfo.groupOwnerAddress.getHostAddress();
        } else {
            return getString(R.string.status_not_applicable);
        }
    }

    private void onDisconnected() {
        // Clearing the field makes showDeviceActionDialog return early for connected peers until
        // the next connection.
        connectionInfo = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectionStatusView.setText(R.string.status_disconnected);
                connectionStatusView.setTextColor(Color.BLACK);
                groupOwnerView.setText(R.string.status_not_applicable);
                devIpAddressView.setText(R.string.status_not_applicable);
            }
        });
    }

    /**
     * The adapter is filled on the calling thread. It is installed on the UI thread together with
     * the listener that opens the per-device dialog, replacing the "discover peers" entry.
     */
    private void setPeerList(WifiP2pDeviceList peers) {
        final WifiDevicesAdapter adapter = new WifiDevicesAdapter(getApplicationContext());
        adapter.addAll(peers.getDeviceList());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceListView.setAdapter(adapter);
                deviceListView.setOnItemClickListener(deviceItemClickListener);
            }
        });
    }

    private static class WifiDevicesAdapter extends ArrayAdapter<WifiP2pDevice> {
        public WifiDevicesAdapter(Context context) {
            super(context, R.layout.device_list_item);
        }

        /**
         * Reuses the recycled row when there is one. Every field is rewritten, so no value from an
         * earlier device remains. The group-owner label uses INVISIBLE rather than GONE, so it
         * keeps its space and rows stay aligned.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.device_list_item, null);
            }

            TextView name = rowView.findViewById(R.id.devitem_name);
            TextView address = rowView.findViewById(R.id.devitem_address);
            TextView isGroupOwner = rowView.findViewById(R.id.devitem_is_group_owner);
            WifiP2pDevice device = getItem(position);

            name.setText(device.deviceName);
            address.setText(device.deviceAddress);
            isGroupOwner.setVisibility(device.isGroupOwner() ? View.VISIBLE : View.INVISIBLE);

            TextView wpsDisplayMode = rowView.findViewById(R.id.cap_wps_display);
            setCapabilityStatus(wpsDisplayMode, device.wpsDisplaySupported());
            TextView wpsKeypadMode = rowView.findViewById(R.id.cap_wps_keypad);
            setCapabilityStatus(wpsKeypadMode, device.wpsKeypadSupported());
            TextView wpsPbcMode = rowView.findViewById(R.id.cap_wps_pbc);
            setCapabilityStatus(wpsPbcMode, device.wpsPbcSupported());

            return rowView;
        }

        /**
         * Supported modes are green and fake-bold; unsupported ones are gray and struck through.
         * The paint flags are replaced as a whole rather than added to, so a reused row that was
         * struck through loses that flag when the mode is supported.
         */
        private void setCapabilityStatus(TextView mode, boolean enabled) {
            mode.setTextColor(enabled ? Color.GREEN : Color.GRAY);
            mode.setPaintFlags(Paint.ANTI_ALIAS_FLAG | (enabled ? Paint.FAKE_BOLD_TEXT_FLAG : Paint.STRIKE_THRU_TEXT_FLAG));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sandbox, menu);
        // Checks the menu item that matches the restored WPS type. A stored value matching no case
        // leaves the checks as defined in the menu resource.
        switch (selectedWPS) {
            case WpsInfo.PBC:
                menu.findItem(R.id.wps_pbc).setChecked(true);
                break;
            case WpsInfo.DISPLAY:
                menu.findItem(R.id.wps_display).setChecked(true);
                break;
            case WpsInfo.KEYPAD:
                menu.findItem(R.id.wps_keypad).setChecked(true);
                break;
            case WpsInfo.LABEL:
                menu.findItem(R.id.wps_label).setChecked(true);
                break;
        }
        return true;
    }

    /**
     * The WPS items are checked by hand, and the choice lives in selectedWPS until
     * storePreferences saves it. Every branch falls through to the superclass call, and its result
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_discover_peers) {
            startPeerDiscovery();
        } else if (id == R.id.wps_pbc) {
            item.setChecked(true);
            selectedWPS = WpsInfo.PBC;
        } else if (id == R.id.wps_display) {
            item.setChecked(true);
            selectedWPS = WpsInfo.DISPLAY;
        } else if (id == R.id.wps_keypad) {
            item.setChecked(true);
            selectedWPS = WpsInfo.KEYPAD;
        } else if (id == R.id.wps_label) {
            item.setChecked(true);
            selectedWPS = WpsInfo.LABEL;
        } else if (id == R.id.action_disconnect) {
            disconnect();
        } else if (id == R.id.action_create_group) {
            wifiP2pManager.createGroup(wifiP2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "Group created");
                }
                @Override
                public void onFailure(int reason) {
                    Log.e(TAG, "Create group: " + getErrorString(reason));
                    Toast.makeText(getApplicationContext(),
                        getString(R.string.msg_create_group_failed) + ": " + getErrorString(reason),
                        Toast.LENGTH_SHORT).show();
                }
            });
        } else if (id == R.id.action_show_guide) {
            showConnectionGuide();
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * The positive button has a null listener, so it only closes the dialog.
     */
    private void showConnectionGuide() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.connection_guide_title);
        builder.setMessage(getString(R.string.connection_guide_text));
        builder.setPositiveButton(R.string.button_message_acknowledged, null);
        builder.show();
    }

    // =================================================================================================================
    // TEST CONNECTION
    // =================================================================================================================
    private DataListener testDataListener = new DataListener() {
        @Override
        public void onObjectReceived(UdpLink link, Object object) {
            String msg = (String) object;
            if (msg.startsWith("ip-req")) {
                // IP address request
                String[] tokens = msg.split(" ");
                if (tokens.length != 0) {
                    // Requesting device provides its MAC address as optional argument
                    String macAddress = (tokens.length > 1)? tokens[1] : null;
                    processIpRequest(link, macAddress);
                }
            } else if (msg.startsWith("ip-rep ")) {
                // IP address provided
                final String ipAddress = msg.substring("ip-rep ".length());
                // The view update is posted to the UI thread because this callback is not assumed
                // to run there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        devIpAddressView.setText(ipAddress);
                    }
                });
            } else if (msg.equals("connection-check")) {
                processConnectionCheckRequest(link);
            } else if (msg.equals("connection-check-reply")) {
                processConnectionCheckReply();
            }
        }
    };

    /**
     * Completes a round trip started by checkConnectionWith: the peer answered, so a success toast
     * is shown.
     */
    private void processConnectionCheckReply() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WifiSandboxActivity.this, R.string.msg_connection_verified, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The reply is sent before the toast is posted. A failed send is only logged, and the toast
     * still appears with the requester's address.
     */
    private void processConnectionCheckRequest(final UdpLink link) {
        try {
            link.send("connection-check-reply");
        } catch (IOException e) {
            Log.e(TAG, "send connection check reply to " + link);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WifiSandboxActivity.this,
                    getString(R.string.msg_connection_check_requested, link.getRemoteAddress()),
                    Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void processIpRequest(UdpLink link, String macAddress) {
        try {
            // Reflect IP address back to source device
            String ipAddress = link.getRemoteAddress().getAddress().getHostAddress();
            link.send("ip-rep " + ipAddress);
            if (macAddress != null) {
                arpTable.put(macAddress, ipAddress);
            }
        } catch (IOException e) {
            // Ignore
        }
    }

    // =================================================================================================================
    // PEER DISCOVERY
    // =================================================================================================================
    private AdapterView.OnItemClickListener deviceItemClickListener =
        new AdapterView.OnItemClickListener() {
            // Installed only by setPeerList, so the parent's adapter is always a
            // WifiDevicesAdapter here and the cast holds.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WifiDevicesAdapter adapter = (WifiDevicesAdapter) parent.getAdapter();
                final WifiP2pDevice device = adapter.getItem(position);
                showDeviceActionDialog(device);
            }
        };

    private AdapterView.OnItemClickListener discoverPeersClickListener =
        new AdapterView.OnItemClickListener() {
            // Installed while the list shows the single "discover peers" entry; any tap on it
            // starts discovery.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startPeerDiscovery();
            }
        };

    /**
     * Offers a connection test when both this device and the chosen peer are connected. It offers
     * a connect button otherwise.
     */
    private void showDeviceActionDialog(final WifiP2pDevice device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(device.deviceName);
        builder.setMessage(device.toString());
        if ((device.status == WifiP2pDevice.CONNECTED) && isConnected) {
            // If any of these is missing, the method returns without showing any dialog.
            if (thisDevice == null || connectionInfo == null || testNode == null) {
                return;
            }
            final String deviceIp = getDeviceIp(device);
            // The test button is added only when the peer's address is known, so a connected peer
            // without a recorded address gets a dialog with no action button.
            if (deviceIp != null) {
                builder.setNeutralButton(R.string.action_test_connection,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkConnectionWith(device, deviceIp);
                        }
                    });
            }
        } else {
            builder.setPositiveButton(R.string.action_connect, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestConnection(device);
                }
            });
        }
        builder.show();
    }

    /**
     * Opens a link to the peer's test node and sends "connection-check". The peer answers
     * "connection-check-reply", which testDataListener turns into a success toast. A no-reply case
     * shows nothing. UnknownHostException from linkTo is an IOException, so it is caught and
     * logged too.
     */
    private void checkConnectionWith(WifiP2pDevice device, String deviceIp) {
        if (deviceIp != null) {
            try {
                UdpLink link = testNode.linkTo(deviceIp + ":" + TEST_NODE_PORT);
                link.send("connection-check");
            } catch (IOException e) {
                Log.e(TAG, "send test cmd: " + e);
            }
        }
    }

    /**
     * The group owner's address comes from the stored connection info. Any other peer is looked up
     * in arpTable, which has entries only for peers that sent "ip-req" with a MAC to this node, so
     * the result is null for others.
     */
    private String getDeviceIp(WifiP2pDevice device) {
        String deviceIp;
        if (!device.isGroupOwner()) {
            deviceIp = arpTable.get(device.deviceAddress);
        } else {
            deviceIp = connectionInfo.groupOwnerAddress.getHostAddress();
        }
        return deviceIp;
    }

    /**
     * The WPS setup type comes from the menu choice. The request goes to the peer's MAC address.
     */
    private void requestConnection(final WifiP2pDevice device) {
        Log.i(TAG, "Requesting connection with " + device);
        final WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        config.wps.setup = selectedWPS;
        // The top of the group-owner-intent range, so this device asks most strongly to become
        // group owner.
        config.groupOwnerIntent = WifiP2pConfig.GROUP_OWNER_INTENT_MAX;
        wifiP2pManager.connect(wifiP2pChannel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // onSuccess only means the framework accepted the request. The progress dialog
                // stays open until wifiP2pConnectionStateReceiver reports the outcome.
                showConnectionDialog(device.deviceAddress);
            }

            @Override
            public void onFailure(int reason) {
                Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_connect_failed) + ": " + getErrorString(reason),
                    Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The user may cancel the dialog, which also cancels the pending connection. The reference is
     * kept so the connection receiver can dismiss it.
     */
    private void showConnectionDialog(String deviceAddress) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(getString(R.string.msg_connecting, deviceAddress));
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                wifiP2pManager.cancelConnect(wifiP2pChannel, null);
            }
        });
        dialog.show();
        connectionProgress = dialog;
    }

    /**
     * Does nothing unless the last local-device broadcast reported CONNECTED. Otherwise it removes
     * the current group, and a failure is logged and shown as a toast.
     */
    private void disconnect() {
        Log.i(TAG, "Disconnect, isConnected=" + isConnected);
        if (isConnected) {
            wifiP2pManager.removeGroup(wifiP2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "Group removed");
                }

                @Override
                public void onFailure(int reason) {
                    Log.e(TAG, "Group remove: " + getErrorString(reason));
                    Toast.makeText(getApplicationContext(),
                        getString(R.string.msg_disconnection_failed) + ": " + getErrorString(reason),
                        Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The list goes back to the single "discover peers" entry before discovery starts. The
     * progress dialog appears only after the framework accepts the start. wifiPeersReceiver
     * dismisses it, and cancelling it stops discovery.
     */
    private void startPeerDiscovery() {
        Log.i(TAG, "Start peer discovery");
        deviceListView.setAdapter(discoverPeersAdapter);
        deviceListView.setOnItemClickListener(discoverPeersClickListener);
        wifiP2pManager.discoverPeers(wifiP2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                ProgressDialog dialog = new ProgressDialog(WifiSandboxActivity.this);
                dialog.setTitle(R.string.app_name);
                dialog.setMessage(getString(R.string.msg_peer_discovery_in_progress));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        wifiP2pManager.stopPeerDiscovery(wifiP2pChannel, null);
                    }
                });
                dialog.show();
                peerDiscoveryProgress = dialog;
            }

            @Override
            public void onFailure(int reason) {
                Toast.makeText(getApplicationContext(),
                    getString(R.string.peer_discovery_failed) + getErrorString(reason), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses the reason code as an index into a string array, with a generic text when the code is
     * past its end. For example, with a three-entry array, code 2 gives the third entry and code 3
     * gives the unknown text.
     */
    public String getErrorString(int code) {
        String[] errorStrings = getResources().getStringArray(R.array.wifi_p2p_errors);
        String errorString = getString(R.string.error_unknown);
        if (code < errorStrings.length) {
            errorString = errorStrings[code];
        }
        return errorString;
    }
}
