package com.google.blockly.android.webview.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.blockly.android.webview.activities.ActivityCallbacks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Bluetooth {

    //Servicios y caracteristicas del módulo BLE
    private final static UUID SERVICE_UUID = UUID.fromString("0000abf0-0000-1000-8000-00805f9b34fb");
    private final static UUID CHARACTERISTIC_UUID_WRITE = UUID.fromString("0000abf1-0000-1000-8000-00805f9b34fb");
    private final static UUID CHARACTERISTIC_UUID_READ = UUID.fromString("0000abf2-0000-1000-8000-00805f9b34fb");
    private DeviceConnectionState state = new DeviceConnectionState();
    private int lastConnectionCallback = -1;
    private BluetoothGattService service;
    private BluetoothGattCharacteristic writeCharacteristic;
    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private List<BluetoothDevice> devices;
    private ScanSettings scanSettings;
    private final ActivityCallbacks activityCallbacks;
    private boolean scanning;
    private BluetoothDevice selectedDevice;
    private ScanCallback leScanCallback;
    private BluetoothGattCallback callback;

    //Clase Bluetooth

    public Bluetooth(Context context, ActivityCallbacks activityCallbacks) {
        this.context = context;
        this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        this.bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // Scanning uses no filters, so every advertising device is collected.
        this.scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build();
        this.activityCallbacks = activityCallbacks;
        // Scan results are collected without duplicates until stopScan. A failed scan clears the
        // scanning flag, so the next startScan starts it again; the failure is not reported.
        leScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                if (!devices.contains(device)) {
                    devices.add(device);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                scanning = false;
            }
        };
        callback = new BluetoothGattCallback() {
            //CallBack de conexión

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                state.setGatt(gatt);
                state.setConnectionState(newState);
                // Repeated callbacks with the same state are dropped, so the activity sees each
                // transition only once. The call is posted so the activity callback runs on the
                // main thread.
                if (lastConnectionCallback != newState) {
                    lastConnectionCallback = newState;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run()
                        {
                            activityCallbacks.onConnectionStateChange(newState, null);
                        }
                    });
                }
            }

            //CallBack que notifica el cambio de MTU de la conexión, el MTU es el número máximo de bytes que se pueden enviar con una caracteristica

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                state.setGatt(gatt);
                state.setMtu(mtu);
            }

            //CallBack que notifica cuando llega una notificación de una caracteristica

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(CHARACTERISTIC_UUID_READ)) {
                    String message = new String(characteristic.getValue(), StandardCharsets.UTF_8);
                    state.setMessageReceived(message);
                    // Every notification is stored, but only messages containing ESTADO or
                    // IDBLOQUE are forwarded to the activity.
                    if (message.contains("ESTADO") || message.contains("IDBLOQUE")) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run()
                            {
                                activityCallbacks.onMessageReceive(message, null);
                            }
                        });
                    }
                }
            }

            //CallBack que notifica los servicios disponibles cuando hay conexión

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                state.setServices(gatt.getServices());
            }

            //CallBack que notifica cuando se escribe una calracteristica

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // Clearing sendingMessage after recording the result releases the wait in sndMsg.
                boolean messageSuccessfullySent = status == BluetoothGatt.GATT_SUCCESS;
                state.setMessageSent(messageSuccessfullySent);
                state.setSendingMessage(false);
            }

            //CallBack que notifica cuando se lee una caracteristica (deprecated en API 33)

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                // From API 33 the byte[] overload below delivers the value. This legacy path
                // stores it only on older releases, so the value is not stored twice.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    String message = new String(characteristic.getValue(), StandardCharsets.UTF_8);
                    state.setMessageReceived(message);
                }
            }

            //CallBack que notifica cuando se lee una caracterísitca (API 33 o superior)

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                super.onCharacteristicRead(gatt, characteristic, value, status);
                String message = new String(value, StandardCharsets.UTF_8);
                state.setMessageReceived(message);
            }
        };
    }

    //Gets y Sets de la clase

    public void setMsgRcvd(String msg) {
        state.setMessageReceived(msg);
    }

    public String getMsgRcvd() {
        return state.getMessageReceived();
    }

    public boolean isEnvioExitoso() {
        return state.isEnvioExitoso();
    }

    public boolean isEnvioFinalizado() {
        return state.isEnvioFinalizado();
    }

    public void setEnvioExitoso(boolean envioExitoso) {
        state.setEnvioExitoso(envioExitoso);
    }

    public void setEnvioFinalizado(boolean envioFinalizado) {
        state.setEnvioFinalizado(envioFinalizado);
    }

    //Función disponible para destruir las instancias

    public void dispose() {
        // Scanning is stopped first, because stopScan needs the scanner and callback that are
        // nulled below. The GATT connection is closed, so the client is released.
        stopScan();
        if (state.getGatt() != null) state.getGatt().close();
        state = null;
        service = null;
        callback = null;
        bluetoothManager = null;
        bluetoothAdapter = null;
        bluetoothLeScanner = null;
        writeCharacteristic = null;
        devices = null;
        scanSettings = null;
        leScanCallback = null;
        context = null;
        selectedDevice = null;
    }

    //Función disponible para escanear dispositivos

    public void startScan() {
        // Each scan starts from an empty device list and clears the previous selection.
        devices = new ArrayList<>();
        selectedDevice = null;
        // The scanner is fetched again here because the adapter returns null when Bluetooth is
        // off.
        if (bluetoothLeScanner == null) bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // The guard keeps the same callback from being registered with the scanner twice. With
        // Bluetooth still off there is no scanner, and no scan starts.
        if (!scanning && bluetoothLeScanner != null) {
            scanning = true;
            bluetoothLeScanner.startScan(null, scanSettings, leScanCallback);
        }
    }

    //Función disponible para detener el escaneo

    public void stopScan() {
        if (scanning) {
            scanning = false;
            bluetoothLeScanner.stopScan(leScanCallback);
        }
    }

    public boolean isScanning() {
        return this.scanning;
    }

    //Función disponible para validar si hay conexión

    public boolean isConnected() {
        // Returns false after dispose, because state is null then.
        return state != null && state.getConnectionState() == BluetoothProfile.STATE_CONNECTED;
    }

    //Función disponible para obtener la lista de dispositivos

    public List<BluetoothDevice> getDevices() {
        // Returns a copy, so callers cannot change the list that the scan callback fills.
        return new ArrayList<>(devices);
    }

    //Función disponible para conectar con un dispositivo seleccionado

    public void connectDevice(String name) {
        for(int i=0;i<devices.size(); i++){
            BluetoothDevice device = devices.get(i);
            // Devices without an advertised name are skipped. The first exact name match wins and
            // ends the loop.
            if (device.getName() != null && device.getName().equals(name)) {
                selectedDevice = device;
                // A new GATT connection is opened the first time and for another device, whose
                // earlier connection is closed. Later calls for the same device reuse the stored
                // handle and reconnect it if it is disconnected.
                if (state.getGatt() != null && !state.getGatt().getDevice().equals(selectedDevice)) {
                    state.getGatt().close();
                    state = new DeviceConnectionState();
                    service = null;
                }
                if (state.getGatt() == null) selectedDevice.connectGatt(context,false,callback);
                if (state.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED)
                    state.getGatt().connect();
                // Waits, for at most 30 s in all, until onConnectionStateChange or onMtuChanged has
                // stored the GATT handle.
                int espera = 0;
                while (state.getGatt() == null && espera++ < 300) esperar();
                if (state.getGatt() == null) break;
                state.getGatt().discoverServices();
                // Waits, within the same 30 s, until onServicesDiscovered has stored the service
                // list, unless the connection failed or was lost, as then no list comes.
                while (state.getServices() == null && state.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED && espera++ < 300) esperar();
                if (state.getServices() == null) break;
                for (BluetoothGattService bt : state.getServices()) {
                    if (bt.getUuid().equals(SERVICE_UUID)) service = bt;
                }
                // A device without the robot's service is not set up.
                if (service == null) break;
                writeCharacteristic = service.getCharacteristic(CHARACTERISTIC_UUID_WRITE);
                BluetoothGattCharacteristic characteristicNotification = service.getCharacteristic(CHARACTERISTIC_UUID_READ);
                state.getGatt().setCharacteristicNotification(characteristicNotification,true);
                // 0x2902 is the standard Client Characteristic Configuration descriptor. Writing
                // ENABLE_NOTIFICATION_VALUE to it asks the peripheral to send notifications.
                // setCharacteristicNotification only turns on delivery on the phone side.
                BluetoothGattDescriptor descriptor = characteristicNotification.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                state.getGatt().writeDescriptor(descriptor);
                break;
            }
        }
    }

    //Función privada que espera 100 ms entre dos consultas del estado de la conexión

    private void esperar() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //Función disponible para enviar mensajes

    public void sendMessage(String codigo) {
        // Clears the last reply and both result flags before the first chunk, so a caller polling
        // isEnvioFinalizado only sees this send's outcome.
        state.setMessageReceived("");
        state.setEnvioFinalizado(false);
        state.setEnvioExitoso(false);
        state.setSendingMessage(true);
        state.setMessageSent(false);
        sndMsg(codigo);
    }

    //Función privada para enviar mensajes en partes de hasta 20 bytes.

    private void sndMsg(String codigo) {
        byte[] data = codigo.getBytes(StandardCharsets.UTF_8);
        byte[] firstPart = null;
        byte[] secondPart = null;
        // Payloads of up to 20 bytes go out in one write. Longer ones send the first 20 bytes, cut
        // back to the start of a character so that none is split, and the rest goes back through
        // sendMessage, which splits it again. For example, 45 ASCII bytes go out as 20, then 20,
        // then 5.
        if (data.length < 21) {
            firstPart = data;
        } else {
            int corte = 20;
            while ((data[corte] & 0xC0) == 0x80) corte--;
            firstPart = Arrays.copyOfRange(data, 0, corte);
            secondPart = Arrays.copyOfRange(data, corte, data.length);
        }
        boolean escrito;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            escrito = state.getGatt().writeCharacteristic(writeCharacteristic, firstPart, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
        } else {
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            writeCharacteristic.setValue(firstPart);
            escrito = state.getGatt().writeCharacteristic(writeCharacteristic);
        }
        // A write that the stack refuses gets no onCharacteristicWrite, so it ends here as failed.
        if (!escrito) state.setSendingMessage(false);
        // Blocks until onCharacteristicWrite clears sendingMessage, so the next chunk only starts
        // after the previous write has been acknowledged.
        while (state.isSendingMessage()) {
        }
        if (state.isMessageSent()) {
            if (secondPart != null) {
                // Each chunk passes through sendMessage, so the flags and the received message are
                // reset before every chunk. envioFinalizado and envioExitoso end up set by the
                // last chunk only.
                sendMessage(new String(secondPart, StandardCharsets.UTF_8));
            } else {
                state.setEnvioExitoso(true);
                state.setEnvioFinalizado(true);
            }
        } else {
            state.setEnvioExitoso(false);
            state.setEnvioFinalizado(true);
        }
    }
}
