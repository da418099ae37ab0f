package gr.cytaza.carsharing;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Random;

public class Carsharing{
    public static final String TAG="Carsharing";
    private LinkedList<byte[]> mWriteQueue = new LinkedList<byte[]>();

    public static byte[] key(){
        byte[] cmdBytes = new byte[18];
        cmdBytes[0] = (byte) 0xCA;
        cmdBytes[1] = (byte) 0xFE;      //Fixed trasmitter
        
        cmdBytes[2] = (byte) 0;      //Key id
        cmdBytes[3] = (byte) 0;      //IV
        cmdBytes[4] = (byte) 0;      //IV
        cmdBytes[5] = (byte) 0;      //IV
        cmdBytes[6] = (byte) 0x01;      //Customer id
    
        cmdBytes[7] = (byte) 0x01;      //Code KEY = 0x01, status =0x03, lock = 0x02 unlock = 0x04
        cmdBytes[8] = (byte) 0x00;
    
    
        Calendar now = Calendar.getInstance();      // one instant for every timestamp field
        cmdBytes[9] = (byte) ((now.get(Calendar.YEAR) >> 8 ) & 0xFF );      // current year
        cmdBytes[10] = (byte) (now.get(Calendar.YEAR) & 0xFF);
    
        cmdBytes[11] = (byte) (now.get(Calendar.MONTH) + 1);      // current month of the year
        
        cmdBytes[12] = (byte) now.get(Calendar.DAY_OF_MONTH);      // current day of month
        
        cmdBytes[13] = (byte) now.get(Calendar.HOUR_OF_DAY);      // current hour
        
        cmdBytes[14] = (byte) now.get(Calendar.MINUTE);      // current minutes
        
        cmdBytes[15] = (byte) now.get(Calendar.SECOND);      // current second (00 to 59 seconds)
        cmdBytes[16] = (byte) 0x00;      //Obd Seconds percent
        
        Log.v(TAG,"KEY CMD:"+byteArrayToHexString(cmdBytes));
        
        
        cmdBytes[17] = (byte) (calculateCRC(cmdBytes));      //CRC 8 bit for code and timestamp
        
        Log.v(TAG,"ENCRYPTED CMD CRC:"+byteArrayToHexString(cmdBytes));
        
        return cmdBytes;
    }
    
