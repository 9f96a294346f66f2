/*
 * Sends one text command over a Bluetooth socket and waits for a single reply terminated by a
 * carriage return. SendData writes the bytes, then polls the input stream while a Task thread acts
 * as a watchdog. The two threads communicate only through bDataReceived and bCommandTimeOut.
 * Whichever flag the loop sees decides the result: SUCCESS with the reply in ResponseData, or
 * TIME_OUT with ResponseData empty.
 */
package com.torrolix.vending.communication;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ThinkogicBluetooth {


    public enum ErrorType {

        SUCCESS("SUCCESS",0),
        TIME_OUT("TIME_OUT",1),
        ERROR("ERROR",2),
        INVALID_COMPORT("INVALID_COMPORT",3),
        CHECKSUM_ERROR("CHECKSUM_ERROR",4),
        SOCKET_ERROR("SOCKET_ERROR",5);

        private final String stringValue;
        private final int intValue;
        private ErrorType(final String s,final int i) { stringValue = s; intValue=i; }
        public String toString() { return stringValue; }
        public int getValue() { return intValue; }
    }


    public enum DataMode{
        Text,
        Hex
    }
    private final String STX = "*";
    private final char ETX = 13;
    private DataMode CurrentDataMode;
    private String RecievedData;
    /**
     * Set by the watchdog thread and read by the polling loop, which is why it is volatile.
     */
    private volatile boolean bCommandTimeOut;
    private boolean bDataReceived;
    public  String ResponseData="";
    private int iCommandTimeOut=5;
    private int iTimeOutCounter=0;
    //used to identify handler message
    final int handlerState = 0;
    Handler bluetoothIn;
    public int SendData(String command, int commandTimeOutSeconds, BluetoothSocket mmBluetoothSocket)
    {
        int ReturnValue = ErrorType.TIME_OUT.getValue();

        CurrentDataMode = DataMode.Text;
        ResponseData="";
        bluetoothIn = new Handler();
        try {
            mmInStream = mmBluetoothSocket.getInputStream();
            mmOutStream = mmBluetoothSocket.getOutputStream();
        } catch (IOException ignored) {
        }
        byte[] commandBytes = command.getBytes();           //converts entered String into bytes
        try {
            mmOutStream.write(commandBytes);
        } catch (IOException ignored) {
        }

        if (CurrentDataMode == DataMode.Text)
        {
            bCommandTimeOut = false;
            bDataReceived = false;
            iCommandTimeOut = commandTimeOutSeconds;
            iTimeOutCounter = 0;
            RecievedData = "";
            // The watchdog starts after the write, so its clock covers only the wait for the
            // reply.
            new Thread(new Task()).start();
            byte[] buffer;
            String readMessage;
           int bytes;
            while (true) {
                try {
                    buffer = new byte[10024];//buffer store for the stream
                    // Reading only when available() is positive keeps read from blocking, so the
                    // loop rechecks the time-out flag about every 10 ms.
                    bytes = mmInStream.available() > 0 ? mmInStream.read(buffer) : 0; //read bytes from input buffer, without blocking past the time-out
                      if (bytes > 0) {
                        readMessage = new String ( buffer, 0, bytes);
                        RecievedData= RecievedData+readMessage;
                        // the carriage return terminator is mapped to '>'
                        RecievedData= RecievedData.replace(ETX, '>');
                        if (RecievedData.contains(">"))
                        {
                            bDataReceived =true;
                            // Keeps text up to and including the first '>' and drops anything
                            // after it; for example, 'OK\r12' becomes 'OK>'.
                            RecievedData=RecievedData.substring (0,RecievedData.indexOf(">") + 1);
                        }
                    } else {
                        Thread.sleep(10); // nothing came yet
                    }

                    // The time-out is tested before the data flag because the watchdog sets both
                    // flags when it fires.
                    if (bCommandTimeOut)
                    {
                        ResponseData = "";
                        return ErrorType.TIME_OUT.getValue();
                    }
                    else if (bDataReceived)
                    {
                        ResponseData = RecievedData;
                        return ErrorType.SUCCESS.getValue();
                    }
                } catch (Exception ex) {
                    // Any failure inside the loop, such as a null stream or an interrupted sleep,
                    // is reported as TIME_OUT.
                    bCommandTimeOut = true;
                    ResponseData = "";
                    return ErrorType.TIME_OUT.getValue();
                }
            }

        }
        return ReturnValue;
    }

    /**
     * Wakes once a second and tests Count before incrementing it, so the check first passes on the
     * seventh wake (Count 6), about 7 seconds after the send. The loop ends once bDataReceived is
     * true.
     */
    public class Task implements Runnable {
        @Override
        public void run() {
            int Count = 0;
            while (!bDataReceived)
            {
                try {
                    Thread.sleep(1000);// 1 second
                } catch (InterruptedException e) {
                }
                if (Count > 5)
                {
                    bCommandTimeOut = true;
                    bDataReceived = true;
                    try
                    {
                        ResponseData = "";
                    }
                    catch (Exception ex){}
                }
                Count++;
            }

        }
    }

    /**
     * Fetched from the socket again on each SendData call.
     */
    private InputStream mmInStream=null;
    private OutputStream mmOutStream=null;

}
