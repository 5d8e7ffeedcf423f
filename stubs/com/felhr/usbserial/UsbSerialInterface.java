// Stand-in for the felHR85 UsbSerial library (com.felhr.usbserial), which no Maven registry
// serves: the serial-port interface, its line-setting constants and the read callback.
package com.felhr.usbserial;

public interface UsbSerialInterface {
    /**
     * UsbSerial also defines other data sizes, parities and flow-control modes than these.
     */
    int DATA_BITS_8 = 8;

    int STOP_BITS_1 = 1;
    int STOP_BITS_15 = 3;
    int STOP_BITS_2 = 2;

    int PARITY_NONE = 0;

    int FLOW_CONTROL_OFF = 0;

    boolean open();

    void write(byte[] buffer);

    int read(UsbReadCallback mCallback);

    void close();

    void setBaudRate(int baudRate);

    void setDataBits(int dataBits);

    void setStopBits(int stopBits);

    void setParity(int parity);

    void setFlowControl(int flowControl);

    /** Receives each chunk of bytes read from the device, on the reading thread. */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
