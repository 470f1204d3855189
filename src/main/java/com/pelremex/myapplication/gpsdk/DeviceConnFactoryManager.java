package com.pelremex.myapplication.gpsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One printer connection per id. openPort() connects over Bluetooth SPP, learns the printer's command set
 * and broadcasts "action_connect_state" ("state": 288 connecting, 1152 connected, 576 failed, 144 closed);
 * the reply to the status query sent after each print job broadcasts "action_query_printer_state".
 */
public class DeviceConnFactoryManager {
    private static final String TAG = "DeviceConnFactoryManager";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** ESC/POS real-time status (DLE EOT 1) and TSPL status (ESC ! ?): both answered with one byte. */
    private static final byte[] ESC_STATUS = {0x10, 0x04, 0x01};
    private static final byte[] TSC_STATUS = {0x1B, 0x21, 0x3F};
    private static final long QUERY_TIMEOUT_MS = 2000;
    private static final DeviceConnFactoryManager[] deviceConnFactoryManagers = new DeviceConnFactoryManager[4];

    public enum CONN_METHOD {
        BLUETOOTH
    }

    /** The open port, null when closed. */
    public Port mPort;
    private final int id;
    private final String macAddress;
    private volatile PrinterCommand currentPrinterCommand;
    private final BlockingQueue<Integer> replies = new LinkedBlockingQueue<>();
    private volatile boolean jobQueried;

    private DeviceConnFactoryManager(int id, String macAddress) {
        this.id = id;
        this.macAddress = macAddress;
    }

    public static DeviceConnFactoryManager[] getDeviceConnFactoryManagers() {
        return deviceConnFactoryManagers;
    }

    public void openPort() {
        sendState(288);
        Port port = null;
        try {
            BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress).createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            port = new Port(socket);
            final InputStream in = socket.getInputStream();
            new Thread(() -> readReplies(in)).start();
            currentPrinterCommand = query(port, ESC_STATUS) ? PrinterCommand.ESC : query(port, TSC_STATUS) ? PrinterCommand.TSC : null;
            if (currentPrinterCommand == null) {
                throw new IOException("the printer does not answer status queries");
            }
            mPort = port;
            sendState(1152);
        } catch (Exception e) {
            Log.e(TAG, "openPort " + macAddress, e);
            if (port != null) {
                port.closeQuietly();
            }
            sendState(576);
        }
    }

    private boolean query(Port port, byte[] command) throws IOException, InterruptedException {
        replies.clear();
        port.write(command);
        return replies.poll(QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS) != null;
    }

    private void readReplies(InputStream in) {
        try {
            int b;
            while ((b = in.read()) != -1) {
                if (jobQueried) {
                    jobQueried = false;
                    broadcast(new Intent("action_query_printer_state"));
                } else {
                    replies.offer(b);
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "reader ends: " + e.getMessage());
        }
    }

    public boolean getConnState() {
        return mPort != null;
    }

    public PrinterCommand getCurrentPrinterCommand() {
        return currentPrinterCommand;
    }

    /** Writes a print job, then the status query whose reply tells that the printer took it. */
    public void sendDataImmediately(Vector<Byte> data) {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        try {
            mPort.write(bytes);
            jobQueried = true;
            mPort.write(currentPrinterCommand == PrinterCommand.ESC ? ESC_STATUS : TSC_STATUS);
        } catch (IOException e) {
            Log.e(TAG, "sendDataImmediately", e);
        }
    }

    public void closePort(int id) {
        if (mPort != null) {
            mPort.closeQuietly();
            mPort = null;
        }
        broadcast(new Intent("action_connect_state").putExtra("state", 144).putExtra("", id));
    }

    private void sendState(int state) {
        broadcast(new Intent("action_connect_state").putExtra("state", state).putExtra("", id));
    }

    /** Broadcasts through the application, which the callers do not hand over. */
    private static void broadcast(Intent intent) {
        try {
            ((Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)).sendBroadcast(intent);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "broadcast " + intent.getAction(), e);
        }
    }

    /** An open Bluetooth SPP port. */
    public static class Port {
        private final BluetoothSocket socket;
        private final OutputStream out;

        Port(BluetoothSocket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void write(byte[] bytes) throws IOException {
            out.write(bytes);
            out.flush();
        }

        public void closePort() throws IOException {
            socket.close();
        }

        void closeQuietly() {
            try {
                closePort();
            } catch (IOException e) {
                Log.e(TAG, "closePort", e);
            }
        }
    }

    public static class Build {
        private int id;
        private String macAddress;

        public Build setId(int id) {
            this.id = id;
            return this;
        }

        /** Bluetooth is the only method. */
        public Build setConnMethod(CONN_METHOD connMethod) {
            return this;
        }

        public Build setMacAddress(String macAddress) {
            this.macAddress = macAddress;
            return this;
        }

        public DeviceConnFactoryManager build() {
            return deviceConnFactoryManagers[id] = new DeviceConnFactoryManager(id, macAddress);
        }
    }
}