    public static byte[] status(byte omni_key){
        byte[] cmdBytes = new byte[18];
        cmdBytes[0] = (byte) 0xCA;
        cmdBytes[1] = (byte) 0xFE;      //Fixed trasmitter
        
        cmdBytes[2] = omni_key;      //Key id
        cmdBytes[3] = (byte) 0;      //IV
        cmdBytes[4] = (byte) 0;      //IV
        cmdBytes[5] = (byte) 0;      //IV
        cmdBytes[6] = (byte) 0x01;      //Customer id
    
        cmdBytes[7] = (byte) 0x03;      //Code KEY = 0x01, status =0x03, lock = 0x02 unlock = 0x04
        cmdBytes[8] = (byte) 0x00;
    
    
        Calendar now = Calendar.getInstance();      // one instant for every timestamp field
        cmdBytes[9] = (byte) ((now.get(Calendar.YEAR) >> 8 ) & 0xFF );      // current year
        cmdBytes[10] = (byte) (now.get(Calendar.YEAR) & 0xFF);
    
        cmdBytes[11] = (byte) (now.get(Calendar.MONTH) + 1);      // current month of the year
        
        cmdBytes[12] = (byte) now.get(Calendar.DAY_OF_MONTH);      // current day of month
        
        cmdBytes[13] = (byte) now.get(Calendar.HOUR_OF_DAY);      // current hour
        
        cmdBytes[14] = (byte) now.get(Calendar.MINUTE);      // current minutes
        
        cmdBytes[15] = (byte) now.get(Calendar.SECOND);      // current second (00 to 59 seconds)
        cmdBytes[16] = (byte) 0x00;      //Obd Seconds percent
        
        Log.v(TAG,"STATUS CMD:"+byteArrayToHexString(cmdBytes));
        
        
        cmdBytes[17] = (byte) (calculateCRC(cmdBytes));      //CRC 8 bit for code and timestamp
        cmdBytes = carsharing_encrypt(cmdBytes);
        Log.v(TAG,"ENCRYPTED CMD CRC:"+byteArrayToHexString(cmdBytes));
        
        return cmdBytes;
    }
    
    
    public static byte[] unlock(byte omni_key){
        byte[] cmdBytes = new byte[18];
        cmdBytes[0] = (byte) 0xCA;
        cmdBytes[1] = (byte) 0xFE;      //Fixed trasmitter
        
        cmdBytes[2] = omni_key;      //Key id
        cmdBytes[3] = (byte) 0;      //IV
        cmdBytes[4] = (byte) 0;      //IV
        cmdBytes[5] = (byte) 0;      //IV
        cmdBytes[6] = (byte) 0x01;      //Customer id
    
        cmdBytes[7] = (byte) 0x04;      //Code KEY = 0x01, status =0x03, lock = 0x02 unlock = 0x04
        cmdBytes[8] = (byte) 0x00;
    
    
        Calendar now = Calendar.getInstance();      // one instant for every timestamp field
        cmdBytes[9] = (byte) ((now.get(Calendar.YEAR) >> 8 ) & 0xFF );      // current year
        cmdBytes[10] = (byte) (now.get(Calendar.YEAR) & 0xFF);
    
        cmdBytes[11] = (byte) (now.get(Calendar.MONTH) + 1);      // current month of the year
        
        cmdBytes[12] = (byte) now.get(Calendar.DAY_OF_MONTH);      // current day of month
        
        cmdBytes[13] = (byte) now.get(Calendar.HOUR_OF_DAY);      // current hour
        
        cmdBytes[14] = (byte) now.get(Calendar.MINUTE);      // current minutes
        
        cmdBytes[15] = (byte) now.get(Calendar.SECOND);      // current second (00 to 59 seconds)
        cmdBytes[16] = (byte) 0x00;      //Obd Seconds percent
        
        Log.v(TAG,"UNLOCK CMD:"+byteArrayToHexString(cmdBytes));
        
        
        cmdBytes[17] = (byte) (calculateCRC(cmdBytes));      //CRC 8 bit for code and timestamp
        cmdBytes = carsharing_encrypt(cmdBytes);
        Log.v(TAG,"ENCRYPTED CMD CRC:"+byteArrayToHexString(cmdBytes));
        
        return cmdBytes;
    }
    
    public static byte[] lock(byte omni_key){
        byte[] cmdBytes = new byte[18];
        cmdBytes[0] = (byte) 0xCA;
        cmdBytes[1] = (byte) 0xFE;      //Fixed trasmitter
        
        cmdBytes[2] = omni_key;      //Key id
        cmdBytes[3] = (byte) 0;      //IV
        cmdBytes[4] = (byte) 0;      //IV
        cmdBytes[5] = (byte) 0;      //IV
        cmdBytes[6] = (byte) 0x01;      //Customer id
    
        cmdBytes[7] = (byte) 0x02;      //Code KEY = 0x01, status =0x03, lock = 0x02 unlock = 0x04
        cmdBytes[8] = (byte) 0x00;
    
    
        Calendar now = Calendar.getInstance();      // one instant for every timestamp field
        cmdBytes[9] = (byte) ((now.get(Calendar.YEAR) >> 8 ) & 0xFF );      // current year
        cmdBytes[10] = (byte) (now.get(Calendar.YEAR) & 0xFF);
    
        cmdBytes[11] = (byte) (now.get(Calendar.MONTH) + 1);      // current month of the year
        
        cmdBytes[12] = (byte) now.get(Calendar.DAY_OF_MONTH);      // current day of month
        
        cmdBytes[13] = (byte) now.get(Calendar.HOUR_OF_DAY);      // current hour
        
        cmdBytes[14] = (byte) now.get(Calendar.MINUTE);      // current minutes
        
        cmdBytes[15] = (byte) now.get(Calendar.SECOND);      // current second (00 to 59 seconds)
        cmdBytes[16] = (byte) 0x00;      //Obd Seconds percent
        
        Log.v(TAG,"LOCK CMD:"+byteArrayToHexString(cmdBytes));
        
        
        cmdBytes[17] = (byte) (calculateCRC(cmdBytes));      //CRC 8 bit for code and timestamp
        cmdBytes = carsharing_encrypt(cmdBytes);
        Log.v(TAG,"ENCRYPTED CMD CRC:"+byteArrayToHexString(cmdBytes));
        
        return cmdBytes;
    }
    
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
    
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
    
