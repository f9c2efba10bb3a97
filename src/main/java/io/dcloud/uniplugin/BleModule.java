/*
 * Exposes Bluetooth Low Energy scanning and connection to uni-app JavaScript as a UniModule. Each
 * JS-callable method answers its callback with a JSON object holding ok and, on failure, err. Scan
 * hits and connection changes are pushed later as the global events bleDeviceFound and
 * bleConnectionState. init, startScan and connect each fetch the system adapter again first;
 * startScan and stopScan share the scanner, callback and scanning flag. connect lazily builds one
 * Nordic BleManager whose observer forwards state changes, so a true ok from connect or disconnect
 * only means the request was queued.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

public class BleModule extends UniModule {

	private static final String TAG = "BleModule";

	/**
	 * Replaced by every ensureAdapter call and may be null when the device has no adapter.
	 */
	private BluetoothAdapter adapter;
	/**
	 * The scanner and callback are kept between startScan and stopScan, because stopScan must
	 * receive the same callback instance to end that scan.
	 */
	private BluetoothLeScanner scanner;
	private ScanCallback scanCallback;
	/**
	 * Volatile because the methods run with uiThread = false and may be called from different
	 * threads; set by a successful startScan and cleared by stopScan.
	 */
	private volatile boolean scanning = false;
	/**
	 * Created on the first connect and reused by every later connect, by disconnect and by
	 * writeBytes.
	 */
	private MyBleManager bleManager;

	/**
	 * Looks up the BluetoothManager system service from the instance's context and stores its
	 * adapter; returns false when either the service or the adapter is missing.
	 */
	private boolean ensureAdapter() {
		BluetoothManager bm = (BluetoothManager) mUniSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		if (bm == null) return false;
		adapter = bm.getAdapter();
		return adapter != null;
	}

	@UniJSMethod(uiThread = false)
	public void init(JSONObject options, UniJSCallback callback) {
		JSONObject ret = new JSONObject();
		boolean ok = ensureAdapter();
		ret.put("ok", ok);
		if (!ok) ret.put("err", "BluetoothAdapter 不可用");
		if (callback != null) callback.invoke(ret);
	}

	/**
	 * Reports only the current grant state and shows no prompt. On Android 12 (API 31, S) and
	 * later, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted; older releases have no
	 * such runtime permissions and report true. Any exception while checking reports false.
	 */
	@UniJSMethod(uiThread = false)
	public void requestPermissions(JSONObject options, UniJSCallback callback) {
		JSONObject ret = new JSONObject();
		Context ctx = mUniSDKInstance.getContext();
		boolean granted;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				granted = (ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)
						&& (ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
			} else {
				granted = true;
			}
		} catch (Exception e) {
			granted = false;
		}
		ret.put("ok", granted);
		if (callback != null) callback.invoke(ret);
	}

	/**
	 * A second call while scanning reports ok true without starting another scan. The scan runs
	 * with no filter or settings, so every advertising device nearby reaches JS through
	 * bleDeviceFound.
	 */
	@UniJSMethod(uiThread = false)
	public void startScan(JSONObject options, UniJSCallback callback) {
		JSONObject ret = new JSONObject();
		if (!ensureAdapter()) {
			ret.put("ok", false);
			ret.put("err", "adapter 不可用");
			if (callback != null) callback.invoke(ret);
			return;
		}
		if (scanning) {
			ret.put("ok", true);
			if (callback != null) callback.invoke(ret);
			return;
		}
		try {
			// getBluetoothLeScanner returns null while Bluetooth is switched off, which is
			// answered as an error here.
			scanner = adapter.getBluetoothLeScanner();
			if (scanner == null) {
				ret.put("ok", false);
				ret.put("err", "scanner 不可用");
				if (callback != null) callback.invoke(ret);
				return;
			}
			scanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					// Each result becomes a bleDeviceFound event with the MAC address as deviceId,
					// an empty string for an unnamed device, and the RSSI in dBm. Bridge errors
					// are swallowed so a failed dispatch cannot throw out of the Bluetooth
					// callback.
					BluetoothDevice dev = result.getDevice();
					Map<String, Object> params = new HashMap<>();
					params.put("deviceId", dev.getAddress());
					params.put("name", dev.getName() == null ? "" : dev.getName());
					params.put("rssi", result.getRssi());
					try {
						if (mUniSDKInstance != null) {
							mUniSDKInstance.fireGlobalEventCallback("bleDeviceFound", params);
						}
					} catch (Exception ignored) {}
				}
				@Override
				public void onScanFailed(int errorCode) {
					// Failures are only logged; no event is sent to JS.
					Log.e(TAG, "scan failed code=" + errorCode);
				}
			};
			scanner.startScan(scanCallback);
			// Set only after startScan returns, so an exception leaves the flag false and a later
			// call starts a fresh attempt.
			scanning = true;
			ret.put("ok", true);
		} catch (Exception e) {
			Log.e(TAG, "startScan failed", e);
			ret.put("ok", false);
			ret.put("err", String.valueOf(e.getMessage()));
		}
		if (callback != null) callback.invoke(ret);
	}

	@UniJSMethod(uiThread = false)
	public void stopScan(JSONObject options, UniJSCallback callback) {
		JSONObject ret = new JSONObject();
		// The flag is cleared first, and ok is reported true even if no scan was running or
		// stopScan throws.
		scanning = false;
		try {
			if (scanner != null && scanCallback != null) {
				scanner.stopScan(scanCallback);
			}
		} catch (Exception ignored) {}
		ret.put("ok", true);
		if (callback != null) callback.invoke(ret);
	}

	@UniJSMethod(uiThread = false)
	public void connect(JSONObject options, UniJSCallback callback) {
		JSONObject ret = new JSONObject();
		try {
			// getRemoteDevice below throws for an address that is not a valid MAC string; the
			// catch turns that into ok false carrying the exception message.
			String deviceId = options.getString("deviceId");
			if (deviceId == null || deviceId.isBlank()) {
				ret.put("ok", false);
				ret.put("err", "缺 deviceId");
				if (callback != null) callback.invoke(ret);
				return;
			}

			if (!ensureAdapter()) {
				ret.put("ok", false);
				ret.put("err", "adapter 不可用");
				if (callback != null) callback.invoke(ret);
				return;
			}

			BluetoothDevice device = adapter.getRemoteDevice(deviceId);

			// The manager and its observer are built once, with the context of the first call, and
			// then reused for any later device.
			if (bleManager == null) {
				bleManager = new MyBleManager(mUniSDKInstance.getContext());
				bleManager.setConnectionObserver(new ConnectionObserver() {
					// Sends one bleConnectionState event with the device address and a state word;
					// the reason codes of the failed and disconnected callbacks are not forwarded.
					private void emit(String state, BluetoothDevice d) {
						Map<String, Object> p = new HashMap<>();
						p.put("deviceId", d.getAddress());
						p.put("state", state);
						try {
							if (mUniSDKInstance != null) {
								mUniSDKInstance.fireGlobalEventCallback("bleConnectionState", p);
							}
						} catch (Exception ignored) {}
					}

					@Override
					public void onDeviceConnecting(BluetoothDevice device) {
						emit("connecting", device);
					}

					@Override
					public void onDeviceConnected(BluetoothDevice device) {
						emit("connected", device);
					}

					@Override
					public void onDeviceFailedToConnect(BluetoothDevice device, int reason) {
						emit("failed", device);
					}

					@Override
					public void onDeviceReady(BluetoothDevice device) {
						emit("ready", device);
					}

					@Override
					public void onDeviceDisconnecting(BluetoothDevice device) {
						emit("disconnecting", device);
					}

					@Override
					public void onDeviceDisconnected(BluetoothDevice device, int reason) {
						emit("disconnected", device);
					}
				});
			}

			// Queued asynchronously: the attempt times out after 10 000 ms and is retried once
			// after a 200 ms delay. Its outcome reaches JS only through the observer's events, not
			// through this callback.
			bleManager.connect(device)
				.timeout(10_000)
				.retry(1, 200)
				.enqueue();

			ret.put("ok", true);
		} catch (Exception e) {
			Log.e(TAG, "connect failed", e);
			ret.put("ok", false);
			ret.put("err", String.valueOf(e.getMessage()));
		}
		if (callback != null) callback.invoke(ret);
	}

	@UniJSMethod(uiThread = false)
	public void disconnect(JSONObject options, UniJSCallback callback) {
		JSONObject ret = new JSONObject();
		try {
			// With no manager yet there is nothing to disconnect, and the call still reports ok.
			if (bleManager != null) {
				bleManager.disconnect().enqueue();
			}
			ret.put("ok", true);
		} catch (Exception e) {
			ret.put("ok", false);
			ret.put("err", String.valueOf(e.getMessage()));
		}
		if (callback != null) callback.invoke(ret);
	}

	@UniJSMethod(uiThread = false)
	public void writeBytes(JSONObject options, UniJSCallback callback) {
		JSONObject ret = new JSONObject();
		try {
			// Requires a manager whose connection is currently established.
			if (bleManager == null || !bleManager.isConnected()) {
				ret.put("ok", false);
				ret.put("err", "未连接");
				if (callback != null) callback.invoke(ret);
				return;
			}
			ret.put("ok", false);
			ret.put("err", "写指令需指定 service/characteristic，待设备规格确认后实现");
		} catch (Exception e) {
			ret.put("ok", false);
			ret.put("err", String.valueOf(e.getMessage()));
		}
		if (callback != null) callback.invoke(ret);
	}

	/**
	 * Minimal manager that does no setup in initialize and keeps no per-connection state to clear
	 * when services are invalidated.
	 */
	private static class MyBleManager extends BleManager {
		MyBleManager(Context context) {
			super(context);
		}

		@Override
		public BleManagerGattCallback getGattCallback() {
			return new BleManagerGattCallback() {
				@Override
				protected void initialize() {
				}

				@Override
				public boolean isRequiredServiceSupported(BluetoothGatt gatt) {
					// Returning true makes the library treat every device as supported, so a
					// connection reaches the ready state without checking for particular services.
					return true;
				}

				@Override
				public void onServicesInvalidated() {
				}
			};
		}
	}
}
