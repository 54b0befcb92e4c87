/*
 * Static helpers that build AdvertisingSetParameters step by step and then start an advertising
 * set. Each apply method returns the same builder, so the calls chain on one builder. The builder
 * must be built before startAdvertisingSet, which comes last.
 */
package compat;

import android.annotation.SuppressLint;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;

/** The advertising-set calls (API 26) of BleAdvertisingService: legacy, connectable (so scannable), medium interval and power. */
@SuppressLint("MissingPermission")
public class AdvertisingSetCompat {
    public static void prepareAdvertising() {
    }

    public static AdvertisingSetParameters.Builder createParametersBuilder() {
        return new AdvertisingSetParameters.Builder();
    }

    public static AdvertisingSetParameters.Builder applyLegacyMode(AdvertisingSetParameters.Builder builder) {
        return builder.setLegacyMode(true);
    }

    public static AdvertisingSetParameters.Builder applyConnectable(AdvertisingSetParameters.Builder builder) {
        // A connectable legacy set must also be scannable, or the platform builder rejects it at
        // build time, so both flags are set together.
        return builder.setConnectable(true).setScannable(true);
    }

    public static AdvertisingSetParameters.Builder applyInterval(AdvertisingSetParameters.Builder builder) {
        return builder.setInterval(AdvertisingSetParameters.INTERVAL_MEDIUM);
    }

    public static AdvertisingSetParameters.Builder applyTxPower(AdvertisingSetParameters.Builder builder) {
        return builder.setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM);
    }

    public static void startAdvertisingSet(BluetoothLeAdvertiser advertiser, AdvertisingSetParameters parameters,
                                           AdvertiseData data, AdvertisingSetCallback callback) {
        // The three nulls pass no scan response, no periodic parameters and no periodic data, so
        // only the main advertise data goes out.
        advertiser.startAdvertisingSet(parameters, data, null, null, null, callback);
    }
}
