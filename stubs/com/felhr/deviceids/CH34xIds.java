// Stand-in for the felHR85 UsbSerial library (com.felhr.deviceids), which no Maven registry
// serves: the vendor and product ids of WCH CH34x USB-serial chips.
package com.felhr.deviceids;

import android.hardware.usb.UsbDevice;

public final class CH34xIds {
    private static final int VENDOR_ID = 0x1A86;
    private static final int[] PRODUCT_IDS = {0x7523, 0x7522, 0x5523, 0x55D4};

    private CH34xIds() {
    }

    public static boolean isDeviceSupported(int vendorId, int productId) {
        if (vendorId != VENDOR_ID) return false;
        for (int id : PRODUCT_IDS) {
            if (id == productId) return true;
        }
        return false;
    }

    public static boolean isDeviceSupported(UsbDevice device) {
        return isDeviceSupported(device.getVendorId(), device.getProductId());
    }
}
