// Stand-in for the felHR85 UsbSerial library (com.felhr.deviceids), which no Maven registry
// serves: the vendor and product ids of Silicon Labs CP210x USB-serial chips.
package com.felhr.deviceids;

import java.util.Arrays;

public final class CP210xIds {
    private static final int VENDOR_ID = 0x10C4;
    private static final int[] PRODUCT_IDS = {0xEA60, 0xEA61, 0xEA63, 0xEA70, 0xEA71, 0xEA80};

    private CP210xIds() {
    }

    public static boolean isDeviceSupported(int vendorId, int productId) {
        return vendorId == VENDOR_ID && Arrays.stream(PRODUCT_IDS).anyMatch(id -> id == productId);
    }
}
