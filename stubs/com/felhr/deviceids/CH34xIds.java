// Stand-in for the felHR85 UsbSerial library (com.felhr.deviceids), which no Maven registry
// serves: the vendor and product ids of WCH CH34x USB-serial chips.
package com.felhr.deviceids;

import java.util.Arrays;

public final class CH34xIds {
    private static final int VENDOR_ID = 0x1A86;
    private static final int[] PRODUCT_IDS = {0x7523, 0x7522, 0x5523, 0x55D4};

    private CH34xIds() {
    }

    public static boolean isDeviceSupported(int vendorId, int productId) {
        return vendorId == VENDOR_ID && Arrays.stream(PRODUCT_IDS).anyMatch(id -> id == productId);
    }
}
