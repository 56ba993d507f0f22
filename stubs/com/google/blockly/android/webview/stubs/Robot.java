package com.google.blockly.android.webview.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the robot, a BLE device that is not rebuilt here; it plays the robot on
 * Robolectric's Bluetooth shadows. From its own thread it advertises its name to every running
 * scan, and on connectGatt it accepts the connection and offers service abf0 with abf1 to write
 * and abf2 (descriptor 2902) to notify. It collects the written chunks into lines and answers each
 * complete line with a notification (CMD_EXECUTED unless told otherwise, or nothing).
 */
public class Robot {

    private static final UUID SERVICE = UUID.fromString("0000abf0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000abf1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000abf2-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final List<String> lines = new ArrayList<>();
    private volatile String answer = "CMD_EXECUTED\n";
    private volatile UUID offered = SERVICE;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public Robot(String name, String address) {
        BluetoothAdapter adapter = adapter();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
        ScanResult advertisement = new ScanResult(device, null, -60, 0);
        radio.scheduleWithFixedDelay(() -> {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            try {
                for (ScanCallback scan : scanner == null ? new ArrayList<ScanCallback>()
                        : shadowOf(scanner).getScanCallbacks()) {
                    scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                }
            } catch (ConcurrentModificationException e) {
                // a scan started or stopped meanwhile: the next advertisement reaches it
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        if (offered == null) {
            shadowOf(gatt).notifyConnection(device.getAddress());
            radio.schedule(this::drop, 500, TimeUnit.MILLISECONDS);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(offered, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The phone's write sets the characteristic's value: that is where the robot receives it,
        // while the link is up.
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                if (shadowOf(gatt).isConnected()) receive(value);
                return super.setValue(value);
            }
        });
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    private synchronized void receive(byte[] chunk) {
        for (byte b : chunk) {
            if (b != '\n') {
                pending.write(b);
                continue;
            }
            lines.add(new String(pending.toByteArray(), StandardCharsets.UTF_8));
            pending.reset();
            if (answer != null) {
                send(answer);
            }
        }
    }

    /** Sends a notification on abf2 from the robot's thread, once the phone has enabled them. */
    public void send(String message) {
        radio.execute(() -> {
            byte[] value = message.getBytes(StandardCharsets.UTF_8);
            BluetoothGattDescriptor configuration = notifyCharacteristic.getDescriptor(CLIENT_CONFIGURATION);
            if (Arrays.equals(configuration.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifyCharacteristic.setValue(value);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, value);
            }
        });
    }

    /** What the robot answers to each line from now on; null keeps it silent. */
    public void answer(String answer) {
        this.answer = answer;
    }

    /**
     * What the robot offers on its next connection: another service, as a device that is not a
     * robot, or with null a link that drops before any service is found, as a robot out of reach.
     */
    public void offer(UUID service) {
        offered = service;
    }

    /** Drops the connection, as a robot that is switched off; the phone's writes then fail. */
    public void drop() {
        radio.execute(() -> {
            shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED);
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        });
    }

    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    /** Stops the robot's thread. */
    public void off() {
        radio.shutdownNow();
    }
}
