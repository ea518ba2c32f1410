/*
 * Opens a serial port at 9600 baud, 8 data bits, 1 stop bit and no parity, and registers a
 * listener that splits incoming bytes into two streams. Framed SMDR text records are assembled and
 * forwarded as strings to the ProxyServer web-service transfer. Packets that start with 0xFB and
 * carry a length byte are logged, checked against the loopback test pattern and passed to
 * ProxyServer.processSerialData. Outgoing bytes go out through sendData or sendHex. The
 * constructor must run first because it sets the static serialPort and proxyServer that the
 * listener and the senders use, and the parser state is static, so every reader instance shares
 * it.
 */
package core2;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

public class ProxySerialInterface{
public static boolean testLoopBack = true;    
/**
 * Written by the serial event listener and read by the loopback test loop; volatile so the loop
 * sees the listener's write.
 */
private static volatile boolean passTest = false;
/**
 * Loopback pattern: a received packet passes only when its first four bytes equal these.
 */
private static byte[] dataTest = {(byte)0xfb,(byte)0x02,(byte)0x55,(byte)0xaa};
private static ProxyServer proxyServer;
static SerialPort serialPort;
/**
 * PBX detector
 */
public static int pack_counter=0,pack_counter_limit=5;
public static boolean pack_counter_flag=false;

/**
 * With a null ProxyServer, as in main, the port name stays at its default; otherwise it comes from
 * hostinfo. If the port cannot be opened, the failure is printed and reported to the ProxyServer,
 * and no listener is registered.
 */
public ProxySerialInterface(ProxyServer ps){
    proxyServer = ps;
    String portName = "COM1";

    if(proxyServer != null){
    portName = proxyServer.hostinfo.serialPort;
    }

    serialPort = new SerialPort(portName);
     System.out.println("<startup:interface:"+portName+">");
    try {
      if(serialPort.openPort()){
        serialPort.setParams(SerialPort.BAUDRATE_9600,
            SerialPort.DATABITS_8,
            SerialPort.STOPBITS_1,
            SerialPort.PARITY_NONE);

         // Only receive-character events are requested, so serialEvent runs when bytes arrive.
         int mask = SerialPort.MASK_RXCHAR;
        serialPort.setEventsMask(mask);
        serialPort.addEventListener(new SerialPortReader());
      }else{
            System.out.println("#error_open_port: "+portName+" puede estar abierto por otro proceso.");
            if(proxyServer != null){
              proxyServer.showErrorOnSerialPortDisabled();
            }  
       }
     } catch (SerialPortException ex) {
       System.out.println("#error_serial_interface:"+ex);
     }
}

