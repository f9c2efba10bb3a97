/*
 * Exercises BleModule against Robolectric's Bluetooth shadows: permission checks, scan results
 * turned into bleDeviceFound events, and the connection lifecycle reported as bleConnectionState
 * events. Connecting goes through a BLE library that waits on a real-time Timer and then posts to
 * the main looper, so settle() alternates idling the main looper with short sleeps until the
 * expected number of states has arrived. Every test starts with an enabled adapter and both scan
 * and connect permissions granted, and revokes them where needed.
 */
package io.dcloud.uniplugin;

import static android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
import static io.dcloud.uniplugin.Page.call;
import static io.dcloud.uniplugin.Page.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleModuleTest {
    /**
     * A well-formed MAC address; the malformed case below uses a string that is not one.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    private Application app;
    private Page page;
    private BleModule module;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        page = new Page(app);
        module = page.join(new BleModule());
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Enabled with both runtime permissions granted, so calls start from a usable adapter
        // unless a test takes a permission away.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private List<String> states() {
        // Every state event must name ADDRESS, the only device connected here; states come back in
        // sending order.
        return page.events("bleConnectionState").stream().map(e -> {
            assertEquals(ADDRESS, e.get("deviceId"));
            return (String) e.get("state");
        }).toList();
    }

    @Test
    public void initAnswersOkWithAnAdapter() {
        assertEquals(true, call(module, "init", new JSONObject()).get("ok"));
    }

    @Test
    public void permissionsAreOkOnlyWhenScanAndConnectAreBothGranted() {
        // Both granted answers ok; revoking either one in turn makes it fail, so both are needed.
        assertEquals(true, call(module, "requestPermissions", new JSONObject()).get("ok"));
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(false, call(module, "requestPermissions", new JSONObject()).get("ok"));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals(false, call(module, "requestPermissions", new JSONObject()).get("ok"));
    }

    @Test
    public void eachScanResultIsABleDeviceFoundEvent() {
        assertEquals(true, call(module, "startScan", new JSONObject()).get("ok"));
        // Starting a second time still answers ok but leaves one callback registered with the
        // scanner.
        assertEquals(true, call(module, "startScan", new JSONObject()).get("ok"));
        var scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getScanCallbacks().size());
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();

        BluetoothDevice named = adapter.getRemoteDevice(ADDRESS);
        shadowOf(named).setName("Pen");
        // Results go straight into the module's callback, with a null scan record and RSSI -60.
        callback.onScanResult(CALLBACK_TYPE_ALL_MATCHES, new ScanResult(named, null, -60, 0));
        callback.onScanResult(CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), null, -75, 0));

        List<Map<String, Object>> found = page.events("bleDeviceFound");
        assertEquals(Map.of("deviceId", ADDRESS, "name", "Pen", "rssi", -60), found.get(0));
        // A device with no name is reported with an empty name, not null.
        assertEquals(Map.of("deviceId", "AA:BB:CC:DD:EE:02", "name", "", "rssi", -75), found.get(1));

        assertEquals(true, call(module, "stopScan", new JSONObject()).get("ok"));
        // stopScan unregisters the callback.
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void connectsThroughTheBleManagerAndReportsEachState() {
        // Before any connection writeBytes answers with the module's not-connected err.
        assertEquals("未连接", call(module, "writeBytes", new JSONObject()).get("err"));

        assertEquals(true, call(module, "connect", options("deviceId", ADDRESS)).get("ok"));
        // Runs what was posted to the main looper, after which a GATT connection must exist on the
        // device.
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice remote = shadowOf(device);
        assertEquals(1, remote.getBluetoothGatts().size());
        BluetoothGatt gatt = remote.getBluetoothGatts().get(0);
        // Gives discovery one primary service to find once connected.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY));
        remote.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Waits through connecting, connected and ready.
        settle(3);
        assertEquals(List.of("connecting", "connected", "ready"), states());

        JSONObject write = call(module, "writeBytes", new JSONObject());
        assertEquals(false, write.get("ok"));
        // Connected, but writeBytes with no options still fails, with an err starting with a fixed
        // prefix.
        assertTrue(write.getString("err").startsWith("写指令需指定"));

        assertEquals(true, call(module, "disconnect", new JSONObject()).get("ok"));
        // Waits for the fourth state, disconnecting; the link is only reported down below.
        settle(4);
        // the radio reports the link down once the GATT disconnect went through
        remote.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        settle(5);
        assertEquals(List.of("connecting", "connected", "ready", "disconnecting", "disconnected"), states());
    }

    /**
     * Runs the main looper until the n-th connection state has come: the BLE library waits on a
     * real-time Timer (300 ms before service discovery), which then posts to the main looper.
     */
    private void settle(int n) {
        // At most 100 rounds of 20 ms, about 2 s; idling alone cannot run the Timer thread, so
        // each round also sleeps.
        for (int i = 0; i < 100 && states().size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown as an AssertionError since settle declares no checked exception.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void connectWithoutOrWithAMalformedAddressAnswersErr() {
        JSONObject missing = call(module, "connect", new JSONObject());
        assertEquals(false, missing.get("ok"));
        // A missing deviceId answers a fixed err text.
        assertEquals("缺 deviceId", missing.get("err"));

        JSONObject malformed = call(module, "connect", options("deviceId", "not-an-address"));
        assertEquals(false, malformed.get("ok"));
        // A malformed address is named in the err.
        assertTrue(malformed.getString("err").contains("not-an-address"));
    }
}
