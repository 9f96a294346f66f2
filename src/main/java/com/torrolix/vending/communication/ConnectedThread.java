package com.torrolix.vending.communication;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads from a connected socket on its own thread and keeps the latest chunk in ResponseData.
 */
public class ConnectedThread extends Thread {
    private final InputStream mmInStream;
    private final OutputStream mmOutStream;
    //used to identify handler message
    final int handlerState = 0;
    public String ResponseData = "";
    Handler bluetoothIn = new Handler();
    public ConnectedThread(BluetoothSocket socket) {
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException ignored) {
        }

        // Both stay null if the socket threw while opening its streams.
        mmInStream = tmpIn;
        mmOutStream = tmpOut;

    }

    public void run() {
        byte[] buffer = new byte[10024];
        int bytes;
        // Keep looping to listen for received messages

        while (true) {
            try {
                bytes = mmInStream.read(buffer); //read bytes from input buffer
                // Each read replaces ResponseData, so only the latest chunk is kept.
                ResponseData = new String (buffer, 0, bytes);

            } catch (IOException e) {
                // An IOException, such as from a closed socket, ends the thread.
                break;
            }
        }


    }

    // Sends data to the remote device
    public void write(String input) {
        // Uses the platform default charset.
        byte[] bytes = input.getBytes();           //converts entered String into bytes
        try {
            mmOutStream.write(bytes);
        } catch (IOException ignored) {
        }
    }

}
