/*
 * Static helpers for an over-the-air update exchange: screen-size lookups, byte-frame builders and
 * hex conversions. Each builder allocates and returns a new array, so a caller may keep or alter
 * it. The two packet-data builders that take a String package number turn it into bytes through
 * hexStringToByteArray, which reads zero-padded hex text such as decToHex produces. The builders
 * with array parameters copy fixed indices and throw ArrayIndexOutOfBoundsException when an array
 * is shorter than the highest index read.
 */
package com.sollavel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;

import com.lanratra.ibraceletplus.smartwristband2.OtaSollavelActivity;

public class Utils {
	private static final String TAG = Utils.class.getSimpleName();
	
	/**
	 * Requires an Activity context, because any other Context fails the cast with
	 * ClassCastException. Returns the default display's width in pixels as reported by
	 * Display.getSize.
	 */
	public static int getDeviceWidth(Context context) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Same Activity-context precondition as getDeviceWidth, and the same Display.getSize call, so
     * the two values describe one display.
     */
    public static int getDeviceHeight(Context context) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }
    
    /**
     * Five-byte frame: three fixed bytes followed by two zero bytes. Its first three bytes match
     * Update_Code_Start_Request_Command_7Bytes, which carries caller values from index 3 onward
     * instead of the zeros.
     */
    public static byte[] Update_Code_Start_Request_Command_3Bytes(){
    	byte [] commandData = new byte[5];
        //send (start update) command request to server(on Peripheral slave device)
    	commandData[0] = (byte) 0xFC;
    	commandData[1] = (byte) 0x12;
    	commandData[2] = (byte) 0xCC;
    	commandData[3] = (byte) 0x00;
    	commandData[4] = (byte) 0x00;
    	
    	return commandData;
    }

    /**
     * Same shape as the start request above, three fixed bytes and two zeros, but with its own
     * header; the seven-byte start reply shares these three bytes.
     */
    public static byte[] Update_Code_Start_Response_Command_3Bytes(){
    	byte [] commandData = new byte[5];
        //if receive this command from server(peripheral slave device), means server(slave) is reafy to receive update data, customer can start to send update data.
        //if do not receive this command from server(peripheral slave device), means server(slave) prepare fail, need to check server.
        commandData[0] = (byte) 0xAC;
        commandData[1] = (byte) 0xED;
        commandData[2] = (byte) 0xAC;
        commandData[3] = (byte) 0x00;
        commandData[4] = (byte) 0x00;

        return commandData;
    }

    /**
     * The package number is hex text converted by hexStringToByteArray. Two hex digits give one
     * byte and an 18-byte frame: lead byte, that byte, then updateData[0..15]. Four or more digits
     * give a 19-byte frame in which converted byte 1 comes before byte 0, and later bytes are
     * dropped. Example: "0A" yields FA 0A plus the data; "012C" converts to {0x01, 0x2C} and
     * yields FA 2C 01 plus the data. updateData needs at least 16 bytes, and extra bytes are
     * ignored. Empty text reaches byteData[1] and throws.
     */
    public static byte[] Send_Update_Code_Data_Request_3Bytes(String packageNumber, byte[] updateData){
        byte [] commandData;
        byte [] byteData = Utils.hexStringToByteArray(packageNumber);
        OtaSollavelActivity.Log.i(TAG, "Length: " + String.valueOf(byteData.length));

        if(byteData.length == 1) {
            commandData = new byte[18];
            commandData[0] = (byte) 0xFA;
            commandData[1] = byteData[0];
            int index = 2;
            for(int i=0; i<16; i++) {
                commandData[index] = updateData[i];
                index++;
            }
        }
        else {
            commandData = new byte[19];
            commandData[0] = (byte) 0xFA;
            commandData[1] = byteData[1];
            commandData[2] = byteData[0];
            int index = 3;
            for(int i=0; i<16; i++) {
                commandData[index] = updateData[i];
                index++;
            }
        }

        return commandData;
    }
    
    /**
     * Same layout and length rules as Send_Update_Code_Data_Request_3Bytes; only the lead byte
     * differs.
     */
    public static byte[] Send_Update_Code_Data_Response_3Bytes(String packageNumber, byte[] updateData){
        byte [] commandData;
        byte [] byteData = Utils.hexStringToByteArray(packageNumber);
        OtaSollavelActivity.Log.i(TAG, "Length: " + String.valueOf(byteData.length));

        if(byteData.length == 1) {
            commandData = new byte[18];
            commandData[0] = (byte) 0xAA;
            commandData[1] = byteData[0];
            int index = 2;
            for(int i=0; i<16; i++) {
                commandData[index] = updateData[i];
                index++;
            }
        }
        else {
            commandData = new byte[19];
            commandData[0] = (byte) 0xAA;
            commandData[1] = byteData[1];
            commandData[2] = byteData[0];
            int index = 3;
            for(int i=0; i<16; i++) {
                commandData[index] = updateData[i];
                index++;
            }
        }

        return commandData;
    }

    /**
     * Three bytes with no trailing zeros. Bytes 0 and 2 equal those of the start request, and only
     * the middle byte differs.
     */
    public static byte[] Update_Code_End_Request_Command_3Bytes(){
    	byte [] commandData = new byte[3];
        //send (update finished) command request to server(on Peripheral slave device)
    	commandData[0] = (byte) 0xFC;
    	commandData[1] = (byte) 0x23;
    	commandData[2] = (byte) 0xCC;
    	
    	return commandData;
    }

    /**
     * The success and fail replies share their first and last bytes and differ only in the middle
     * byte.
     */
    public static byte[] Update_Code_End_Response_Command_Success_3Bytes(){
        byte [] commandData = new byte[3];
        commandData[0] = (byte) 0xAC;
        commandData[1] = (byte) 0xDC;
        commandData[2] = (byte) 0xAC;

        return commandData;
    }

    public static byte[] Update_Code_End_Response_Command_Fail_3Bytes(){
        byte [] commandData = new byte[3];
        commandData[0] = (byte) 0xAC;
        commandData[1] = (byte) 0xAE;
        commandData[2] = (byte) 0xAC;
        
        return commandData;
    }

    /**
     * Seven-byte frame: the three start-request header bytes, then the format byte, then
     * startAddress_NumberOf2Bytes[0] and [1] in array order, then the record count. Only the first
     * two address entries are read.
     */
    public static byte[] Update_Code_Start_Request_Command_7Bytes(byte dataformat_byte,
                                                                  byte[] startAddress_NumberOf2Bytes,
                                                                  byte numberOfRecord_byte){
        byte [] commandData = new byte[7];

        //send (start update) command request to server(on Peripheral slave device)
        commandData[0] = (byte) 0xFC;
        commandData[1] = (byte) 0x12;
        commandData[2] = (byte) 0xCC;
        commandData[3] = dataformat_byte;
        commandData[4] = startAddress_NumberOf2Bytes[0];
        commandData[5] = startAddress_NumberOf2Bytes[1];
        commandData[6] = numberOfRecord_byte;

        return commandData;
    }

    /**
     * Same layout as the seven-byte start request, but with the header bytes of the five-byte
     * start reply.
     */
    public static byte[] Update_Code_Start_Response_Command_7Bytes(byte dataformat_byte,
                                                                   byte[] startAddress_NumberOf2Bytes,
                                                                   byte numberOfRecord_byte){
        byte [] commandData = new byte[7];

        //if receive this command from server(peripheral slave device), means server(slave) is reafy to receive update data, customer can start to send update data.
        //if do not receive this command from server(peripheral slave device), means server(slave) prepare fail, need to check server.
        commandData[0] = (byte) 0xAC;
        commandData[1] = (byte) 0xED;
        commandData[2] = (byte) 0xAC;
        commandData[3] = dataformat_byte;
        commandData[4] = startAddress_NumberOf2Bytes[0];
        commandData[5] = startAddress_NumberOf2Bytes[1];
        commandData[6] = numberOfRecord_byte;

        return commandData;
    }

    /**
     * Reads entries [2] and [3] of the address array, not [0] and [1] as the seven-byte start and
     * end frames do, so the array must hold at least four bytes. The result is 19 bytes: the lead
     * byte, those two address bytes, then updateData[0..15].
     */
    public static byte[] Send_Update_Code_Data_Request_7Bytes(byte [] startAddress_NumberOf2Bytes, byte [] updateData){
        byte [] commandData = new byte[19];

        commandData[0] = (byte) 0xFA;
        commandData[1] = startAddress_NumberOf2Bytes[2];
        commandData[2] = startAddress_NumberOf2Bytes[3];
        commandData[3] = updateData[0];
        commandData[4] = updateData[1];
        commandData[5] = updateData[2];
        commandData[6] = updateData[3];
        commandData[7] = updateData[4];
        commandData[8] = updateData[5];
        commandData[9] = updateData[6];
        commandData[10] = updateData[7];
        commandData[11] = updateData[8];
        commandData[12] = updateData[9];
        commandData[13] = updateData[10];
        commandData[14] = updateData[11];
        commandData[15] = updateData[12];
        commandData[16] = updateData[13];
        commandData[17] = updateData[14];
        commandData[18] = updateData[15];

        return commandData;
    }

    /**
     * Same layout as the seven-byte data request above, with its own lead byte; it again uses
     * address entries [2] and [3].
     */
    public static byte[] Send_Update_Code_Data_Response_7Bytes(byte [] startAddress_NumberOf2Bytes, byte [] updateData){
        byte [] commandData = new byte[19];

        commandData[0] = (byte) 0xAA;
        commandData[1] = startAddress_NumberOf2Bytes[2];
        commandData[2] = startAddress_NumberOf2Bytes[3];
        commandData[3] = updateData[0];
        commandData[4] = updateData[1];
        commandData[5] = updateData[2];
        commandData[6] = updateData[3];
        commandData[7] = updateData[4];
        commandData[8] = updateData[5];
        commandData[9] = updateData[6];
        commandData[10] = updateData[7];
        commandData[11] = updateData[8];
        commandData[12] = updateData[9];
        commandData[13] = updateData[10];
        commandData[14] = updateData[11];
        commandData[15] = updateData[12];
        commandData[16] = updateData[13];
        commandData[17] = updateData[14];
        commandData[18] = updateData[15];

        return commandData;
    }

    /**
     * Same parameter layout as the seven-byte start request, with the end-request header at the
     * front.
     */
    public static byte[] Update_Code_End_Request_Command_7Bytes(byte dataformat_byte,
                                                                byte[] startAddress_NumberOf2Bytes,
                                                                byte numberOfRecord_byte){
        byte [] commandData = new byte[7];

        //send (update finished) command request to server(on Peripheral slave device)
        commandData[0] = (byte) 0xFC;
        commandData[1] = (byte) 0x23;
        commandData[2] = (byte) 0xCC;
        commandData[3] = dataformat_byte;
        commandData[4] = startAddress_NumberOf2Bytes[0];
        commandData[5] = startAddress_NumberOf2Bytes[1];
        commandData[6] = numberOfRecord_byte;

        return commandData;
    }

    /**
     * The success and fail end replies carry the same three caller values as the end request and
     * differ from each other only at index 1.
     */
    public static byte[] Update_Code_End_Reponse_Command_Success_7Bytes(byte dataformat_byte,
                                                                        byte[] startAddress_NumberOf2Bytes,
                                                                        byte numberOfRecord_byte){
        byte [] commandData = new byte[7];

        commandData[0] = (byte) 0xAC;
        commandData[1] = (byte) 0xDC;
        commandData[2] = (byte) 0xAC;
        commandData[3] = dataformat_byte;
        commandData[4] = startAddress_NumberOf2Bytes[0];
        commandData[5] = startAddress_NumberOf2Bytes[1];
        commandData[6] = numberOfRecord_byte;

        return commandData;
    }

    public static byte[] Update_Code_End_Reponse_Command_Fail_7Bytes(byte dataformat_byte,
                                                                     byte[] startAddress_NumberOf2Bytes,
                                                                     byte numberOfRecord_byte){
        byte [] commandData = new byte[7];

        commandData[0] = (byte) 0xAC;
        commandData[1] = (byte) 0xAE;
        commandData[2] = (byte) 0xAC;
        commandData[3] = dataformat_byte;
        commandData[4] = startAddress_NumberOf2Bytes[0];
        commandData[5] = startAddress_NumberOf2Bytes[1];
        commandData[6] = numberOfRecord_byte;

        return commandData;
    }

    /**
     * Two-byte requests from here on share one shape: a command byte followed by 0x00.
     */
    public static byte[] Request_Customer_Version(){
        byte [] commandData = new byte[2];

        commandData[0] = (byte) 0x01;
        commandData[1] = (byte) 0x00;

        return commandData;
    }

    public static byte[] Request_Update_Start(){
        byte [] commandData = new byte[2];

        commandData[0] = (byte) 0x09;
        commandData[1] = (byte) 0x00;

        return commandData;
    }

    public static byte[] Request_Abort_Alert(){
        byte [] commandData = new byte[2];

        commandData[0] = (byte) 0x0A;
        commandData[1] = (byte) 0x00;

        return commandData;
    }

    /**
     * Every four-byte reply here that starts with 0x08 ends in 0x01, and its byte 2 equals the
     * command byte of a two-byte request; here that is the first byte of Request_Update_Start.
     */
    public static byte[] Response_Update_Start(){
        byte [] commandData = new byte[4];

        commandData[0] = (byte) 0x08;
        commandData[1] = (byte) 0x02;
        commandData[2] = (byte) 0x09;
        commandData[3] = (byte) 0x01;

        return commandData;
    }

    /**
     * Same byte 2 as Response_Update_Start, but it has the index-1 value the three version replies
     * use, so the two frames differ only at index 1.
     */
    public static byte[] Response_Reset_ConnInterval_FLOW1() {
        byte [] commandData = new byte[4];

        commandData[0] = (byte) 0x08;
        commandData[1] = (byte) 0x06;
        commandData[2] = (byte) 0x09;
        commandData[3] = (byte) 0x01;

        return commandData;
    }

    public static byte[] Response_Customer_Version(){
        byte [] commandData = new byte[4];

        commandData[0] = (byte) 0x08;
        commandData[1] = (byte) 0x06;
        commandData[2] = (byte) 0x01;
        commandData[3] = (byte) 0x01;

        return commandData;
    }

    public static byte[] Request_Product_Version(){
        byte [] commandData = new byte[2];

        commandData[0] = (byte) 0x02;
        commandData[1] = (byte) 0x00;

        return commandData;
    }

    public static byte[] Response_Product_Version(){
        byte [] commandData = new byte[4];

        commandData[0] = (byte) 0x08;
        commandData[1] = (byte) 0x06;
        commandData[2] = (byte) 0x02;
        commandData[3] = (byte) 0x01;

        return commandData;
    }

    public static byte[] Request_Firmware_Version(){
        byte [] commandData = new byte[2];

        commandData[0] = (byte) 0x03;
        commandData[1] = (byte) 0x00;

        return commandData;
    }

    public static byte[] Response_Firmware_Version(){
        byte [] commandData = new byte[4];

        commandData[0] = (byte) 0x08;
        commandData[1] = (byte) 0x06;
        commandData[2] = (byte) 0x03;
        commandData[3] = (byte) 0x01;

        return commandData;
    }

    public static byte[] Request_OTA_Loop(){
        byte [] commandData = new byte[2];

        commandData[0] = (byte) 0x0B;
        commandData[1] = (byte) 0x00;

        return commandData;
    }

    public static byte[] Response_OTA_Loop(){
        byte [] commandData = new byte[4];

        commandData[0] = (byte) 0x08;
        commandData[1] = (byte) 0x02;
        commandData[2] = (byte) 0x0B;
        commandData[3] = (byte) 0x01;

        return commandData;
    }

    public static byte[] Request_High_Speed_Structure(){
        byte [] commandData = new byte[2];

        commandData[0] = (byte) 0x0C;
        commandData[1] = (byte) 0x00;

        return commandData;
    }

    public static byte[] Response_High_Speed_Structure(){
        byte [] commandData = new byte[4];

        commandData[0] = (byte) 0x08;
        commandData[1] = (byte) 0x02;
        commandData[2] = (byte) 0x0C;
        commandData[3] = (byte) 0x01;

        return commandData;
    }

    public static byte[] Request_Notification_Disable(){
        byte [] commandData = new byte[2];

        commandData[0] = (byte) 0x0D;
        commandData[1] = (byte) 0x00;

        return commandData;
    }

    public static byte[] Response_Notification_Disable(){
        byte [] commandData = new byte[4];

        commandData[0] = (byte) 0x08;
        commandData[1] = (byte) 0x02;
        commandData[2] = (byte) 0x0D;
        commandData[3] = (byte) 0x01;

        return commandData;
    }

    public static byte[] Update_Procedure_Start(){
        byte [] commandData = new byte[2];

        commandData[0] = (byte) 0x04;
        commandData[1] = (byte) 0x00;

        return commandData;
    }

    public static byte[] Update_Procedure_Start_Success(){
        byte [] commandData = new byte[4];

        commandData[0] = (byte) 0x08;
        commandData[1] = (byte) 0x02;
        commandData[2] = (byte) 0x04;
        commandData[3] = (byte) 0x01;

        return commandData;
    }

    public static byte[] Update_Procedure_Finish(){
        byte [] commandData = new byte[2];

        commandData[0] = (byte) 0x05;
        commandData[1] = (byte) 0x00;

        return commandData;
    }

    public static byte[] Update_Procedure_Finish_Success(){
        byte [] commandData = new byte[4];

        commandData[0] = (byte) 0x08;
        commandData[1] = (byte) 0x02;
        commandData[2] = (byte) 0x05;
        commandData[3] = (byte) 0x01;

        return commandData;
    }

    public static byte[] Update_Procedure_End(){
        byte [] commandData = new byte[2];

        commandData[0] = (byte) 0x07;
        commandData[1] = (byte) 0x00;

        return commandData;
    }

    public static byte[] Update_Procedure_End_Success(){
        byte [] commandData = new byte[4];

        commandData[0] = (byte) 0x08;
        commandData[1] = (byte) 0x02;
        commandData[2] = (byte) 0x07;
        commandData[3] = (byte) 0x01;

        return commandData;
    }

    public static byte[] Update_Procedure_Abort(){
        byte [] commandData = new byte[2];

        commandData[0] = (byte) 0x06;
        commandData[1] = (byte) 0x00;

        return commandData;
    }

    /**
     * 20-byte frame: the TagID bytes in reverse order ([2], [1], [0]), then FwCheckSum[0], then
     * DataFame[0..15]. Example: TagID {0x01, 0x02, 0x03} puts 03 02 01 at the front. TagID needs
     * three bytes, FwCheckSum one and DataFame sixteen; extra entries are ignored.
     */
    public static byte[] Data_Request(byte[] TagID, byte[] FwCheckSum, byte[] DataFame){
        byte [] commandData = new byte[20];

        commandData[0] = TagID[2];
        commandData[1] = TagID[1];
        commandData[2] = TagID[0];
        commandData[3] = FwCheckSum[0];
        commandData[4] = DataFame[0];
        commandData[5] = DataFame[1];
        commandData[6] = DataFame[2];
        commandData[7] = DataFame[3];
        commandData[8] = DataFame[4];
        commandData[9] = DataFame[5];
        commandData[10] = DataFame[6];
        commandData[11] = DataFame[7];
        commandData[12] = DataFame[8];
        commandData[13] = DataFame[9];
        commandData[14] = DataFame[10];
        commandData[15] = DataFame[11];
        commandData[16] = DataFame[12];
        commandData[17] = DataFame[13];
        commandData[18] = DataFame[14];
        commandData[19] = DataFame[15];

        return commandData;
    }

    /**
     * Echoes TagID in the same reversed order as Data_Request, so TagID {0x01, 0x02, 0x03} gives
     * 03 02 01 01.
     */
    public static byte[] Data_Response_Success(byte[] TagID){
        byte [] commandData = new byte[4];

        commandData[0] = TagID[2];
        commandData[1] = TagID[1];
        commandData[2] = TagID[0];
        commandData[3] = (byte) 0x01;

        return commandData;
    }

    /**
     * Copies TagID in array order, then status 0x02, so {0x01, 0x02, 0x03} gives 01 02 03 02.
     */
    public static byte[] Data_Response_StartAddressMismatch(byte[] TagID){
        byte [] commandData = new byte[4];

        commandData[0] = TagID[0];
        commandData[1] = TagID[1];
        commandData[2] = TagID[2];
        commandData[3] = (byte) 0x02;

        return commandData;
    }

    /**
     * Same array-order copy of TagID, followed by status 0x03.
     */
    public static byte[] Data_Response_UnknownDataFormat_Missing_Address(byte[] TagID){
        byte [] commandData = new byte[4];

        commandData[0] = TagID[0];
        commandData[1] = TagID[1];
        commandData[2] = TagID[2];
        commandData[3] = (byte) 0x03;

        return commandData;
    }
    
    /**
     * Logs only the frames whose class name contains "sollavel".
     */
    public static void printAmiccomStackTrace(String TAG){
    	// The trace also holds the frames of getStackTrace and of this method. The match is
    	// case-sensitive, so this method's own frame in com.sollavel.Utils is logged, while
    	// OtaSollavelActivity, spelled with a capital S, is not.
    	StackTraceElement[] trace = Thread.currentThread().getStackTrace();
    	for (StackTraceElement ste : trace) {
    		if(ste.getClassName().contains("sollavel")){
            	OtaSollavelActivity.Log.i(TAG, ste.toString());
    		}
        }
    }
    
    /**
     * Null or empty input returns null rather than an empty string. Each byte becomes two
     * upper-case hex digits and a space, with negative bytes printed unsigned, so {0x0A, (byte)
     * 0xFF} gives "0A FF " with a trailing space.
     */
    public static String byteArray2String(byte[] param){
        String returnValue = null;
        if(param != null && param.length > 0){
            StringBuilder sb = new StringBuilder(param.length);
            for (byte byteChar : param)
                sb.append(String.format("%02X ", byteChar));
            returnValue = sb.toString();
        }
        return returnValue;
    }
    
    /**
     * Reads two characters per byte, high nibble first: "1A2B" gives {0x1A, 0x2B}, and "" gives an
     * empty array. Odd length throws StringIndexOutOfBoundsException when the last pair is read.
     * Character.digit returns -1 for a non-hex character, and that value is folded in without any
     * error.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
    
    /**
     * Turns a signed byte into 0..255 by formatting it as two hex digits and parsing them back:
     * (byte) 0xF0, which is -16, formats as "f0" and returns 240. The result equals param & 0xFF.
     */
    public static int byte2int(byte param){
    	return Integer.parseInt(String.format("%02x", param), 16);
    }
    
    /**
     * Writes the whole 32-bit value as eight upper-case hex digits and keeps the last Size of
     * them. decToHex(300, 4): 300 is 0x12C, giving "0000012C" and then "012C"; decToHex(300, 2)
     * drops the high digits and returns "2C". Negative input comes out in two's complement, so -1
     * gives "FFFFFFFF". Size must lie between 0 and 8, or substring throws.
     */
    public static String decToHex(int decimal,int Size)
    { 
        char[] hex_ch ={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

        StringBuilder hex = new StringBuilder(8);
        hex.setLength(8);
        
        // fill all 8 hex digits of the 32-bit value, lowest nibble last
        for (int i = 7; i >= 0; i--)
        { 
            hex.setCharAt(i, hex_ch[decimal & 0xF]); 
            decimal = decimal >> 4; 
        } 

        OtaSollavelActivity.Log.i(TAG, "String: " + hex.toString().substring(8-Size));
        return hex.toString().substring(8-Size);
    }
}
