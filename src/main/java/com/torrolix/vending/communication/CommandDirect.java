/*
 * Opens an RFCOMM connection to the Bluetooth device whose address is stored under the qr_macid
 * key. It passes the socket to Commands for one dispense or status request. Once that call
 * returns, it reads the machine's reply from Commands.ResponseData. Each BuildCommand call makes
 * its own socket, and the finally block closes that socket on every path.
 */
package com.torrolix.vending.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.torrolix.vending.R;
import com.torrolix.vending.util.AppUtils;

import java.util.UUID;

public class CommandDirect {
    // serial port profile of the machine's Bluetooth controller
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final Context context;
    private final AppUtils appUtils;

    public CommandDirect(Context context) {
        this.context = context;
        appUtils = new AppUtils(context);
    }

    /*
        sends DISPENSE_PRODUCT|<code> or MACHINE_STATUS|<code> to the machine of the scanned QR code
        and returns its answer without the frame's STX and terminator, or "" when nothing usable came back
     */
    public String BuildCommand(String request) {
        // Splits on a literal pipe. A request with nothing after the pipe makes aRequest[1] throw
        // inside the try, so it ends as SOCKET_ERROR.
        String[] aRequest = request.split("\\|");
        String macId = appUtils.getSPString(context.getString(R.string.qr_macid), "");
        Commands commands = new Commands();
        // Starts as ERROR, so an unrecognised command word keeps this value and the method returns
        // an empty string.
        int errorType = Commands.ErrorType.ERROR.getValue();
        BluetoothSocket socket = null;
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macId).createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();
            if (aRequest[0].equalsIgnoreCase("DISPENSE_PRODUCT")) {
                errorType = commands.DispenseProduct(aRequest[1], 10, null, socket, macId);
            } else if (aRequest[0].equalsIgnoreCase("MACHINE_STATUS")) {
                errorType = commands.MachineStatus(aRequest[1], 10, null, socket, macId);
            }
        } catch (Exception ex) {
            errorType = Commands.ErrorType.SOCKET_ERROR.getValue();
        } finally {
            try {
                if (socket != null) socket.close();
            } catch (Exception ignored) {
            }
        }
        String response = commands.ResponseData;
        if (errorType != Commands.ErrorType.SUCCESS.getValue() || !response.startsWith("*")) {
            return "";
        }
        // For example, a reply of "*ABC" plus one closing character comes back as "ABC".
        return response.substring(1, response.length() - 1);
    }
}
