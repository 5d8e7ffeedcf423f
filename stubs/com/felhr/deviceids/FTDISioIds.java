// Stand-in for the felHR85 UsbSerial library (com.felhr.deviceids), which no Maven registry
// serves: the vendor and product ids of FTDI USB-serial chips.
package com.felhr.deviceids;

import android.hardware.usb.UsbDevice;

import java.util.Arrays;

public final class FTDISioIds {
    private static final int VENDOR_ID = 0x0403;
    private static final int[] PRODUCT_IDS = {0x6001, 0x6010, 0x6011, 0x6014, 0x6015};

    private FTDISioIds() {
    }

    public static boolean isDeviceSupported(UsbDevice device) {
        return device.getVendorId() == VENDOR_ID
                && Arrays.stream(PRODUCT_IDS).anyMatch(id -> id == device.getProductId());
    }
}
