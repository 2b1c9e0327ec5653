package com.alvotro.ms;

import java.security.SecureRandom;
import java.util.zip.CRC32;

public class MBusServiceHelper     
{
    /**
     * All three service fields share the same bit value.
     */
    public static final int MSG_SERVICE_CONTEXT_TYPE=0x4000;
    public static final int MSG_SERVICE_EVENT_TYPE=0x4000;
    public static final int MSG_SERVICE_PROCESS_LEVEL=0x4000;
    public static final int MSG_DEFAULT_TIMEOUT=5000; // default timeout
    public static final int MSG_DEFAULT_PORT=10000; // default server port

    private static final SecureRandom random = new SecureRandom();
	
    
    /**
     * Create a constant unique Id.This Id will be the Ip field of a messages
     * target service. 
     * 
     * @param serviceName is a String containing the service name
     * @return The method returns a String Id
     */
    public static String getServiceDeviceIPId(String serviceName) {
        byte[] serviceBytes = serviceName.getBytes();
        CRC32 crc32 = new CRC32();
        // CRC32 runs separately over the first and second halves of the bytes. For a 5-byte name
        // the halves are 2 and 3 bytes. The same name always gives the same ID. getBytes() uses
        // the platform default charset.
        crc32.update(serviceBytes,0,serviceBytes.length/2);
        long crc1 = crc32.getValue();
        crc32.reset();
        crc32.update(serviceBytes,serviceBytes.length/2,
        serviceBytes.length-serviceBytes.length/2);
        long crc2 = crc32.getValue();
        StringBuilder sb = new StringBuilder();
        // crc1 is written as four dotted bytes, least significant first, then "_" and crc2 in
        // decimal.
        sb.append((crc1 & 0x00FF));
        sb.append('.');
        sb.append((crc1>>8) & 0x000000FFL);
        sb.append('.');
        sb.append((crc1>>16) & 0x000000FFL);
        sb.append('.');
        sb.append((crc1>>24) & 0x000000FFL);
        sb.append('_');
        sb.append(crc2);
        return sb.toString();
    }
    

    /**
     * 
     * @return a random string id
     */
    public static String getClientDeviceIPId() {
        byte[] ipAddress = new byte[4];
        random.nextBytes(ipAddress);

        StringBuilder sb = new StringBuilder();
        for (int i=0; i<ipAddress.length; i++) {
            if (i > 0) sb.append('.');
            // Bytes are signed, so adding 256 maps them to 0..255, e.g. -1 becomes 255.
            sb.append(ipAddress[i]<0 ? ipAddress[i]+256 : ipAddress[i]);
        }
        sb.append('_');
        // The suffix is in the range 0..Integer.MAX_VALUE-1.
        sb.append(random.nextInt(Integer.MAX_VALUE));
        
        return sb.toString();
    }

}
