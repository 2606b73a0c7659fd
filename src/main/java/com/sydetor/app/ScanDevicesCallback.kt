/*
 * Collects BLE scan results into one JSON object per device address and reports a scan failure to
 * a waiting thread. Names come from the advertisement when present and are cached in
 * observedNames, so later results without one keep the name.
 */
package com.sydetor.app

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log
import org.json.JSONObject
import util.ErrorCodeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

class ScanDevicesCallback(
    private val observedNames: ConcurrentHashMap<String, String>,
    private val filter: String,
    private val jsonByAddress: ConcurrentHashMap<String, JSONObject>,
    private val errorRef: AtomicReference<String?>,
    private val done: CountDownLatch,
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        if (result == null) return
        val dev = result.device ?: return
        val advertised = result.scanRecord?.deviceName?.trim().orEmpty()
        if (advertised.isNotEmpty()) {
            observedNames[dev.address] = advertised
        }
        // Falls back to the system device name; with a non-empty filter, devices with no known
        // name are skipped.
        val name = observedNames[dev.address] ?: dev.name?.trim().orEmpty()
        BleBridge.rememberObservedName(dev.address, name)
        if (filter.isNotEmpty() && (name.isEmpty() || !name.startsWith(filter))) return
        // An existing entry is reused, so repeated results only refresh name and rssi.
        val item = jsonByAddress[dev.address] ?: BleBridge.deviceJson(dev)
        if (name.isNotEmpty()) {
            item.put("name", name)
        }
        item.put("rssi", result.rssi)
        jsonByAddress[dev.address] = item
    }

    override fun onScanFailed(errorCode: Int) {
        // The error is stored before done is released so the waiter sees it; too-frequent scanning
        // gets its own message.
        errorRef.set(
            BleBridge.scanError(
                ErrorCodeFormatter.format(errorCode, "BLE_SCAN_"),
                if (errorCode == ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY) {
                    "系统已限制频繁扫描，请稍候再试"
                } else {
                    "系统蓝牙扫描失败，请稍后重试"
                },
            ),
        )
        Log.w("BleBridge", "BLE scan failed: $errorCode")
        done.countDown()
    }
}
