package eu.zalnovia.sgmainapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.util.Log;

/**
 * Sends lamp commands as short BLE advertisements carrying manufacturer-specific data.
 */
class TeltaviaBLEManager {
    private static final String LOG = "TeltaviaBLEManager";
    // Company id kept for tests and devices of no company
    private static final int MANUFACTURER_ID = 0xFFFF;
    // The advertisement stops by itself after this many milliseconds
    private static final int ADVERTISING_TIMEOUT = 1000;

    /**
     * Advertise a command for one lamp or group
     * @param context Context
     * @param lmpAddress Two address bytes of the lamp or group
     * @param params Toggle parameters holding the state to send
     */
    public void sendBLEAdvertisingCommand(Context context, byte[] lmpAddress, structToggleParams params) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (manager != null) ? manager.getAdapter() : null;
        BluetoothLeAdvertiser advertiser = (adapter != null) ? adapter.getBluetoothLeAdvertiser() : null;
        if (advertiser == null) {
            Log.e(LOG, "BLE advertising is not available");
            return;
        }

        byte[] command = {
                lmpAddress[0],
                lmpAddress[1],
                (byte) (params.onOffStatus ? 1 : 0),
                (byte) params.led_mode,
                (byte) params.value,
                (byte) params.saturation,
                (byte) (params.hue >> 8),
                (byte) params.hue,
                (byte) params.white_level,
                (byte) params.warm_white,
                (byte) params.cold_white
        };

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .setTimeout(ADVERTISING_TIMEOUT)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .addManufacturerData(MANUFACTURER_ID, command)
                .build();

        Log.d(LOG, "Advertising command for " + params.s_id);
        advertiser.startAdvertising(settings, data, new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                Log.e(LOG, "Advertising failed to start : " + errorCode);
            }
        });
    }
}
