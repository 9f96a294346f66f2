/*
 * Builds framed text commands for the vending machine, sends them over a Bluetooth socket and
 * records an ErrorType code and the reply. Each public command method assembles a payload.
 * SendDataBluetooth wraps that payload with CreateCommand, hands it to
 * ThinkogicBluetooth.SendData, then copies the reply into ResponseData. The errorType field is
 * overwritten on every call, so callers should use the returned value.
 */
package com.torrolix.vending.communication;

import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbManager;

public class Commands {
    private final String STX = "*";
    private final char ETX = 13;
    private String command;
    /**
     * Integer result codes; ThinkogicBluetooth defines the same codes and its return value is
     * passed straight through, so both enums must keep identical numbers.
     */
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
    private int errorType;
    public  String ResponseData="";

    private String CreateCommand(String mCommand)
    {
        String CommandString = "";
        try
        {
            // The frame is '*', a literal '1', the payload, a comma, then the checksum and a
            // carriage return; DispenseProduct with code F gives '*1,D,w,1,F,' plus checksum and
            // CR.
            String frame = STX + "1," + mCommand + ",";
            frame = frame + GetChecksum(frame);
            frame = frame + ETX;
            CommandString= frame;
        }
        catch (Exception ex) {
            CommandString = "";
        }
        return CommandString;
    }

    private String GetChecksum(String command)
    {
        int checksum=0;
        String CRC="";
        try
        {
            for (int i = 0; i < command.length(); i++)
            {
                checksum ^= command.charAt(i);
            }
            checksum += 'Z';
            // The checksum is the XOR of every character, plus 'Z' (90), written as uppercase hex
            // with no zero padding; for example, an XOR of 0x10 gives 0x6A, which is sent as '6A'.
            CRC = Integer.toHexString(checksum).toUpperCase();
        }
        catch (Exception ex){
            CRC="";
        }
        return CRC;
    }

    private int SendDataBluetooth(String mCommand,int commandTimeOutSeconds, BluetoothSocket mmBluetoothSocket)
    {
        errorType= ErrorType.SUCCESS.getValue();
        try
        {

            String CommandString = CreateCommand(mCommand);
            ThinkogicBluetooth bluetooth = new ThinkogicBluetooth();

            errorType = bluetooth.SendData(CommandString,10000,mmBluetoothSocket);
            // ResponseData is empty when SendData reports a time-out, and ends in '>' on success.
            ResponseData = bluetooth.ResponseData;
        }
        catch (Exception ex)
        {
            errorType = ErrorType.ERROR.getValue();
        }
        return errorType;
    }

    public int MachineStatus(String responseType,int commandTimeOutSeconds,UsbManager mUsbManager, BluetoothSocket mmBluetoothSocket,String macId)
    {
        errorType = ErrorType.SUCCESS.getValue();
        try
        {

            command = "E";
            errorType = SendDataBluetooth(command + "," + responseType, commandTimeOutSeconds,mmBluetoothSocket);
        }
        catch (Exception ex)
        {
            errorType =ErrorType.ERROR.getValue();
        }
        return errorType;
    }

    public int DispenseProduct(String flavourCode,int commandTimeOutSeconds,UsbManager mUsbManager, BluetoothSocket mmBluetoothSocket,String macId)
    {
        errorType = ErrorType.SUCCESS.getValue();
        try
        {

            command = "D,w,1";
            errorType = SendDataBluetooth(command + "," + flavourCode, commandTimeOutSeconds,mmBluetoothSocket);
        }
        catch (Exception ex)
        {
            errorType = ErrorType.ERROR.getValue();
        }
        return errorType;
    }

}
