/*
 * Runs a BLE scan filtered to one device address, starting in the constructor, with a watchdog on
 * the main looper that calls onScanFailed(SCAN_FAILED_TIMEOUT) if nothing is found within the
 * timeout. The first result cancels the watchdog and stops the scan. A failure only cancels the
 * watchdog, and stopping is left to dispose. Subclasses override the callbacks and call super to
 * keep this bookkeeping.
 */
package eu.telreren.rouvy.android.ble;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Scan for device in order to connect later. Can be used to find devices from which only the mac address is available.
 */
public class ConnectingScan extends ScanCallback {

    private final BluetoothLeScannerCompat mScanner = BluetoothLeScannerCompat.getScanner();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The watchdog goes through the overridable onScanFailed, so a subclass handles a timeout the
     * same way as a real scan error.
     */
    private Runnable mWatchDog = () -> onScanFailed(IBleManagerCallback.SCAN_FAILED_TIMEOUT);

    public ConnectingScan(String deviceAddress, long timeout) {
        mScanner.startScan(
                Collections.singletonList(
                        new ScanFilter.Builder().setDeviceAddress(deviceAddress).build()
                ),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build(),
                this);
        mHandler.postDelayed(mWatchDog, timeout);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        mHandler.removeCallbacks(mWatchDog);
        mScanner.stopScan(this);
    }

    @Override
    public void onScanFailed(int errorCode) {
        mHandler.removeCallbacks(mWatchDog);
    }

    /**
     * Can be called after a result or a failure; it cancels whatever is still running.
     */
    public void dispose() {
        mHandler.removeCallbacks(mWatchDog);
        mScanner.stopScan(this);
    }
}
