/*
 * Listens on its own thread, without end, for UDP datagrams on port 1919, bound with address reuse
 * in the constructor. Each datagram is trimmed to its received length. Datagrams starting with
 * 0xFB count as sync events on ProxyServer.evCounter, and all others go to
 * ProxyServer.processReceivedData.
 */
package core2;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ProxyServerListenerThread extends Thread {
private ProxyServer proxyServer;
protected DatagramSocket socket = null;
protected BufferedReader in = null;
protected boolean moreLines = true;
protected int SocketPort = 1919;
protected String hostname = "192.168.255.255";
/**
 * The address and port placed on the receive packet do not filter what arrives; receive replaces
 * them with the sender's.
 */
private InetAddress address = InetAddress.getByName(this.hostname);
private int port = this.SocketPort;
public int packetCounter = 0;

public void setInetAddress(String hostname){
    try{
     address = InetAddress.getByName(hostname);
    }catch(Exception ex){
        System.out.println("_error[LSN01]:"+ex.getMessage());
      }
}
public ProxyServerListenerThread() throws IOException {
        this(null);
}

public ProxyServerListenerThread(ProxyServer ps) throws IOException {
        proxyServer = ps;
        // Address reuse must be set before binding, so the socket is created unbound and bound
        // afterwards.
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(this.SocketPort));
    }

    private void delay(long ms){
        try{Thread.sleep(ms);}catch(Exception ex){}
    }

    /**
     * An empty datagram makes buf[0] throw; run's outer catch prints it and keeps listening.
     */
    private void processData(byte[] buf){
        if(buf[0] == (byte)0xFB){
           ProxyServer.evCounter.started= true;
            
            if(ProxyServer.evCounter.count()){
             System.out.println("<sync>");
            }
        }else{
         showData(buf);
       }
    }
    private void showData(byte[] buf){
          proxyServer.processReceivedData(buf);
    }

    @Override
    public void run() {
        // The loop never exits; each error is printed and the next datagram is awaited.
        for(;;){
            try{
                byte[] buf = new byte[256];
                DatagramPacket packet = new DatagramPacket(buf, buf.length, this.address, this.port);
             try{       
                socket.receive(packet);
                byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                processData(data);
             }catch (IOException ex) { System.out.println("_error[LSN02]:"+ex.getMessage()); }
            }catch(Exception ex){System.out.println("_error[LSN03]:"+ex.getMessage());}
        }
    }

    /**
     * Returns the next line of hex text as bytes. At end of input it returns null, closes the
     * reader and clears moreLines.
     */
    protected byte[] getNextDataLine() {
        byte[] rv;
        String dataline = null;
        try {
            dataline = in.readLine();
            if (dataline == null) {
                in.close();
                moreLines = false;
                rv = null;
            } else {
                System.out.printf(".%02x|",this.packetCounter++);System.out.println(dataline);
                rv = ProxyServer.hexStringToByteArray(dataline);
            }
        } catch (IOException ex) {
            System.out.println("IOException occurred in server.\n" + ex.getMessage());
            rv = null;
        }
        return rv;
    }
    
}
