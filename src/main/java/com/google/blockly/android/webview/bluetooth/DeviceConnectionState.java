/*
 * Holds the state of one GATT connection, which the Bluetooth class shares between its GATT
 * callbacks and its own blocking methods. The callbacks store the handle, connection state, MTU,
 * discovered services, chunk write results and received text, while connectDevice and sndMsg poll
 * these fields from the calling thread until they change. A fresh instance replaces this one when
 * another device is connected.
 */
package com.google.blockly.android.webview.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.util.List;

//Estado de la conexión usado por la clase Bluetooth

public class DeviceConnectionState {

    private int connectionState;
    private BluetoothGatt gatt;
    private int mtu;
    /**
     * Null until onServicesDiscovered stores the list, and connectDevice waits for that.
     */
    private List<BluetoothGattService> services;
    private boolean messageSent;
    private boolean sendingMessage;
    private String messageReceived;
    /**
     * Result of the whole send, set only after the last chunk or the first failed one, unlike
     * messageSent, which covers a single chunk.
     */
    private boolean envioExitoso;
    private boolean envioFinalizado;

    public DeviceConnectionState() {
        // -1 matches no BluetoothProfile state, so connectDevice neither calls connect() on the
        // missing handle nor treats a fresh state as disconnected.
        this(null, -1, -1);
    }

    public DeviceConnectionState(BluetoothGatt gatt, int connectionState, int mtu) {
        this.gatt = gatt;
        this.connectionState = connectionState;
        this.mtu = mtu;
        this.envioExitoso = false;
        this.envioFinalizado = false;
    }

    public boolean isEnvioExitoso() {
        return this.envioExitoso;
    }

    public void setEnvioExitoso(boolean envioExitoso) {
        this.envioExitoso = envioExitoso;
    }

    public boolean isEnvioFinalizado() {
        return this.envioFinalizado;
    }

    public void setEnvioFinalizado(boolean envioFinalizado) {
        this.envioFinalizado = envioFinalizado;
    }

    public int getConnectionState() {
        return this.connectionState;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public BluetoothGatt getGatt() {
        return this.gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public int getMtu() {
        return this.mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public List<BluetoothGattService> getServices() {
        return this.services;
    }

    public void setServices(List<BluetoothGattService> services) {
        this.services = services;
    }

    public boolean isMessageSent() {
        return this.messageSent;
    }

    public void setMessageSent(boolean messageSent) {
        this.messageSent = messageSent;
    }

    /**
     * True from the start of a chunk write until onCharacteristicWrite reports its status, or
     * until the stack refuses the write.
     */
    public boolean isSendingMessage() {
        return this.sendingMessage;
    }

    public void setSendingMessage(boolean sendingMessage) {
        this.sendingMessage = sendingMessage;
    }

    public String getMessageReceived() {
        return this.messageReceived;
    }

    public void setMessageReceived(String messageReceived) {
        this.messageReceived = messageReceived;
    }
}