 public static void main(String args[]) {
     ProxySerialInterface psi = new ProxySerialInterface(null);
     
      psi.sendDataTestToSerialPort();
 }
/**
 * Prints each byte as two uppercase hex digits followed by '<', after the prefix "p<".
 */
public void showSendingData(byte[] buffer){
int i=0;
                     System.out.printf("p<");      
                     for(i=0;i<buffer.length;i++){System.out.printf("%02X<",buffer[i]);}
                     System.out.println();
}
/**
 * Blocks the calling thread for one second and then writes a fixed three-byte command.
 */
public void sendToPBX(){
byte[] bbuffer=new byte[3];
      
         bbuffer[0] = (byte)0xfc;
         bbuffer[1] =(byte)0x01;
         bbuffer[2] =(byte)0x20;
        
         delay(1000);
         sendData(bbuffer);
      }

/**
 * Each of the five rounds clears passTest, waits 150 ms, sends dataTest and waits 250 ms for the
 * listener to set passTest. The result is true only if all five rounds pass, so 4 of 5 returns
 * false. The echo reaches getAutoResponse only through showData's framing: FB 02 55 AA is header,
 * length 2 and two payload bytes, a complete 4-byte packet.
 */
public boolean sendDataTestToSerialPort(){
    boolean pass = false;
    int i,proofs=5,passCounter = 0;
      
    for(i=0;i<proofs;i++){
     this.passTest = false;
     delay(150);
     sendData(dataTest);
     delay(250);
      if(this.passTest) passCounter++;
      System.out.println("passTest:"+this.passTest+"|"+passCounter);
    }   
    if(passCounter == proofs) pass = true;
    System.out.println("sendDataTestToSerialPort:|"+pass+"|");
return pass;  
}   
public void clearBuffer(byte[] bb){
        int i,lenbb = bb.length;
            for(i=0;i<lenbb;i++){
                bb[i] = 0;
            }
}
/**
 * The input is copied before writing. Write failures and empty input are printed, not thrown, and
 * a null array ends in the last catch through a NullPointerException.
 */
public void sendData(byte[] bbuffer){   
    try{
    byte[] buffer = new byte[bbuffer.length];
    int i;
    
        for(i = 0; i < bbuffer.length; i++){
               buffer[i] = bbuffer[i];
        }

               if(buffer.length > 0){
                try {
                    try{

                        serialPort.writeBytes(buffer);
                        this.showSendingData(buffer);
                        
                    }catch(Exception ex){
                        System.out.println("_error: sending to PBX");}
                } finally {
                }
            }else System.out.println("_error: data string is empty");
                        
    }catch(NumberFormatException ex){
          System.out.println("_error: data string not correct");
    }catch(Exception exx){
          System.out.println("_error: exception sending data");
    }
}
/**
 * Parses space-separated hex tokens, so "FC 01 20" becomes bytes FC 01 20. The byte cast keeps
 * only the low 8 bits of larger values. A bad token, including the empty token that a double space
 * produces, aborts before anything is written.
 */
private void sendHex(String str){
        
            if(str.length() > 0){
             String[] strArray = str.split(" ");
             int[] intArray    = new int[strArray.length];      
                try{ 
                  /*conversion de los datos hex string  a un arry de bytes*/
                   for(int i = 0; i < strArray.length; i++){ 
                     intArray[i] = Integer.valueOf(strArray[i], 16);
                   }

                  byte[] buffer = new byte[intArray.length];

                  for(int i = 0; i < buffer.length; i++){
                     buffer[i] = (byte)intArray[i];
                  }
                  /*envio de datos al puerto serie*/
                  if(buffer.length > 0){
                    try {
                      try{
                            System.out.println("\n_sending");
                        
                            serialPort.writeBytes(buffer);
                            this.showSendingData(buffer);
                      }catch(Exception ex){
                        System.out.println("_error:sending");
                      }
                    } finally {

                    }
                  }

                }catch(NumberFormatException ex){
                  System.out.println("_error:HEX string not correct");
                }
            }else System.out.println("_error:HEX string is empty");
}

 /**
  * Runs two state machines over the same received bytes: one for SMDR records and one for 0xFB
  * packets.
  */
 static class SerialPortReader implements SerialPortEventListener {
    private String str = "";
    private boolean isBin = true;
    private boolean isHex = true;
       
