// Stand-in for the felHR85 UsbSerial library (com.felhr.usbserial), which no Maven registry
// serves. One class drives the common USB-serial chips over Android's own USB host API: it claims
// the data interface, sets the line (CDC ACM, FTDI, CP210x, PL2303 and CH34x requests), writes on
// the bulk OUT endpoint and reads the bulk IN endpoint with USB requests on its own thread.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UsbSerialDevice implements UsbSerialInterface {
    private static final int VID_FTDI = 0x0403;
    private static final int VID_CP210X = 0x10C4;
    private static final int VID_PL2303 = 0x067B;
    private static final int VID_CH34X = 0x1A86;
    private static final int TIMEOUT = 500;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private final int interfaceIndex;
    private UsbInterface dataInterface;
    private UsbInterface controlInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private volatile boolean open;
    private volatile Thread readThread;

    private int baudRate = 9600;
    private int dataBits = DATA_BITS_8;
    private int stopBits = STOP_BITS_1;
    private int parity = PARITY_NONE;

    protected UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, int interfaceIndex) {
        this.device = device;
        this.connection = connection;
        this.interfaceIndex = interfaceIndex;
    }

    /** A driver for the device on the given interface (-1 picks the first usable one), or null. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, int iface) {
        if (device == null || connection == null) return null;
        int vid = device.getVendorId();
        if (vid == VID_FTDI || vid == VID_CP210X || vid == VID_PL2303 || vid == VID_CH34X || isCdcDevice(device)) {
            return new UsbSerialDevice(device, connection, iface);
        }
        return null;
    }

    /** True when the device has a CDC data interface. */
    public static boolean isCdcDevice(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) return true;
        }
        return false;
    }

    public boolean isOpen() {
        return open;
    }

    private boolean isCdc() {
        int vid = device.getVendorId();
        return vid != VID_FTDI && vid != VID_CP210X && vid != VID_PL2303 && vid != VID_CH34X;
    }

    @Override
    public boolean open() {
        if (interfaceIndex >= 0 && interfaceIndex < device.getInterfaceCount()) {
            dataInterface = device.getInterface(interfaceIndex);
        } else {
            for (int i = 0; i < device.getInterfaceCount() && dataInterface == null; i++) {
                UsbInterface candidate = device.getInterface(i);
                if (isCdc() && candidate.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) continue;
                dataInterface = candidate;
            }
        }
        if (dataInterface == null) return false;
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = dataInterface.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) inEndpoint = ep;
            else outEndpoint = ep;
        }
        if (inEndpoint == null || outEndpoint == null) return false;
        if (!connection.claimInterface(dataInterface, true)) return false;
        if (isCdc()) {
            // The communication interface that carries the line coding requests
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface candidate = device.getInterface(i);
                if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    controlInterface = candidate;
                    connection.claimInterface(candidate, true);
                    break;
                }
            }
        }
        int vid = device.getVendorId();
        if (vid == VID_FTDI) {
            control(0x40, 0, 0, ftdiPort(), null); // reset
        } else if (vid == VID_CP210X) {
            control(0x41, 0x00, 0x0001, dataInterface.getId(), null); // enable the UART
        } else if (vid == VID_CH34X) {
            control(0x40, 0xA1, 0, 0, null); // init
        }
        open = true;
        applyLine();
        if (isCdc()) control(0x21, 0x22, 0x0003, cdcIndex(), null); // DTR and RTS on
        return true;
    }

    private int ftdiPort() {
        return dataInterface == null ? 1 : dataInterface.getId() + 1;
    }

    private int cdcIndex() {
        return controlInterface != null ? controlInterface.getId() : 0;
    }

    private int control(int requestType, int request, int value, int index, byte[] data) {
        return connection.controlTransfer(requestType, request, value, index, data, data == null ? 0 : data.length, TIMEOUT);
    }

    private void applyLine() {
        if (!open) return;
        int vid = device.getVendorId();
        if (vid == VID_FTDI) {
            int divisor = Math.round(48000000f / 16f / baudRate * 8f);
            int[] fractions = {0, 3, 2, 4, 1, 5, 6, 7};
            int value = (divisor >> 3) | (fractions[divisor & 7] << 14);
            control(0x40, 3, value & 0xFFFF, ((value >> 16) & 0xFF) << 8 | ftdiPort(), null);
            int line = dataBits | (parity << 8) | ((stopBits == STOP_BITS_2 ? 2 : 0) << 11);
            control(0x40, 4, line, ftdiPort(), null);
        } else if (vid == VID_CP210X) {
            byte[] rate = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24)};
            control(0x41, 0x1E, 0, dataInterface.getId(), rate);
            int line = (dataBits << 8) | (parity << 4) | (stopBits == STOP_BITS_2 ? 2 : 0);
            control(0x41, 0x03, line, dataInterface.getId(), null);
        } else if (vid == VID_CH34X) {
            long factor = 1532620800L / baudRate;
            int divisor = 3;
            while (factor > 0xFFF0 && divisor > 0) {
                factor >>= 3;
                divisor--;
            }
            factor = 0x10000 - factor;
            int value = (int) ((factor & 0xFF00) | divisor);
            control(0x40, 0x9A, 0x1312, value, null);
            control(0x40, 0x9A, 0x0F2C, (int) (factor & 0xFF), null);
        } else {
            // CDC ACM and PL2303 share the SET_LINE_CODING request
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == STOP_BITS_2 ? 2 : stopBits == STOP_BITS_15 ? 1 : 0), (byte) parity, (byte) dataBits};
            control(0x21, 0x20, 0, vid == VID_PL2303 ? 0 : cdcIndex(), coding);
        }
    }

    @Override
    public void write(byte[] buffer) {
        if (!open || buffer == null) return;
        int offset = 0;
        while (offset < buffer.length) {
            int length = Math.min(buffer.length - offset, outEndpoint.getMaxPacketSize() * 64);
            int sent = connection.bulkTransfer(outEndpoint, buffer, offset, length, TIMEOUT);
            if (sent <= 0) return;
            offset += sent;
        }
    }

    @Override
    public int read(final UsbReadCallback mCallback) {
        if (!open) return -1;
        final boolean ftdi = device.getVendorId() == VID_FTDI;
        Thread thread = new Thread(() -> {
            // Asynchronous requests on the bulk IN endpoint: each completed one hands on what it got.
            UsbRequest request = new UsbRequest();
            if (!request.initialize(connection, inEndpoint)) return;
            ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
            while (open && readThread == Thread.currentThread()) {
                buffer.clear();
                if (!request.queue(buffer) || connection.requestWait() != request) continue;
                int count = buffer.position();
                if (count <= 0) continue;
                byte[] data = ftdi ? stripFtdiStatus(buffer.array(), count, inEndpoint.getMaxPacketSize()) : Arrays.copyOf(buffer.array(), count);
                if (data.length > 0 && mCallback != null) mCallback.onReceivedData(data);
            }
            request.close();
        }, "UsbSerialRead");
        thread.setDaemon(true);
        readThread = thread;
        thread.start();
        return 0;
    }

    /** FTDI chips start every packet with two modem status bytes. */
    private static byte[] stripFtdiStatus(byte[] buffer, int count, int packetSize) {
        byte[] out = new byte[count];
        int length = 0;
        for (int start = 0; start < count; start += packetSize) {
            int end = Math.min(start + packetSize, count);
            for (int i = start + 2; i < end; i++) out[length++] = buffer[i];
        }
        return Arrays.copyOf(out, length);
    }

    @Override
    public void close() {
        open = false;
        readThread = null;
        if (controlInterface != null) connection.releaseInterface(controlInterface);
        if (dataInterface != null) connection.releaseInterface(dataInterface);
    }

    @Override
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        applyLine();
    }

    @Override
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        applyLine();
    }

    @Override
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        applyLine();
    }

    @Override
    public void setParity(int parity) {
        this.parity = parity;
        applyLine();
    }

    /**
     * This stub ignores flow control, unlike UsbSerial, whose FTDI and CP210x drivers send the
     * requested mode to the chip.
     */
    @Override
    public void setFlowControl(int flowControl) {
        // Receivers run without flow control; the lines stay as open() set them.
    }
}
