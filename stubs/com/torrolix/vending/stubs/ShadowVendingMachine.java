/*
 * Stand-in for the vending machine's Bluetooth controller, a device that is not part of this app.
 * A Robolectric shadow of BluetoothDevice (registered in robolectric.properties): every RFCOMM socket
 * to the serial port service of a device is answered by the machine at that address, which parses
 * each frame "*1,<fields>,<checksum>" + CR, checks its checksum and answers in the same shape:
 * "*1,<state>,<command>,<code>,<text>,<checksum>" + CR, state B (busy pouring), R (ready) or E (error).
 */
package com.torrolix.vending.stubs;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowVendingMachine extends ShadowBluetoothDevice {
    public static final long POUR_MILLIS = 3000;
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final Map<String, Machine> machines = new HashMap<>();
    private static Application machinesOf;

    @RealObject
    private BluetoothDevice device;

    // the machine at this address, new for each run of the app
    public static synchronized Machine machine(String address) {
        if (machinesOf != RuntimeEnvironment.getApplication()) {
            machinesOf = RuntimeEnvironment.getApplication();
            machines.clear();
        }
        return machines.computeIfAbsent(address, a -> new Machine());
    }

    /**
     * Android's own method may throw IOException when Bluetooth is unavailable, but this one never
     * checks the adapter; a switched-off machine or another UUID gives a socket that fails only at
     * connect().
     */
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket line = Shadow.extract(socket);
        Machine machine = machine(device.getAddress());
        if (!machine.switchedOn || !SERIAL_PORT.equals(uuid)) {
            // a closed socket throws this exception from connect()
            line.setConnectException(new IOException("no answer from " + device.getAddress()));
            socket.close();
        } else {
            Thread serving = new Thread(() -> machine.serve(line.getOutputStreamSink(), line.getInputStreamFeeder()));
            serving.setDaemon(true);
            serving.start();
        }
        return socket;
    }

    public static class Machine {
        // flavours 1-12, their rinses 101-112 and hot water 30
        private static final Set<String> DRINKS = new HashSet<>(List.of("30"));
        static {
            for (int n = 1; n <= 12; n++) {
                DRINKS.add(String.valueOf(n));
                DRINKS.add(String.valueOf(100 + n));
            }
        }

        public volatile boolean switchedOn = true;
        // false: takes the frames but neither acts on them nor replies
        public volatile boolean answering = true;
        // the codes of the drinks it poured, in order
        public final List<String> dispensed = new ArrayList<>();
        private long busyUntil;

        // reads frames until the app's end of the line is gone
        void serve(InputStream in, OutputStream out) {
            StringBuilder frame = new StringBuilder();
            try {
                for (int b = in.read(); b != -1; b = in.read()) {
                    if (b != '\r') {
                        frame.append((char) b);
                        continue;
                    }
                    if (answering) {
                        out.write(answer(frame.toString()).getBytes());
                        out.flush();
                    }
                    frame.setLength(0);
                }
            } catch (IOException ignored) {
            }
        }

        synchronized String answer(String frame) {
            int end = frame.lastIndexOf(',') + 1;
            String[] fields = frame.substring(0, end).split(",");
            if (!frame.startsWith("*1,") || fields.length < 3) {
                return reply("E", "?", "?", "Bad frame");
            }
            if (!checksum(frame.substring(0, end)).equals(frame.substring(end))) {
                return reply("E", fields[1], "?", "Checksum error");
            }
            boolean busy = SystemClock.uptimeMillis() < busyUntil;
            if (fields[1].equals("E")) {
                return reply(busy ? "B" : "R", "E", fields[2], busy ? "Busy" : "Ready");
            }
            if (!fields[1].equals("D") || fields.length != 5) {
                return reply("E", fields[1], "?", "Unknown command");
            }
            String code = fields[4];
            if (!DRINKS.contains(code)) {
                return reply("E", "D", code, "No such drink");
            }
            if (busy) {
                return reply("E", "D", code, "Busy");
            }
            busyUntil = SystemClock.uptimeMillis() + POUR_MILLIS;
            dispensed.add(code);
            return reply("B", "D", code, "Dispensing");
        }

        private static String reply(String state, String command, String code, String text) {
            String frame = "*1," + state + "," + command + "," + code + "," + text + ",";
            return frame + checksum(frame) + "\r";
        }

        // XOR of every character up to the last comma, plus 'Z', in upper-case hex
        private static String checksum(String frame) {
            int sum = 0;
            for (char c : frame.toCharArray()) {
                sum ^= c;
            }
            return Integer.toHexString(sum + 'Z').toUpperCase();
        }
    }
}