    private static boolean headerData=false,startData=false,stopData=false;
    private static int idxData=0,lenData=0;
    private static boolean headerSMDR=false,startSMDR=false;
    private static int idxSMDR = 0,lenSMDR = 49;
    private static int offSMDR = 3;
    private byte[]  rxbuffer = new byte[256];
    private byte[] smbuffer = new byte[256];
/**
 * 
 * For data receiving*/
    @Override
    public void serialEvent(SerialPortEvent spe) {
            if(spe.isRXCHAR() || spe.isRXFLAG()){//If data is available
              if(spe.getEventValue() > 0){//Check bytes count in the input buffer
                try {   byte buffer[] = serialPort.readBytes(spe.getEventValue());

                        // In ws_exclusive mode the input goes only to the SMDR parser. Otherwise
                        // the packet parser sees a chunk only when the SMDR parser is not in the
                        // middle of a record.
                        if(proxyServer.ws_exclusive){
                            parserSMDRData(buffer); 
                        }else{
                            if(parserSMDRData(buffer)){
                            showData(buffer);}
                        }
                     }catch (SerialPortException ex){
                          System.out.println("_error1:|"+ex+"|");
                     }
              }
             }else System.out.println("_event:|"+spe.toString()+"|");
    }
     /**
      * Prints the packet in hex after "p>", and runs the loopback check while testLoopBack is set.
      */
     public void logPBXBuffer(byte[] pbuffer){
                        System.out.printf("p>");
                        for(int i = 0;i < pbuffer.length; i++){ System.out.printf("%02X|",pbuffer[i]);}
                        System.out.println();
/**
 * Automatic response
 */                        
                        if(testLoopBack){getAutoResponse(pbuffer);}
                        
     }
    /**
     * passTest is cleared first, so a non-matching packet that arrives after the echo within the
     * same 250 ms test wait undoes the pass.
     */
    public void getAutoResponse(byte[] pbuffer){
                        passTest = false;
                        if(pbuffer.length >= dataTest.length && (pbuffer[0] == dataTest[0]) && (pbuffer[1] == dataTest[1]) && (pbuffer[2] == dataTest[2]) && (pbuffer[3] == dataTest[3])){
                          passTest = true;}
    }
    /**
     * Byte 1 is the payload length, and the copy is header + length byte + payload, so FB 02 55 AA
     * gives lenbb 2 and lenpb 4. A length byte of 0x80 or more is negative as a Java byte and
     * returns early.
     */
    public void parserData(byte[] bbuffer){
     int lenbb = bbuffer[1];
  
            if(lenbb <= 0) return;
     int lenpb = lenbb + 2, i = 0;
     byte[] pbuffer = new byte[lenpb];

        for(i=0;i<lenpb;i++) pbuffer[i] = bbuffer[i];  
        
            if(pbuffer.length > 0) {

                logPBXBuffer(pbuffer);
                     if(proxyServer != null){
                        proxyServer.processSerialData(pbuffer);
                     }
           }
    }                    
     /**
      * Any 0xFB byte, wherever it appears, counts as a header, restarts the packet and marks the
      * next byte as the length.
      */
     public boolean isRequestHeader(byte data){
         boolean valid = false;

          if(data == (byte)0xfb){valid = true;
            if(pack_counter < pack_counter_limit){pack_counter++;
            }else{
            pack_counter_flag = true;
            proxyServer.pbx_detected = true;
            }
          }
          if(valid) headerData = true;
                         
     return valid;   
     }
       /**
        * prevalid is not cleared by other bytes in between, so a header is reported on every
        * second 0xF8 byte, whether or not the two are adjacent.
        */
       private static boolean prevalid=false;
       
     public boolean isSMDRHeader(byte data){
         boolean valid = false;

          if(data == (byte)0xf8 && prevalid){valid = true; prevalid = false;}
          else if(data == (byte)0xf8 && !prevalid) prevalid = true;      
                         
          if(valid) headerSMDR = true;
          // Forcing headerSMDR on every byte makes parserSMDRData store every non-header byte
          // through its first branch, even when no header pair has started a record.
          if(proxyServer.ws_exclusive){headerSMDR = true;}          
     return valid;   
     }
     
