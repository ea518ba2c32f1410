/*
 * Sends UDP datagrams to port 1919 at a configurable address from its own thread. run sends the
 * packet from getNextDatagram every 500 ms while moreLines stays true and counts packets in
 * packetCounter. Each send reports success or a no-route error to ProxyServer.notifyError, and
 * getNextDatagram asks the ProxyServer for central info when the counter is a multiple of 120. The
 * socket is never bound explicitly, so sending uses an ephemeral local port.
 */
package core2;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class ProxyServerSenderThread extends Thread {
private ProxyServer proxyServer;
protected DatagramSocket socket = null;
protected BufferedReader in = null;
protected boolean moreLines = true;
protected int SocketPort = 1919;
protected String hostname = "127.0.0.1";
private InetAddress address = InetAddress.getByName(this.hostname);
private int port = this.SocketPort;
public int packetCounter = 0;

    public void setInetAddress(String hostname){
        try{
         address = InetAddress.getByName(hostname);
        }catch(Exception ex){
        System.out.println("_error[SND01]:"+ex.getMessage());
        }
    }
      
    /**
     * Only this constructor sets proxyServer, which send and getNextDatagram both call into.
     */
    public ProxyServerSenderThread(ProxyServer ps) throws IOException {
        this("ProxyServerSenderThread"); this.proxyServer = ps;    
    }

    public ProxyServerSenderThread(String name) throws IOException {
        super(name);
        try{
          // If creation fails, socket stays null and every later send lands in send's catch and is
          // reported as an error.
          socket = new DatagramSocket(null);
          socket.setReuseAddress(true);
        }catch(Exception ex){
            System.out.println("_error[SND02]:"+ex.getMessage());
        }
    }

    /**
     * datalines.txt is resolved against the working directory; if it is missing, in stays null.
     */
    private void openDataSource() {
        try {
            this.in = new BufferedReader(new FileReader("datalines.txt"));
        } catch (FileNotFoundException e) {
            System.err.println("Could not open data source.");
        }
    }
    private void delay(long ms){
        try{
        Thread.sleep(ms);
        }catch(Exception ex){
        System.out.println("_delay:exception");}
    }
    private void showData(byte[] buf){
                 for(int i = 0; i < buf.length; i++){ System.out.printf("%02X|", buf[i]);}
                 System.out.println();
    }
    public void receiveData(){
        try{
          byte[] buf = new byte[256];
          DatagramPacket packet = new DatagramPacket(buf, buf.length);

          System.out.println("received_DATA");

        }catch(Exception ex){
        System.out.println("_error[SND03]:"+ex.getMessage());
        }
    }

/**
 * log sending data
 * @param buf 
 */    
    public void logDataSent(byte[] buf){
              int k;
                 int i = buf.length;

                      System.out.printf(">>>");
                      
                      for(k = 0;k < i;k++) System.out.printf("%02X", buf[k]);
                          System.out.println();
             }

    /**
     * Only the first len bytes are sent; a len larger than bbuf throws from the copy, outside the
     * try, to the caller. Every successful send reports ERROR_NO_ERROR, and any failure is
     * reported as ERROR_NO_ROUTE_TO_HOST, whatever its cause.
     */
    public void send(byte[] bbuf,int len){
               byte[] buf = new byte[len];
                      System.arraycopy(bbuf, 0, buf, 0, len);
           try{
                DatagramPacket packet = new DatagramPacket(buf, buf.length, address, port);
                socket.send(packet);
                proxyServer.notifyError(ProxyServer.ERROR_NO_ERROR,null);
           }catch(Exception ex){
             String error_desc = ex.getMessage();
             int error_code = ProxyServer.ERROR_NO_ROUTE_TO_HOST;
             System.out.println("_error[" + error_code + "]:"+error_desc);
             proxyServer.notifyError(error_code,error_desc);
           }
     }

    @Override
    public void run() {
        // An exception in one round is printed and the loop goes on; the socket is closed only
        // after moreLines turns false.
        while (moreLines) {
            try {
                // envio de datagram al servidor
                byte[] buf = getNextDatagram();
                send(buf,buf.length);
                // The counter rises after the send, so getNextDatagram sees 0, 1, 2 and so on.
                // Central info is requested on the first packet and then every 120 packets, about
                // once a minute at the 500 ms pacing.
                System.out.printf(".%02x|datagram\n",this.packetCounter++);
                delay(500);
                
            }catch (Exception ex) {
                System.out.println("_error[SND05]:"+ex.getMessage());             
            }
        }
        socket.close();
    }

    /**
     * Returns null at end of file after closing the reader, but leaves moreLines unchanged.
     */
    protected byte[] getNextDataLine() {
        byte[] rv;
        String dataline = null;
        try {
            dataline = in.readLine();
            if (dataline == null) {//reached end of file
                in.close();
                rv = null;
            } else {
                System.out.printf(".%02x|sendpack\n",this.packetCounter++);
                rv = hexStringToByteArray(dataline);
            }
        } catch (IOException ex) {
            System.out.println("IOException occurred in server.\n" + ex.getMessage());
            rv = null;
        }
        return rv;
    }

/**
 * Each pair of hex characters becomes one byte, so "0A1B" gives {0x0A, 0x1B}. An odd length throws
 * on the last charAt, and a non-hex character makes Character.digit return -1 and yields a wrong
 * byte without throwing.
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
     * Returns the fixed dataline4 frame on every call; the modulo check reads packetCounter before
     * run increments it.
     */
    protected byte[] getNextDatagram(){

        String dataline1 = "FB718000000A0000000000000000000000000000000000000A00000000000000000002000000000000000000000000000000000002000000000000000000000000000000000000000000000000000B000000000000000000000000000000000000000000000000000000000000000000000000";
        String dataline2 = "FB718000000A0000000000000000000000000000000000000A00000000000000000002000000000000000000010000000000000002000000000000000000000000000000000000000000000000000B000000000000000000000000000000000000000000000000000000000000000000000000";
        String dataline3 = "FB718000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
        String dataline4 = "FB15800000000000000000000000000000000000000000";
        String dataline5 = "FB03820500";
        String dataline = dataline4;

       if(this.packetCounter % 120 == 0) proxyServer.responseCentralInfo();
        
        byte[] bbuf = hexStringToByteArray(dataline);
        
     return bbuf;
    }

}
