/*
 * stubs/: part of the small replacement for the ESC/POS printer library that YaziciSinifi
 * imports (no registry here serves it). A printer reached through the bulk OUT endpoint of a USB
 * device's printer interface; the app asks for the user's permission before connecting.
 */
package com.dantsu.escposprinter.connection.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.io.OutputStream;

public class UsbConnection extends DeviceConnection {
    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private UsbInterface usbInterface;
    private UsbDeviceConnection usbDeviceConnection;

    public UsbConnection(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    public UsbDevice getDevice() {
        return usbDevice;
    }

    @Override
    public UsbConnection connect() throws EscPosConnectionException {
        if (isConnected()) return this;
        usbInterface = UsbConnections.printerInterface(usbDevice);
        UsbEndpoint endpoint = null;
        for (int i = 0; usbInterface != null && i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint candidate = usbInterface.getEndpoint(i);
            if (candidate.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && candidate.getDirection() == UsbConstants.USB_DIR_OUT) endpoint = candidate;
        }
        if (endpoint == null) throw new EscPosConnectionException("The USB device has no printer bulk OUT endpoint.");
        usbDeviceConnection = usbManager.openDevice(usbDevice);
        if (usbDeviceConnection == null || !usbDeviceConnection.claimInterface(usbInterface, true)) {
            disconnect();
            throw new EscPosConnectionException("Unable to open the USB device.");
        }
        UsbDeviceConnection connection = usbDeviceConnection;
        UsbEndpoint out = endpoint;
        outputStream = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                while (length > 0) {
                    int sent = connection.bulkTransfer(out, bytes, offset, Math.min(length, 16384), 5000);
                    if (sent <= 0) throw new IOException("USB bulk transfer failed.");
                    offset += sent;
                    length -= sent;
                }
            }
        };
        return this;
    }

    @Override
    public UsbConnection disconnect() {
        if (usbDeviceConnection != null) {
            usbDeviceConnection.releaseInterface(usbInterface);
            usbDeviceConnection.close();
            usbDeviceConnection = null;
        }
        outputStream = null;
        return this;
    }
}