     /**
      * After a header pair, bytes go into smbuffer until idxSMDR reaches lenSMDR (49); then the
      * record is processed and the index reset. It returns false while a record is still open, for
      * example F8 F8 followed by only 20 bytes in this chunk, so serialEvent withholds that chunk
      * from showData.
      */
     public boolean  parserSMDRData(byte[] buffer){

         boolean released = true;
         
     for(int i = 0;i < buffer.length; i++){

         if(isSMDRHeader(buffer[i])){//si se reciben 2 cabeceras

                startSMDR = true;
                idxSMDR = 0;
         }else{
                if(headerSMDR){     headerSMDR = false;
                    smbuffer[idxSMDR++] = buffer[i];
                }else{
                     if(idxSMDR < (lenSMDR) && startSMDR){ smbuffer[idxSMDR++] = buffer[i];
                 }else{ startSMDR = false;
                      }
             }
        }
         /**
          * Condition to procesing the SMDR event information: idxSMDR = lenSMDR
          */
        if(idxSMDR >= lenSMDR){ startSMDR = false;
                      idxSMDR = 0;
                      processSMDRData(smbuffer);
        }
    }
    /**
     *To indicate if release al data into the buffer
     */
    if(startSMDR){ released =  false; }
return released;
}   
    /**
     * The text ends at the first zero byte, and each byte is cast directly to a char. If no zero
     * is found, or the zero is at index 0, k stays 0 and nothing is printed or forwarded. A failed
     * web-service transfer is reported to the ProxyServer.
     */
    public void processSMDRData(byte[] bbuffer){
        boolean result = false;
     int lenbb = bbuffer.length;
     String smdrData = "";
     
            if(lenbb <= 0) return;

    int i=0,k=0,lenpb=0;

        for(i=0;i<lenbb;i++){if(bbuffer[i] == 0x00){k = i;break;}   }
        
        lenpb = k;

     byte[] pbuffer = new byte[lenpb];
     char[] cbuffer = new char[lenpb];    
        for(i=0;i<lenpb;i++){
            pbuffer[i] = bbuffer[i];
            cbuffer[i] = (char)bbuffer[i];
        }

        if(pbuffer.length > 0) {
        smdrData = String.copyValueOf(cbuffer);
        System.out.println("smdr:|"+smdrData+"|");
            
        if(proxyServer != null){
         result = proxyServer.transferToWebService(smdrData);

          if(!result) proxyServer.showErrorOnWebServiceDataTransfer();
         }
      }
}
    /**
     * The header resets the index, the next byte becomes lenData, and bytes are stored while
     * idxData-2 < lenData. For FB 02 55 AA, idxData is 4 after AA and 4-2 >= 2, so the packet is
     * dispatched. The state is static, so a packet split across events continues in the next call.
     */
    public void showData(byte[] buffer){
            for(int i = 0; i < buffer.length; i++){
              if(isRequestHeader(buffer[i])){startData = true;lenData = 0; idxData = 0;rxbuffer[idxData++] = buffer[i];
              }else{ if(headerData){headerData = false;lenData = buffer[i];rxbuffer[idxData++] = buffer[i];
                    }else{if((idxData - 2) < lenData){rxbuffer[idxData++] = buffer[i];
                          }else{startData = false;
                               }
                        }
            }
        // idxData: >= lenData + 0x02
          if(startData && (idxData - 2) >= lenData ){  startData = false; parserData(rxbuffer);
          } 
        }
    }
    /**
     * Negative bytes are shifted into 0..255, so -64 becomes 192, printed as "C0". str is an
     * instance field that accumulates across calls.
     */
    public void showFormattedData(byte[] buffer){
                   if(isBin) {
                        int[] intBuffer = new int[buffer.length];
                        //Determine for each byte value, i.e for example: 0xC0 == -64 == 192
                        for(int i = 0; i < buffer.length; i++){
                            if(buffer[i] < 0){
                              intBuffer[i] = 256 + buffer[i];
                            }else intBuffer[i] = buffer[i];
                        }
                        //Convert each value to HEX (if isHex == true) and add a space
                        for(int i : intBuffer){
                            if(isHex){

                                    String value = Integer.toHexString(i).toUpperCase();
                                    if(value.length() == 1) value = "0"+value;
                                str += value + " ";
                            }else{ str += i + " ";
                          }
                        }
                                                    }
               System.out.println(str);
                    }
 }
    /**
     * Interruption during the sleep is ignored.
     */
    private void delay(long ms){
     try{
         Thread.sleep(ms);}catch(Exception ex){}
  }
}
