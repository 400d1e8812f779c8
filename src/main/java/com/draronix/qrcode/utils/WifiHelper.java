/*
 * Connects the device to a Wi-Fi network from its SSID, a password and an encryption label. When
 * Device.GTE_Q is set, it files a NetworkRequest with a WifiNetworkSpecifier through
 * ConnectivityManager, and the callback only logs events. Otherwise it adds a WifiConfiguration
 * through WifiManager, finds it in the configured list and switches to it. The label picks the
 * security settings by substring or exact match, so its wording decides which branch runs.
 */
package com.draronix.qrcode.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;

import androidx.annotation.NonNull;

import com.draronix.qrcode.common.BDLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bellatia.libjee.utils.Device;

import java.util.List;

public class WifiHelper {
    private static final String TAG = "WifiHelper";

    /**
     * enc must be non-null, since both branches call methods on it.
     */
    public static void connectToWifi(Context context, String ssid, String pwd, String enc) {
        BDLog.i(TAG, "connectToWifi, ssid: " + ssid + ", enc: " + enc);
        if (Device.GTE_Q) {
            WifiNetworkSpecifier.Builder specifierBuilder = new WifiNetworkSpecifier.Builder().setSsid(ssid);
            // "WPA3" anywhere in enc gives a WPA3 passphrase, and any other label containing "WPA"
            // a WPA2 one. Any other label, "WEP" included, leaves the specifier without a
            // passphrase.
            if (enc.contains("WPA")) {
                if (enc.contains("WPA3")) {
                    specifierBuilder.setWpa3Passphrase(pwd);
                } else {
                    specifierBuilder.setWpa2Passphrase(pwd);
                }
            }

            WifiNetworkSpecifier specifier = specifierBuilder.build();
            NetworkRequest networkRequest =
                    new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .setNetworkSpecifier(specifier)
                            .build();

            // Every callback only logs; the result of the request is not passed back to the
            // caller.
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    super.onAvailable(network);
                    BDLog.i(TAG, "onAvailable, network: " + network);
                }

                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                    BDLog.i(TAG, "onCapabilitiesChanged, network: " + network + ", networkCapabilities: " + networkCapabilities);
                }

                @Override
                public void onLost(@NonNull Network network) {
                    super.onLost(network);
                    BDLog.i(TAG, "onLost, network: " + network);
                }

                @Override
                public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                    super.onBlockedStatusChanged(network, blocked);
                    BDLog.i(TAG, "onBlockedStatusChanged, network: " + network + ", blocked: " + blocked);
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    BDLog.i(TAG, "onUnavailable");
                }
            };

            ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // When the service is missing, the request is skipped without any report.
            if (connectivityManager != null)
                connectivityManager.requestNetwork(networkRequest, networkCallback);
        } else {
            WifiConfiguration conf = new WifiConfiguration();
            // WifiConfiguration takes text SSIDs and keys wrapped in double quotes, so ssid and
            // pwd are quoted here and in the key fields.
            conf.SSID = "\"" + ssid + "\"";

            // WEP needs the exact label "WEP". The key goes in slot 0, which is also the transmit
            // key, with no key management and the WEP40 group cipher.
            if (enc.equals("WEP")) {
                conf.wepKeys[0] = "\"" + pwd + "\"";
                conf.wepTxKeyIndex = 0;
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            }
            else if (enc.contains("WPA")) {
                // WPA labels set only the quoted pre-shared key.
                conf.preSharedKey = "\"" + pwd + "\"";
            }
            else {
                // Any other label is set up as an open network.
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            BDLog.i(TAG, "connectToWifi, wifiManager: " + wifiManager);
            if (wifiManager != null) {
                // -1 when adding failed; it is reported when the list is null. Otherwise it picks
                // the new configuration among those with the same SSID in the configured list.
                int networkId = wifiManager.addNetwork(conf);
                List<WifiConfiguration> list;
                // A SecurityException from reading the list is recorded to Crashlytics and ends
                // the attempt without connecting.
                try {
                    list = wifiManager.getConfiguredNetworks();
                } catch (SecurityException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return;
                }

                if (list == null) {
                    String errMsg = "connectToWifi has an issue: addNetwork result: " + networkId + ", ssid: " + ssid + ", enc: " + enc;
                    FirebaseCrashlytics.getInstance().recordException(new Exception("[MyException] " + errMsg));
                    return;
                }

                // The configuration just added wins; if adding failed, the first one with the
                // quoted SSID. enableNetwork with true disables the other networks before reconnect.
                for (WifiConfiguration i : list) {
                    BDLog.i(TAG, "connectToWifi, wifi conf: " + i);
                    // The SSID comparison uses the same quoted form that was built for conf.SSID.
                    if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"") && (networkId == -1 || i.networkId == networkId)) {
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(i.networkId, true);
                        wifiManager.reconnect();
                        BDLog.i(TAG, "connectToWifi, wifi connect");
                        break;
                    }
                }
            }
        }
    }
}
