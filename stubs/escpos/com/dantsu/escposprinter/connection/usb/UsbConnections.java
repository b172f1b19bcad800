/*
 * stubs/: part of the small replacement for the ESC/POS printer library that YaziciSinifi
 * imports (no registry here serves it). Lists the attached USB devices that have a printer
 * interface.
 */
package com.dantsu.escposprinter.connection.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbConnections {
    private final UsbManager usbManager;

    public UsbConnections(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public UsbConnection[] getList() {
        List<UsbConnection> printers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (printerInterface(device) != null) printers.add(new UsbConnection(usbManager, device));
        }
        return printers.toArray(new UsbConnection[0]);
    }

    static UsbInterface printerInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return device.getInterface(i);
        }
        return null;
    }
}