        return data;
    }
    
    public static int randomNumber(){
        Random r = new Random();
        return r.nextInt(255) + 1; //1 - 255
    }
    
    public static String byteArrayToHexString(byte[] array) {
        StringBuffer hexString = new StringBuffer();
        for (byte b : array) {
            int intVal = b & 0xff;
            if (intVal < 0x10)
                hexString.append("0");
            hexString.append(Integer.toHexString(intVal));
        }
        return hexString.toString();
    }
    
    public static byte[] getTimestamp(){
        long unixTime = System.currentTimeMillis() / 1000L;
        System.out.println(unixTime);
        
        byte[] timestamp1 = longToBytes(unixTime);
        byte[] timestamp = new byte[4];
        
        timestamp[0] = timestamp1[4];
        timestamp[1] = timestamp1[5];
        timestamp[2] = timestamp1[6];
        timestamp[3] = timestamp1[7];
        return timestamp;
    }
    
    public static byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(x);
        return buffer.array();
    }
    
    public static String byteToHexString(byte b) {
        StringBuffer hexString = new StringBuffer();
        
        int intVal = b & 0xff;
        if (intVal < 0x10) {
            hexString.append("0");
        }
        hexString.append(Integer.toHexString(intVal));
        
        return hexString.toString();
    }
    
    public static String byteToBinaryString(byte[] bytestring){
        String binaryString = "";
    
        for (int i = 0; i < bytestring.length; i++) {
            binaryString += String.format("%8s", Integer.toBinaryString(bytestring[i] & 0xFF)).replace(' ', '0');
        }
        
        return binaryString;
    }
    
    public final static int calculateCRC(byte[] data) {
        int[] intdata = {
                data[3], data[4], data[5], data[6], data[7], data[8], data[9], data[10],
                data[11], data[12], data[13], data[14], data[15], data[16]
        };
        
        
        return Crc8.getInstance().compute(intdata);
    }
    
    
    public final static String calculateHexCrc(String dataString) {
        byte[] data = hexStringToByteArray(dataString);
        
        int crc = calculateCRC(data);
        String crcString = Integer.toHexString(crc);
        return crcString.toUpperCase();
    }
    public final static byte[] carsharing_encrypt(byte[] cmd) {
        byte[] cmd1=new byte[cmd.length];
        byte omniKey=cmd[2];
        cmd1[0]=(byte)0xCA; //Header
        cmd1[1]=(byte)0xFE;
        cmd1[2]=omniKey;
        for(int i=3;i<cmd.length;i++){
            cmd1[i]=(byte)(cmd[i] ^ omniKey);
        }
        
        return cmd1;
    }
    public final static byte[] omni_decrypt(byte[] cmd) {
        byte[] cmd1=new byte[cmd.length];
        byte omniKey=cmd[2];
        cmd1[0]=(byte)0xCA; //Header
        cmd1[1]=(byte)0xFE;
        cmd1[2]=omniKey;
        for(int i=3;i<cmd.length;i++){
            cmd1[i]=(byte)(cmd[i] ^ omniKey);
        }
        
        return cmd1;
    }
    
    public final static String carsharing_encryptHEX(String cmd){
    
        String keyHex=cmd.substring(2,4);
        int keyValue=Integer.parseInt(keyHex,16);
        int value32=0x32;
        String keyPlus=String.format("%02X", (keyValue+value32) & 0xFF);
    
        
        
    
        String XOR="";
        for(int i=4;i<cmd.length();i+=2){
            String tmp=cmd.substring(i,i+2);
            int valueTmp=Integer.parseInt(tmp,16);
        
            String xored=String.format("%02X", keyValue ^ valueTmp);
        
            XOR+=xored;
        
        }
        
        String cmd2="FE"+keyPlus+XOR;
        return cmd2.toUpperCase();
    }
}
