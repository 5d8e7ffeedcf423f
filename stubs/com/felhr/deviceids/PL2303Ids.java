// Stand-in for the felHR85 UsbSerial library (com.felhr.deviceids), which no Maven registry
// serves: the vendor and product ids of Prolific PL2303 USB-serial chips.
package com.felhr.deviceids;

import java.util.Arrays;

public final class PL2303Ids {
    private static final int VENDOR_ID = 0x067B;
    private static final int[] PRODUCT_IDS = {0x2303, 0x23A3, 0x23B3, 0x23C3, 0x23D3, 0x23E3, 0x23F3};

    private PL2303Ids() {
    }

    public static boolean isDeviceSupported(int vendorId, int productId) {
        return vendorId == VENDOR_ID && Arrays.stream(PRODUCT_IDS).anyMatch(id -> id == productId);
    }
}
