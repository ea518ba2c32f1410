/*
 * Relays frames between a telephone exchange on a serial port and client consoles on the network,
 * can forward call records to a web service, and reports its state through a system-tray icon and
 * dialogs. main loads the config file into the shared static hostinfo and sets the look and feel.
 * It then builds the tray and either opens only the serial interface or starts the multicast
 * sender and listener threads, the serial interface and a 7-second Swing timer. Network frames
 * enter processReceivedData and are mostly forwarded to the serial port. Serial frames go through
 * processSerialData, which counts them for the timer's on-line check, answers license-slot
 * requests and multicasts them. Most state is static and is shared by those threads, the timer and
 * the dialogs, and the tray must exist before any show or notify helper runs.
 */
package core2;

import UI.Util;

import hardkey.NexoSecurityService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import nexoepbuffer.Main;

import org.jvnet.substance.skin.SubstanceOfficeSilver2007LookAndFeel;

public class ProxyServer {

    /**
     * Tray title; main passes it with appInfo to the tray constructor.
     */
    public final static String appName = "Nexo ProxyServer";
    /**
     * HTML about-text handed to the tray; it is a fixed string and is never rebuilt from the
     * loaded settings.
     */
    public final static String appInfo = "<html><br/><b>Nexo ProxyServer</b><br/><br/>Versión: 2.4<br/>Build: 20121101<br/><br/></html>";
    /**
     * The single shared instance. main creates it, and loadConfigSettings and saveConfigSettings
     * create one lazily if they run first.
     */
    private static ProxyServer svr;

    /**
     * When true, client requests go to the serial port. When false, some requests are answered
     * locally with canned frames instead (see processReceivedData).
     */
    boolean realMode = true;
    /**
     * Listener that receives client frames on the multicast address; it is started only by
     * initThreads.
     */
    private static ProxyServerListenerThread listenThread;
    /**
     * Multicast sender used for serial traffic, status frames and canned replies; it is created
     * only by initThreads.
     */
    protected static ProxyServerSenderThread senderThread;
    /**
     * Serial link to the exchange, created in both startup modes; request forwarding and the
     * loopback test use it.
     */
    protected static ProxySerialInterface serialInterface;
    /**
     * Multicast target for both network threads. It is replaced by the multicastAddress config key
     * when present, so it must be loaded before initThreads runs.
     */
    private static String multicast_address = "192.168.255.255";
    
    //extended
    public NexoPluginCore pluginCore = new NexoPluginCore();
    /**
     * Built in main. Every show*OnTray helper dereferences it without a check, so only
     * showConfigOnTray is usable before main creates it.
     */
    public static NexoAppTray appTray;
    /**
     * Periodic on-line check created by setTimer; it stays null until then.
     */
    public javax.swing.Timer timer1; 
    /**
     * Edge flags for the timer's on-line and off-line transitions, so a transition notice is
     * raised once rather than on every tick.
     */
    public boolean notifyOnceOnLine = false;
    public boolean notifyOnceOffLine = false;
    public boolean notifyStatus = false;
    /**
     * Serial frames counted since the last timer tick. processSerialData increments it and each
     * tick resets it to 0, so it reflects one 7-second window.
     */
    public int notifyCounter = 0;

    /**
     * Result of the last lastRequestCommand call: true means the current command matched the
     * previous one and is being skipped.
     */
    static boolean repeatedCmd = false;
    /**
     * The previous call's repeat verdict. It makes consecutive identical commands alternate
     * between processed and skipped.
     */
    static boolean lastRepeatStatus = false;
    /**
     * Command byte of the previous network frame. Because it starts at 0x00, a first frame whose
     * command is 0x00 counts as a repeat.
     */
    static byte lastReceivedCmd = 0x00;
    
    /**
     * Set true only by a successful validateHardLock and never cleared here; the status dialog
     * reads it.
     */
    public static boolean validHardLock = false;
    /**
     * When true, the timer raises a tray error on going off-line; otherwise only the status text
     * changes.
     */
    public static boolean notify_off_line_mode = false;
    /**
     * Loaded from the config key extension. It selects serial-only startup and forces the status
     * dialog's mode label.
     */
    public static boolean ws_exclusive = false;
    public static boolean pbx_detected = false;
    /**
     * License slots reported by the exchange, or 2 when auto-reply mode takes over; it stays 0
     * until either happens.
     */
    public static int pbx_cnx_lics = 0;
    /**
     * reqd marks that the startup license request was sent. rspd marks that a 0x98 reply arrived,
     * which stops the timer from calling getPBXLicenseInfo.
     */
    public boolean pbx_cnx_lics_reqd = false;
    public boolean pbx_cnx_lics_rspd = false;
    /**
     * When true, license requests from clients are answered locally by responseLicenseInfo instead
     * of being passed to the exchange.
     */
    public boolean nps_auto_response = false;
    public int pbx_status_packs = 0;

    /**
     * Relative file name, so it resolves against the process working directory for both load and
     * save.
     */
    final static String configFileName = "nexonps.config";
    /**
     * Kept between load and save, so keys that saveProperties does not set, such as
     * multicastAddress, are still written back.
     */
    Properties configProps = null;
    /**
     * Static, yet replaced by each loadProperties call. Code holding an older reference would see
     * stale values after a reload.
     */
    public static hostInfo hostinfo;
    
    //error_codes
    public static final int ERROR_NO_ERROR = 0;
    /**
     * Codes index getErrorText. 10 to 17 are startup faults, 20 to 26 are web-service states and
     * 30 to 34 are data-port and loopback states. 95 to 97 are troubleshooting hints that are
     * appended to another message rather than shown alone.
     */
    public static final int ERROR_UNSPECIFIED = 1;
    public static final int ERROR_NO_HARDLOCK_LICENSE = 10;
    public static final int ERROR_NO_ROUTE_TO_HOST = 14;
    public static final int ERROR_HOST_UNKNOWN = 16;
    public static final int ERROR_CANNOT_OPEN_SERIALPORT = 17;
    public static final int ERROR_WS_INTERFACE_OK = 20;
    public static final int ERROR_WS_INTERFACE_FAILED = 21;
    public static final int ERROR_WS_INTERFACE_NOT_FOUND = 22;
    public static final int ERROR_WS_INTERFACE_NO_TRANSFER = 23;
    public static final int ERROR_WS_INTERFACE_ENABLED = 24;
    public static final int ERROR_WS_INTERFACE_DISABLED = 25;
    public static final int ERROR_WS_INTERFACE_TESTING = 26;
    public static final int ERROR_PBX_DATAPORT_OK = 30;
    public static final int ERROR_PBX_DATAPORT_FAILED = 31;
    public static final int ERROR_SERIAL_LOOPBACK_TESTING = 32;
    public static final int ERROR_SERIAL_LOOPBACK_OK = 33;
    public static final int ERROR_SERIAL_LOOPBACK_FAILED = 34;    
    public static final int ERROR_TSH_SERIALPORT_DISABLED = 95;
    public static final int ERROR_TSH_INTERFACE_DISABLED = 96;
    public static final int ERROR_TSH_INTERFACE_FAILED = 97;

    /**
     * Only logs. No config is loaded until initProperties or loadProperties runs, so hostinfo may
     * still be null afterwards.
     */
    public ProxyServer(){
        System.out.println("<NexoProxyServer>");
    }
    
    /**
     * Because loadProperties exits the process when the file cannot be read, hostinfo is non-null
     * once this returns.
     */
    public void initProperties(){
        
        this.loadProperties();
        System.out.println("<serialPort:"+hostinfo.serialPort+">");
        System.out.println("<isWSClient:"+hostinfo.isWSClient+">");
    }
    
    /**
     * Loaded settings plus the status texts shown in the dialog. Each *_st int selects a color in
     * showProxyServerParameters: 0 olive, 1 red, 2 green (lime for the web client). It is an inner
     * class, so each instance is bound to a ProxyServer.
     */
    public  class hostInfo {

        String hostName = "";
        String hostPort = "";
        String  hostPass = "";
        String  hostPath = "";
        String  hostFile = "";
        String  hostAdm = "";
        String  hostExt = "";
        String  serialPort = "";

        boolean isAdmin = true;
        boolean isText = true;
        boolean deleteBuffer = false;
        
        /**
         * Each status string is paired with the *_st code that follows it; the string is printed
         * and the code picks the color.
         */
        String ws_tested = "no testeado";
        int ws_tested_st = 0;
        String pbx_dataport = "detectando, esperando datos...";
        int pbx_dataport_st = 0;
        String ws_client = "deshabilitado";
        int ws_client_st = 0;
        /**
         * Gates transferToWebService and testWSClient. lateHardLockValidation clears it when the
         * key check fails.
         */
        boolean isWSClient = false;
    }
    
    /**
     * Static tick counter shared by all callers; nothing in this class starts it.
     */
    public static class evCounter {

        public static boolean started = false;
        public static int value = 0;
        public final static int max = 120;

        // true once every max counted ticks
        public static boolean count() {
            boolean ret = false;
            // Counting happens only once started is true. Before that, value never grows, so count
            // returns false unless value was already at max.
            if (started) {
                value++;
            }
            // Example: once started with value 0, the 120th call brings value to 120, resets it to
            // 0 and returns true; the next true comes 120 calls later.
            if (value >= max) {
                value = 0;
                ret = true;
            }
            return ret;
        }

        public static void check() {
        }
    }
    
    /**
     * Reads the hardware key's product info and compares it to the expected ids. Any exception,
     * such as a missing key or a short string, is swallowed and leaves the result false.
     */
    public static boolean validateHardLock(boolean notify_error){
        
        boolean valid = false;
        
        try {
            
            NexoSecurityService  stub=new NexoSecurityService();
            String sinfo = stub.getHardLockProductInfo();
            // The info is read as three 32-character fields at offsets 0, 33 and 66, each one
            // character apart. A string shorter than 98 characters throws here.
            String sKey = sinfo.substring(0, 32); //32bytes
            String sKnl = sinfo.substring(33, 65); //32bytes
            String sMod = sinfo.substring(66, 98); //32bytes
            
            String sEnt = NexoSecurityService.PRODUCT_KEY.HARDLCK_ID;
            String sPrd = NexoSecurityService.PRODUCT_KEY.NEXONPS_ID;
            // The fourth character of the third field must be "1" for this product to count as
            // licensed.
            String sPrx = sMod.substring(3, 4); //mod4

            // All three conditions must hold. This is the only place validHardLock becomes true.
            if(sKey.equals(sEnt) && sKnl.equals(sPrd) && sPrx.equals("1")){
                valid = true;
                validHardLock = true;
            }

        } catch (Exception ex) {
        }

        System.out.println("<validateHardLock:"+valid+">");
        
        if(!valid){
            int error_code = ERROR_NO_HARDLOCK_LICENSE;
            // With notify_error set, the failure goes through notifyError. That call needs the
            // tray to exist and stays silent if another error is already latched.
            if(notify_error){
                ProxyServer.notifyError(error_code, "");
            }
        }
        return valid;
    }
    
    /**
     * Fills the static hostinfo from the config file, applying defaults for missing keys. It
     * returns true on success and exits the process otherwise.
     */
    private boolean loadProperties(){
        
        // Reuses the existing Properties, so keys already loaded and not present in the file stay
        // in memory.
        if (this.configProps == null) {
            configProps = new Properties();
        }

        try {
            // A missing or unreadable file ends the process with status 1 after a dialog, so the
            // return false below is never reached in practice.
            FileInputStream in = new FileInputStream(configFileName);
            configProps.load(in);
            in.close();
            
        } catch (Exception e) {
            System.out.println("error cargando config: "+e);
            Util.showMessageDialog("Imposible leer el archivo de configuración:\nnexonps.config\n", "Nexo ProxyServer");
            System.exit(1);
            return false;
        }
        
        // A fresh hostInfo replaces the shared one, so runtime states such as ws_tested and
        // pbx_dataport return to their initial texts on every reload.
        this.hostinfo = new hostInfo();
        String s;
        
        s = configProps.getProperty("serialPort"); if(s==null) s= "COM1";
        this.hostinfo.serialPort  = s;
        
        // The multicast target changes only when the key is present; otherwise the earlier value
        // stays.
        s = configProps.getProperty("multicastAddress"); if(s!=null) multicast_address = s;
        
        this.hostinfo.hostName = configProps.getProperty("hostName", "");
        this.hostinfo.hostPort = configProps.getProperty("hostPort", "");
        this.hostinfo.hostPath = configProps.getProperty("hostPath", "");
        this.hostinfo.hostFile = configProps.getProperty("hostFile", "");
        // admin is true unless the key is exactly "0", so a missing key means admin. deleteBuffer
        // works the other way and needs exactly "1".
        this.hostinfo.isAdmin = !"0".equals(configProps.getProperty("admin"));
        this.hostinfo.deleteBuffer = "1".equals(configProps.getProperty("deleteBuffer"));
        s = configProps.getProperty("hostPasswd");
        try {
            // A decryption failure is only logged and leaves hostPass at its empty default.
            if(s!=null) this.hostinfo.hostPass = PassCrypt.decrypt(s);
        } catch (Exception e) {
            System.out.println("error leyendo hostPasswd: "+e);
        }
        
        // Only "1" turns exclusive mode on; any other value, including a missing key, turns it
        // off.
        s = configProps.getProperty("extension"); if(s==null) s= "0";
        if(s.equals("1")){
            this.ws_exclusive = true;
            this.hostinfo.hostExt  = "1";
        } else {
            this.ws_exclusive = false;
            this.hostinfo.hostExt  = "0";
        }
        
        System.out.printf("<exclusive:%b>\n",this.ws_exclusive);
        // Any value other than "0" enables the web client, so "yes" counts as enabled. State 2
        // shows it as active in the dialog and 1 as inactive.
        s = configProps.getProperty("wsClient"); if(s==null) s= "0";
        if(s.equals("0")){
            this.hostinfo.isWSClient = false;
            this.hostinfo.ws_client = "inactivo";
            this.hostinfo.ws_client_st = 1;
        } else {    
            this.hostinfo.isWSClient = true;
            this.hostinfo.ws_client ="activo";
            this.hostinfo.ws_client_st = 2;
        }
              
        return true;
    }
    
    /**
     * Runs after startup without raising a tray error. A failed key check downgrades the web
     * client to state 0, and main then saves that flag to the file.
     */
    private void lateHardLockValidation(){
        if(!validateHardLock(false)) {
            this.hostinfo.isWSClient = false;
            this.hostinfo.ws_client ="deshabilitado";
            this.hostinfo.ws_client_st = 0;
        }
    }
    
    /**
     * Reloads the file into the shared instance, creating it first if needed; the same
     * exit-on-failure rule applies.
     */
    public static void loadConfigSettings() {
        
        if(svr==null) {
            svr = new ProxyServer();
        }
        svr.loadProperties();
    }
    
    /**
     * Changes only the serial port and the web-client flag and state. All other settings keep
     * their last loaded values, and everything is written back.
     */
    public static void saveConfigSettings(String portName, boolean ws_client) {
        
        if(svr==null) {
            svr = new ProxyServer();
        } 
        svr.hostinfo.serialPort = portName;
        svr.hostinfo.isWSClient = ws_client;
        svr.hostinfo.ws_client =(ws_client)? "activo" : "inactivo";
        svr.hostinfo.ws_client_st = (ws_client)? 2 : 1;
        svr.saveProperties();
    }
    
    /**
     * Writes hostinfo and the mode flags into configProps, then stores the whole property set to
     * the config file. Any failure is only printed, and the method returns normally.
     */
    private void saveProperties(){
            
            try {

                configProps.setProperty("hostName", hostinfo.hostName);
                configProps.setProperty("hostPort", hostinfo.hostPort);
                // The password is stored encrypted, mirroring the decrypt done in loadProperties.
                configProps.setProperty("hostPasswd", PassCrypt.encrypt(hostinfo.hostPass));
                configProps.setProperty("hostPath", hostinfo.hostPath);
                // extension is written here from hostExt and again below from ws_exclusive; the
                // later write is the one stored.
                configProps.setProperty("extension", hostinfo.hostExt);
                configProps.setProperty("serialPort", hostinfo.serialPort);

                if (hostinfo.isAdmin) {
                    configProps.setProperty("admin", "1");
                } else {
                    configProps.setProperty("admin", "0");
                }
                if (hostinfo.deleteBuffer) {
                    configProps.setProperty("deleteBuffer", "1");
                } else {
                    configProps.setProperty("deleteBuffer", "0");
                }

                if (hostinfo.isWSClient) {
                    configProps.setProperty("wsClient", "1");
                } else {
                    configProps.setProperty("wsClient", "0");
                }
                
                if (ws_exclusive) {
                    configProps.setProperty("extension", "1");
                } else {
                    configProps.setProperty("extension", "0");
                }
                
                configProps.setProperty("hostFile", hostinfo.hostFile);
                // Opening the stream truncates the existing file before store writes it, so a
                // failure inside store can leave it partly written.
                FileOutputStream out = new FileOutputStream(configFileName);
                configProps.store(out, "Nexo ProxyServer");
                out.close();

            } catch (Exception ex) {
                System.out.println("ERROR guardando config: " + ex.getMessage());
            }
    }
    
    /**
     * Shows a fixed notice; no update source is contacted.
     */
    public static void showProxyServerUpdateService() {
        
        String h_info = "<html><br/><b>Nexo ProxyServer</b><br/><br/>";
        h_info += "<font color='red'>No existe actualización disponible on-line.</font><br/>";
        h_info += "<br/></html>";
        JOptionPane.showMessageDialog(null, h_info, "Nexo ProxyServer Actualización", JOptionPane.INFORMATION_MESSAGE);
    }
    
    /**
     * Opens the settings dialog seeded with the current port and fixed line parameters: 9600 baud,
     * 8 data bits, 1 stop bit, parity 0.
     */
    public static void showProxyServerDialogSettings(){

        String portName = ProxyServer.hostinfo.serialPort;
        int baudRate = 9600;
        int dataBits = 8;
        int stopBits = 1;
        int parity = 0;

        NexoDialogSettings dialogSettings = new NexoDialogSettings(portName, baudRate, dataBits, stopBits, parity);
        dialogSettings.setLocationRelativeTo(null);
        dialogSettings.setVisible(true);
    }
    
    /**
     * Builds an HTML status summary from hostinfo and the static flags, coloring each state by its
     * *_st code, and shows it in a modal message box.
     */
    public static void showProxyServerParameters() {
        
            String h_dataPort = ProxyServer.hostinfo.pbx_dataport;
            // A code outside 0 to 2 leaves the text uncolored.
            switch(ProxyServer.hostinfo.pbx_dataport_st){
                case 0: h_dataPort = "<font color='olive'>" + h_dataPort + "</font>"; break;
                case 1: h_dataPort = "<font color='red'>" + h_dataPort + "</font>"; break;
                case 2: h_dataPort = "<font color='green'>" + h_dataPort + "</font>"; break;
            }
            
            String h_serialPort = "<font color='blue'>" + ProxyServer.hostinfo.serialPort + "</font>";
            
            String h_ws_tested = ProxyServer.hostinfo.ws_tested;
            switch(ProxyServer.hostinfo.ws_tested_st){
                case 0: h_ws_tested = "<font color='olive'>" + h_ws_tested + "</font>"; break;
                case 1: h_ws_tested = "<font color='red'>" + h_ws_tested + "</font>"; break;
                case 2: h_ws_tested = "<font color='green'>" + h_ws_tested + "</font>"; break;
            }
            
            String h_ws_client = ProxyServer.hostinfo.ws_client;
            switch(ProxyServer.hostinfo.ws_client_st){
                case 0: h_ws_client = "<font color='olive'>" + h_ws_client + "</font>"; break;
                case 1: h_ws_client = "<font color='red'>" + h_ws_client + "</font>"; break;
                case 2: h_ws_client = "<font color='lime'>" + h_ws_client + "</font>"; break;
            }
            
            
            String h_hardLock = "<font color='gray'>no detectado</font>";
            if(ProxyServer.validHardLock){
                h_hardLock = "<font color='green'>detectado</font>";
            }
            
            // Mode precedence: exclusive mode wins, then an active web client (state 2) adds the
            // interface label, and otherwise only the proxy label shows.
            String h_npsMode = "<font color='gray'>ProxyServer + Interfase</font>";
            if(ProxyServer.hostinfo.ws_client_st != 2){
                h_npsMode = "<font color='gray'>ProxyServer</font>";
                
            }
            if(ProxyServer.ws_exclusive){
                h_npsMode = "<font color='gray'>Interfase</font>";
            }
            
            String msg_ext = "<html><b>";
            msg_ext += "<h3>ProxyServer: puertos y servicios </h3><br/><br/>";
            msg_ext += "PBX DataPort: " + h_dataPort + "<br/><br/>";
            // Shows 0 until the exchange replies or auto-reply mode sets it to 2.
            msg_ext += "PBX CNX Lics: " + String.valueOf(ProxyServer.pbx_cnx_lics) + "<br/><br/>";
            msg_ext += "NPS SerialPort: " + h_serialPort + "<br/><br/><br/>";
            msg_ext += "CDX WebService: " + h_ws_tested + "<br/><br/>";
            msg_ext += "NPS WebClient: " + h_ws_client + "<br/><br/><br/>";
            msg_ext += "NPS HardLock: " + h_hardLock + "<br/><br/>";
            msg_ext += "NPS Mode: " + h_npsMode + "<br/><br/><br/>";
            
            msg_ext += "</b></html>";
            
            JOptionPane.showMessageDialog(null, msg_ext, "Nexo ProxyServer Estado", JOptionPane.INFORMATION_MESSAGE);
    }
    
    /**
     * Posts the code's text to the tray, at status level for INFORMATION_MESSAGE and at error
     * level for any other type. It then shows the text, the extra detail and an [E:code] tag in a
     * dialog of the same type.
     */
    public static void showWebServiceResponse(int error_code, String msg_ext, int message_type) {

        String info = ProxyServer.getErrorText(error_code);
        if(message_type==JOptionPane.INFORMATION_MESSAGE){
            showStatusOnTray(info);
        } else {
            showErrorOnTray(info);
        }
        JOptionPane.showMessageDialog(null, info + msg_ext + "\n[E:"+error_code+"]\n\n",
                                    "Nexo ProxyServer WebService", message_type);
    }
    
    /**
     * Formats both flags between pipes, one per line, for the diagnostic part of the result
     * dialog.
     */
    public static String getWSDiag(boolean ws_response, boolean ws_result) {
        
        String diag = "";
        diag += "ws_response:|" + String.valueOf(ws_response) + "|\n";
        diag += "ws_result:|" + String.valueOf(ws_result) + "|\n";
        
        return diag;
    }
    
    /**
     * Returns hostinfo.isWSClient. As a side effect it posts a testing notice when enabled, or
     * latches a disabled error and shows a warning dialog when not.
     */
    public static boolean testWSClient() {
        
        boolean isEnabled = false;
        if (ProxyServer.hostinfo.isWSClient) {
            isEnabled = true;
            System.out.println("test_enabled");
            showErrorOnProgressWebClientTest();   
        } else {
            System.out.println("test_disabled");
            showErrorOnWebClientDisabled();    
        }
        return isEnabled;
    }
    
    /**
     * Sends one sample record through the live transfer path, records the outcome in ws_tested and
     * ws_tested_st, and shows the result.
     */
    public static void testBridgeToWebService() {
        
        if(!testWSClient()) { return; }
        
        boolean ws_response = false;
        String msg_ext = "";

        // A fixed sample record, so the test exercises the same bridge call that live data uses.
        String smdrData = "E 999 01 LU02/08/11 09:01  00:01 4200000         ";
        try{
            
            boolean ws_result = ProxyServer.transferToWebService(smdrData);
            // The verdict comes from the static ws_response flag that the bridge call leaves in
            // Main. The boolean result only appears in the diagnostic text.
            ws_response = Main.ws_response;
            msg_ext = getWSDiag(ws_response, ws_result);
            
            if(ws_response){
                ProxyServer.hostinfo.ws_tested = "testeado, responde"; 
                ProxyServer.hostinfo.ws_tested_st = 2; 
                showWebServiceResponse(ProxyServer.ERROR_WS_INTERFACE_OK, msg_ext, JOptionPane.INFORMATION_MESSAGE);
            } else {
                ProxyServer.hostinfo.ws_tested = "testeado, no responde"; 
                ProxyServer.hostinfo.ws_tested_st = 1; 
                showWebServiceResponse(ProxyServer.ERROR_WS_INTERFACE_FAILED, msg_ext, JOptionPane.WARNING_MESSAGE);
            }
            
        } catch(Exception ex){
            // Any exception from the bridge is treated as the service not being installed, and its
            // message is added to the dialog.
            ProxyServer.hostinfo.ws_tested = "no instalado";
            ProxyServer.hostinfo.ws_tested_st = 1;
            msg_ext = "Verificar las dependencias asociadas\ncon este servicio de interfase.\n\n" + ex.getMessage() + "\n\n";
            showWebServiceResponse(ProxyServer.ERROR_WS_INTERFACE_NOT_FOUND, msg_ext, JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Calls the bridge's own test entry point; failures are only printed.
     */
    public static void testWebService() { //@test
        
        try{
            
            Main.testBridgeService();
            
        } catch(Exception ex){
            System.out.println("ERROR:"+ex.getMessage());
        }
    }

    /**
     * Passes one record to the bridge and returns its result, or true without calling it when the
     * web client is disabled.
     */
    public static boolean transferToWebService(String smdrData){

        boolean result = false;
        boolean enabled = ProxyServer.hostinfo.isWSClient;
        
        System.out.println("transferEnabled:|"+enabled+"|");
        
        if(!enabled){
            // Returning true while disabled lets callers treat a disabled client as success
            // instead of as a transfer error.
            return true; //result ok
        }

        // Fixed year and index arguments handed to the bridge unchanged for every record.
        String dbYear = "2012";
        int idx = 0;
        
        System.out.println("<<|"+smdrData+"|"+smdrData.length()+"|>>");
        
        result = Main.bridgeService(smdrData, dbYear, idx);
        
        System.out.println("bridgeService:|"+result+"|");

        return result;
    }
    
    /**
     * Combines the port-open text with the serial troubleshooting hint; both end in blank lines so
     * they read as two paragraphs.
     */
    public static void showErrorOnSerialPortDisabled(){
        
        String info = ProxyServer.getErrorText(ProxyServer.ERROR_CANNOT_OPEN_SERIALPORT);
        String diag = ProxyServer.getErrorText(ProxyServer.ERROR_TSH_SERIALPORT_DISABLED);
        
        JOptionPane.showMessageDialog(null, info + diag, "Nexo ProxyServer SerialPort",
                                (JOptionPane.ERROR_MESSAGE));
    }
    
    /**
     * Latches a tray error through notifyError before showing the warning dialog, so later errors
     * stay silent until the latch is cleared.
     */
    public static void showErrorOnWebClientDisabled(){
        
        String info = ProxyServer.getErrorText(ProxyServer.ERROR_WS_INTERFACE_DISABLED);
        String diag = ProxyServer.getErrorText(ProxyServer.ERROR_TSH_INTERFACE_DISABLED);
        
        ProxyServer.notifyError(ERROR_WS_INTERFACE_DISABLED, diag);
        
        JOptionPane.showMessageDialog(null, info + diag, "Nexo ProxyServer WebService",
                                (JOptionPane.WARNING_MESSAGE));
    }
    
    /**
     * Reports the loopback result on the tray only: status level when passed, error level when
     * failed.
     */
    public static void showResultOnLoopBackTest(boolean pass){
        
        String info = "";
        if(pass){
            info = ProxyServer.getErrorText(ProxyServer.ERROR_SERIAL_LOOPBACK_OK);
            showStatusOnTray(info);
        } else {
            info = ProxyServer.getErrorText(ProxyServer.ERROR_SERIAL_LOOPBACK_FAILED);
            showErrorOnTray(info);
        }
    }
    
    /**
     * Posts the loopback-in-progress text at warning level 1.
     */
    public static void showErrorOnProgressLoopBackTest(){
        
        String info = ProxyServer.getErrorText(ProxyServer.ERROR_SERIAL_LOOPBACK_TESTING);
        showWarningOnTray(info);
    }
    
    /**
     * Posts the testing text at status level 0, not as an error.
     */
    public static void showErrorOnProgressWebClientTest(){
        
        String info = ProxyServer.getErrorText(ProxyServer.ERROR_WS_INTERFACE_TESTING);
        showStatusOnTray(info);
    }
    
    /**
     * Latches a transfer error with the interface troubleshooting hint as its detail.
     */
    public static void showErrorOnWebServiceDataTransfer(){
        
        notifyError(ERROR_WS_INTERFACE_NO_TRANSFER, getErrorText(ERROR_TSH_INTERFACE_FAILED));
    }
    
    /**
     * Latches a data-port error; it is skipped if another error is already latched.
     */
    public static void showErrorOnPBXDataTransfer(){
        
        notifyError(ERROR_PBX_DATAPORT_FAILED, "");
    }
    
    /**
     * Clears the error latch before showing the on-line status, so a later failure can be notified
     * again.
     */
    public static void showStatusOnPBXDataTransfer(){
        
        ProxyServer.onError = false;
        showStatusOnTray(getErrorText(ERROR_PBX_DATAPORT_OK));
    }
    
    /**
     * Startup order matters. Properties come first because later steps read hostinfo, and the tray
     * comes before notifyError because notifyError writes to it.
     */
    public static void main(String[] args) {

        ProxyServer.svr = new ProxyServer();
        ProxyServer.svr.initProperties();

        try {
            // Sets the look and feel on the event thread and waits for it, so windows created
            // afterwards pick it up. If it fails, the system look and feel is tried instead.
            SwingUtilities.invokeAndWait(new Runnable() { public void run() {
        try {
            UIManager.setLookAndFeel(new SubstanceOfficeSilver2007LookAndFeel());
        } catch (Exception e1) {
            System.out.println("LAF default:" + e1.getMessage());
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e2) {
                System.out.println("LAF no disponible:" + e2.getMessage());
            }
        }
            }});
        } catch (Exception e0) {
            System.out.println("LAF no disponible:" + e0.getMessage());
        }
        
        // Decorated frames take effect only for windows created after these calls, so they come
        // before the tray is built.
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);

        appTray = new NexoAppTray(ProxyServer.appName, ProxyServer.appInfo);
        // Puts the active-status text on the tray, unless an error is already latched.
        notifyError(ERROR_NO_ERROR, null);

        try {
            // Half-second pause before opening ports; an interruption simply ends the wait early.
            Thread.sleep(500); // @wait
        } catch (InterruptedException e3) {
        }

        // Exclusive mode opens only the serial interface, with no multicast threads and no timer.
        // Otherwise the full relay starts.
        if (ProxyServer.ws_exclusive) {
            ProxyServer.svr.initSerialInterface();
        } else {
            ProxyServer.svr.initThreads();
        }
        
        // The key check runs after startup, and the save that follows persists any web-client
        // downgrade it made.
        ProxyServer.svr.lateHardLockValidation();
        ProxyServer.svr.saveProperties();
    }

    /**
     * Maps a code to its display text; unknown codes get a generic text. Texts ending in blank
     * lines are meant to have a hint or detail appended.
     */
    public static String getErrorText(int code) {
        
        String desc;
        
        switch (code) {
            
            case ERROR_NO_ERROR: desc = "Estado: activo"; break;
            case ERROR_UNSPECIFIED: desc = "Error no especificado"; break;
            case ERROR_NO_HARDLOCK_LICENSE: desc = "No se encuentra el dispositivo de seguridad\n"
                                                +"(hardlock) que contiene la licencia para\n"
                                                +"la interfase con NexoCDX.\n\n"
                                                +"Conectar el hardlock al puerto USB\n"
                                                +"para activar esta funcionalidad.\n"
                                                +"Reiniciar esta aplicación con el hardlock\n"
                                                +"conectado.\n";break;
            case ERROR_NO_ROUTE_TO_HOST: desc = "No se encuentra la conexión de red o un\n"
                                                +"lazo de retorno (loopback) en el puerto\n"
                                                +"Ethernet.\n\n"
                                                +"Conectar el puerto de red a un switch,\n"
                                                +"hub o router del cableado local (LAN)\n"
                                                +"si hay consolas instaladas en otros equipos\n"
                                                +"o a un loopback, en caso contrario.\n";break;
            case ERROR_HOST_UNKNOWN: desc = "Server IP no reconocido"; break;
            case ERROR_CANNOT_OPEN_SERIALPORT: desc = "El puerto serie configurado\n"
                                                +"no puede abrirse y no responde.\n\n"; break;
            case ERROR_WS_INTERFACE_OK: desc = "El servicio web de interfase\n"
                                                +"serie con el sistema NexoCDX\n"
                                                +"responde correctamente.\n\n"; break;
            case ERROR_WS_INTERFACE_FAILED: desc = "El servicio web de interfase serie con\n"
                                                +"el sistema NexoCDX no responde.\n\n"
                                                +"Verifique los parámetros de configuración\n"
                                                +"requeridos para la interfase de datos en\n"
                                                +"el sistema NexoCDX.\n\n"; break;
            case ERROR_WS_INTERFACE_NOT_FOUND: desc = "El servicio web de interfase\n"
                                                +"serie con el sistema NexoCDX\n"
                                                +"no esta instalado correctamente.\n\n"; break;
            case ERROR_WS_INTERFACE_NO_TRANSFER: desc = "El servicio web de interfase\n"
                                                +"serie con el sistema NexoCDX\n"
                                                +"no permite la transferencia\n"
                                                +"de datos.\n\n"; break;
            case ERROR_WS_INTERFACE_ENABLED: desc = "El servicio WebClient para interfase\n"
                                                +"serie con el sistema NexoCDX\n"
                                                +"está habilitado.\n\n"; break;
            case ERROR_WS_INTERFACE_DISABLED: desc = "El servicio WebClient para interfase\n"
                                                +"serie con el sistema NexoCDX\n"
                                                +"está deshabilitado.\n\n"; break;
            case ERROR_WS_INTERFACE_TESTING: desc = "El servicio web de interfase\n"
                                                +"serie con el sistema NexoCDX\n"
                                                +"está siendo testeado."; break;
            case ERROR_PBX_DATAPORT_OK: desc = "El sistema está recibiendo información\n"
                                                +"desde la central por el puerto de datos."; break;
            case ERROR_PBX_DATAPORT_FAILED: desc = "El sistema no está recibiendo información\n"
                                                +"desde la central por el puerto de datos.\n\n"
                                                +"Verifique la conexión con la central inteligente,\n"
                                                +"la configuración del puerto serie y\n"
                                                +"sus parámetros de comunicación.\n";break;
            case ERROR_SERIAL_LOOPBACK_TESTING: desc = "La conexión loopback en el puerto\n"
                                                +"serie está siendo testeada."; break;
            case ERROR_SERIAL_LOOPBACK_OK: desc = "La conexión loopback\n"
                                                +"en el puerto serie\n"
                                                +"responde correctamente."; break;
            case ERROR_SERIAL_LOOPBACK_FAILED: desc = "La conexión loopback en el puerto\n"
                                                +"serie no responde.\n\n"
                                                +"Este test requiere desconectar la central\n"
                                                +"y realizar una conexión lazo de retorno\n"
                                                +"(puente entre los pines 2 y 3)\n"
                                                +"en el extremo del cable serie.\n"; break;
            case ERROR_TSH_SERIALPORT_DISABLED: desc = "Verifique el estado del puerto serie\n"
                                                +"desde el Administrador de dispositivos,\n"
                                                +"puede estar abierto por otro\n"
                                                +"programa o proceso en ejecución.\n\n";break; 
            case ERROR_TSH_INTERFACE_DISABLED: desc = "Verifique el estado de los servicios\n"
                                                +"en el sistema desde la opción Config.\n"; break;   
            case ERROR_TSH_INTERFACE_FAILED: desc = "Verifique el estado de los servicios\n"
                                                +"en el sistema NexoCDX.\n";break;
            default:
                desc = "Error no reconocido";
        }
        
        return desc;
    }

    /**
     * Error latch. Once set by notifyError, further errors are suppressed and the idle status is
     * not restored until showStatusOnPBXDataTransfer clears it.
     */
    public static boolean onError = false;

    /**
     * Shows at most one error until the latch is cleared; ERROR_NO_ERROR only refreshes the tray
     * text while no error is latched.
     */
    public static void notifyError(int error_code, String error_desc) {
        
        String error_str;

        switch (error_code) {

            case ERROR_NO_ERROR:
                if (ProxyServer.onError) break;
                ProxyServer.setMessageOnTray(ProxyServer.getErrorText(error_code));
                break;
                
            case ERROR_NO_ROUTE_TO_HOST:
                if (ProxyServer.onError == false) {
                    ProxyServer.onError = true;
                    // This code uses the short [E:] tag and ignores error_desc, unlike the default
                    // branch.
                    error_str = ProxyServer.getErrorText(error_code) + "\n[E:"+error_code+"]\n";
                    showErrorOnTray(error_str);
                }
                break;
                
            default:
                if (ProxyServer.onError == false) {
                    ProxyServer.onError = true;
                    // Default branch: text, [ErrorCode:] tag, then error_desc appended as given.
                    error_str = ProxyServer.getErrorText(error_code) + "\n[ErrorCode:"+error_code+"]\n" + error_desc;
                    showErrorOnTray(error_str);
                }
        }
    }
    
    /**
     * Levels 0, 1 and 2 passed to the tray mean status, warning and error in these three helpers;
     * each also stores the text as the tray's current message.
     */
    public static void showStatusOnTray(String msg) {
        setMessageOnTray(msg);
        ProxyServer.appTray.showMessageOnTray(msg, 0);
    }
    
    public static void showWarningOnTray(String msg) {
        setMessageOnTray(msg);
        ProxyServer.appTray.showMessageOnTray(msg, 1);
    }
    
    public static void showErrorOnTray(String msg) {
        setMessageOnTray(msg);
        ProxyServer.appTray.showMessageOnTray(msg, 2);
    }
    
    /**
     * Stores the text as the tray's current task message without popping a notice.
     */
    public static void setMessageOnTray(String msg) {
        ProxyServer.appTray.appTaskMessage = msg;
    }
    
    /**
     * The only tray helper that tolerates a missing tray. A changed configuration is shown at
     * warning level 1 and an unchanged one at level 0.
     */
    public static void showConfigOnTray(String msg, boolean changed) {
        if (ProxyServer.appTray != null) {
            if(!changed){
                ProxyServer.setMessageOnTray(msg);
                ProxyServer.appTray.showMessageOnTray(msg, 0);
            } else {
                ProxyServer.setMessageOnTray(msg);
                ProxyServer.appTray.showMessageOnTray(msg, 1);
            }
        }
    }

    
    /**
     * Called by the timer until a license reply arrives, and only on ticks where serial data was
     * seen.
     */
    public void getPBXLicenseInfo(){

            if(notifyCounter != 0){
                
                // The tick after the request was sent, if still no slot count arrived, switches to
                // auto-reply with 2 slots. Because reqd is set only after this check, auto-reply
                // cannot start on the same tick as the request.
                if (pbx_cnx_lics_reqd && pluginCore.mac_max == 0 && notifyCounter > 0) {

                    pluginCore.mac_max = 2; //do auto-reply
                    pbx_cnx_lics = pluginCore.mac_max;
                    nps_auto_response = true;
                    System.out.println("#AUTO_ANSWER");
                }

                if(!pbx_cnx_lics_reqd) {
                    // On the first tick with data, asks the exchange for its license info once.
                    requestPBXLicenseInfoStartUp();
                    pbx_cnx_lics_reqd = true;
                }
            }
    }
    
    /**
     * Creates a 7-second Swing timer whose ticks run on the event thread. Each tick polls for
     * license info, updates on-line state from notifyCounter, and then resets the counter.
     */
    public void setTimer() {
        
        timer1 = new javax.swing.Timer(7000, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                
                System.out.println("<nps_sync>|"+notifyCounter+"|");
                
                if(!pbx_cnx_lics_rspd) {
                    getPBXLicenseInfo();
                } 
                
                // No frames in the last window: the first such tick marks the port inactive, and
                // an error is raised only in off-line notify mode.
                if(notifyCounter==0 ){
                    if(!notifyOnceOffLine){
                        notifyOnceOnLine = false;
                        notifyOnceOffLine = true;
                        System.out.println("<off-line1>");
                        ProxyServer.hostinfo.pbx_dataport = "inactivo, no se reciben datos";
                        ProxyServer.hostinfo.pbx_dataport_st = 1;
                        if(notify_off_line_mode)
                            ProxyServer.showErrorOnPBXDataTransfer();
                    }
                }
                else { 
                    // Data after an off-line period: marks the port active once and shows the
                    // on-line status, which also clears the error latch.
                    if(notifyOnceOnLine==false && notifyOnceOffLine==true){
                        notifyOnceOnLine = true;
                        notifyOnceOffLine = false;
                        System.out.println("<on-line2>");
                        ProxyServer.hostinfo.pbx_dataport = "activo, recibiendo datos";
                        ProxyServer.hostinfo.pbx_dataport_st = 2;
                        ProxyServer.showStatusOnPBXDataTransfer();
                    }
                    // Until the first off-line period happens, every tick with data re-marks the
                    // port active without a tray notice, since notifyOnceOnLine stays false.
                    if(notifyOnceOnLine==false){
                        System.out.println("<on-line1>");
                        ProxyServer.hostinfo.pbx_dataport = "activo, recibiendo datos";
                        ProxyServer.hostinfo.pbx_dataport_st = 2;
                    }
                }
           
                // Resetting here makes the next tick judge only frames that arrive during the
                // coming 7 seconds.
                notifyCounter = 0; //check-sync
            }
        });
    }

    /**
     * setTimer must run first, since timer1 is null until then.
     */
    public void startTimer() {
        this.timer1.start();
    }

    public void stopTimer() {
        this.timer1.stop();
    }
    
    /**
     * Shows the in-progress notice, runs the loopback test on the serial interface and reports the
     * result; serialInterface must already exist.
     */
    public static void testSerialLoopBack(){
        
        System.out.println("testSerialLoopBack");
        ProxyServer.showErrorOnProgressLoopBackTest();
        boolean pass = ProxyServer.serialInterface.sendDataTestToSerialPort();
        ProxyServer.showResultOnLoopBackTest(pass);
    }

    /**
     * Exclusive-mode startup. A failure is only logged as NPS03 and leaves serialInterface unset.
     */
    public void initSerialInterface() {

        try {
            ProxyServer.serialInterface = new ProxySerialInterface(ProxyServer.svr);
        } catch (Exception ex) {
            System.out.println("_error[NPS03]:" + ex.getMessage());
        }
    }

    /**
     * Full startup: sender, listener, serial port and timer, in that order. An exception stops the
     * remaining steps and is logged as NPS01.
     */
    public void initThreads() {

        try {

            System.out.println("<startup:sender>");
            ProxyServer.senderThread = new ProxyServerSenderThread(ProxyServer.svr);
            ProxyServer.senderThread.setInetAddress(multicast_address);
            // The sender must exist before this status frame is sent, which is why it is created
            // first.
            sendStatusResponse();
            
            System.out.println("<startup:listener>");
            ProxyServer.listenThread = new ProxyServerListenerThread(ProxyServer.svr);
            ProxyServer.listenThread.setInetAddress(multicast_address);
            ProxyServer.listenThread.start();

            ProxyServer.serialInterface = new ProxySerialInterface(ProxyServer.svr);
            
            this.setTimer();
            this.startTimer();
            
        } catch (Exception ex) {
            System.out.println("_error[NPS01]:" + ex.getMessage());
        }
    }
    
    /**
     * Greys out the tray's first two menu items.
     */
    public static void disableOptionsOnTray() {
        NexoAppTray.menuItem0.setEnabled(false);
        NexoAppTray.menuItem1.setEnabled(false);
    }
    
    /**
     * Appends the requesting id at mac_cnt. The caller checks mac_cnt against mac_max first.
     */
    public void insertIntoMACArray(){
        
        pluginCore.mac_array[pluginCore.mac_cnt] = pluginCore.mac_requesting;
        pluginCore.mac_cnt++;
    }
    
    /**
     * Linear search of the first mac_cnt stored ids; BigInteger.equals compares numeric value.
     */
    public boolean isInMACArray(){
        
        boolean found = false;
        int i_max = pluginCore.mac_cnt;

        if(i_max > 0) {
            for(int i=0; i<i_max; ++i){
                if (pluginCore.mac_array[i].equals(pluginCore.mac_requesting)) {
                    found = true; 
                    break;
                }
            }
        }
        
        return found;
    }
    
    /**
     * Grants a slot while fewer than mac_max ids are stored, inserting new ids. When full, it
     * grants only ids already stored. Example: with max 2 and two ids stored, a third id is
     * refused as not_allowed, while either stored id is still accepted as found_equal.
     */
    public boolean validateRequestingMAC(){
        
        boolean valid = false;
        String sflag = "not_allowed";
        
        if (pluginCore.mac_cnt < pluginCore.mac_max) { //less
            if (!isInMACArray()) {
                insertIntoMACArray();
                sflag = "inserted";
            } else {
                sflag = "found_less";
            }
            valid = true;
        } else {
            if (isInMACArray()) {
                sflag = "found_equal";
                valid = true;
            }
        }
        
        // One log line: requester byte, id as 16 hex digits, count, max, verdict and reason.
        System.out.printf("LIC:|%02X|%016X|%d|%d|%b|%s|\n",
                (byte)(pluginCore.miInternoReducido & 0xFF),pluginCore.mac_requesting,
                pluginCore.mac_cnt,pluginCore.mac_max,valid,sflag);
    
        return valid;
    }
    
    /**
     * Prints the frame as pipe-separated hex bytes after the r> prefix.
     */
    public void dumpRawData(byte[] buf){
        
            System.out.printf("r>");
            for(int i=0;i<buf.length;++i){ System.out.printf("%02X|",buf[i]);} System.out.println();  
    }
    
    /**
     * Filters serial frames in place. A 0x98 license reply updates the slot count and, when a
     * client request is pending, is rewritten into a 0x99 answer for that client before being
     * multicast.
     */
    public void processPBXResponse(byte[] bbuf) {
        
        // Frames with command 0x98 must be at least 8 bytes long, since bytes 5 and 7 are read and
        // written.
        if( bbuf[2] == (byte)0x98 ) {
            // Byte 5 is a signed byte, so values above 0x7F become negative slot counts.
            pluginCore.mac_max = bbuf[5];
            pbx_cnx_lics = pluginCore.mac_max; //to testing
            pbx_cnx_lics_rspd = true; //pbx_available
            
            // miInternoReducido is 0 after the startup request, so the reply to that request only
            // records the slot count and passes through unchanged.
            if (pluginCore.miInternoReducido == 0) return;
            
            if (validateRequestingMAC()) { 
                bbuf[2] = (byte)0x99; //change to answer
                // Addresses the answer to the requesting station; the invalid case below uses 0xFF
                // as the destination instead.
                bbuf[3] = (byte)(pluginCore.miInternoReducido & 0xFF); //dest puro
                bbuf[7] = 1; //valid register
            } else { //not valid, or exclusive
                bbuf[2] = (byte)0x99; //change to answer
                bbuf[3] = (byte)0xFF; //dest flag
                bbuf[7] = 0; //valid register
            }
            
            dumpRawData(bbuf);
        }
    }

    /**
     * Entry point for frames from the serial port. It counts the frame for the timer, lets
     * processPBXResponse rewrite license replies, then multicasts the possibly changed buffer.
     */
    public void processSerialData(byte[] bbuf) {
        
        notifyCounter ++;

        //respond to licinfo (filter)
        processPBXResponse(bbuf);
        
        senderThread.send(bbuf,bbuf.length); //multicast a todos, si es autoresponse
    }
    
    /**
     * Returns true when the command should be skipped. Identical consecutive commands alternate:
     * for A, A, A, A the results are false, true, false, true, so every second copy is dropped.
     */
    public  boolean lastRequestCommand(byte rCmd) {

        if (ProxyServer.lastReceivedCmd == rCmd) {
            ProxyServer.repeatedCmd = true;
        } else {
            ProxyServer.repeatedCmd = false;
        }
        ProxyServer.lastReceivedCmd = rCmd;

        // ToggleSwitch Double Cast
        if (ProxyServer.lastRepeatStatus) {
            ProxyServer.repeatedCmd = false;
        }
        ProxyServer.lastRepeatStatus = ProxyServer.repeatedCmd;
        return ProxyServer.repeatedCmd;
    }

    /**
     * Parses one network frame and dispatches on its id and command. It is synchronized so
     * concurrent calls cannot interleave their updates to the shared repeated-command state.
     */
    public synchronized void processReceivedData(byte[] bbuf) {

            int MSG_ID = 0;
            int MSG_LEN = 1;
            int MSG_CMD = 2;

            if (bbuf == null || bbuf.length <= MSG_CMD) {
                return;
            }

            // Byte 1 counts the bytes after id and length. Example: 0x01 gives a 3-byte frame (id,
            // length, command), while a byte above 0x7F is negative, gives a length of 2 or less
            // and is rejected.
            int buf_len = bbuf[MSG_LEN] + 2;
            if (buf_len <= MSG_CMD || buf_len > bbuf.length) {
                return;
            }
            byte[] buf = new byte[buf_len];
            // Copies exactly the declared length, dropping any trailing bytes in the received
            // buffer.
            System.arraycopy(bbuf, 0, buf, 0, buf_len);

            final byte msgID = buf[MSG_ID];
            // The repeat check runs before dispatch, so a skipped duplicate is neither forwarded
            // nor logged.
            if (lastRequestCommand(buf[MSG_CMD])) {
                return; // @skip repeated
            }

            switch (msgID) {

                // Client requests: most are forwarded unchanged to the exchange, a few get local
                // canned replies when realMode is false, and some are ignored.
                case (byte)0xfc: // REQUEST

                    switch (buf[MSG_CMD]) {
                        case 0x01: //@REQUEST_LLAMA_INTERNO
                            System.out.println("REQ_LLAMA_INTERNO");
                            serialInterface.sendData(buf);
                            break;
                        case 0x02: //@REQUEST_TOMA_LINEA
                            System.out.println("REQ_TOMA_LINEA");
                            serialInterface.sendData(buf);
                            break;
                        case 0x03: //@REQUEST_TOMA_PORTERO
                            System.out.println("REQ_TOMA_PORTERO");
                            serialInterface.sendData(buf);
                            break;
                        case 0x04: //REQUEST_DIURNO_NOCTURNO
                            System.out.println("REQ_DIURNO_NOCTURNO");
                            serialInterface.sendData(buf);
                            break;
                        case 0x08: //@REQUEST_LLAMA_GRUPO
                            System.out.println("REQ_LLAMA_GRUPO");
                            serialInterface.sendData(buf);
                            break;
                        case 0x20: //REQUEST_BASE_FLEXIBLES

                            System.out.println("REQ_BASE_FLEXIBLES");
                            if (realMode){
                                        serialInterface.sendData(buf);
                            } else {
                                        processBaseFlexibles(buf);
                            }
                            break;
                        case 0x22: //REQUEST_AGENDA_INDIVIDUAL
                            System.out.println("REQ_AGENDA_INDIVIDUAL");
                            // Agenda requests are logged but neither forwarded nor answered in
                            // either mode.
                            if (realMode){
                            }   
                            break;
                        case 0x25: //CNT-100 REQUEST_PROG_DND_DESVIOS        
                            System.out.println("REQ_PROG_DND_DESVIOS");
                            // Forwarded only in realMode; otherwise there is no local reply for
                            // this command.
                            if (realMode) {
                                        serialInterface.sendData(buf);
                            } 
                            break;
                        case 0x26: //CNT-100 REQUEST_DND_DESVIOS
                            System.out.println("REQ_DND_DESVIOS");
                            if (realMode) {
                                        serialInterface.sendData(buf);
                            } else {
                                        processDndDesvios(buf);
                            }
                            break;
                        case 0x28: //@REQUEST_CAPTURAR_INTERNO
                            System.out.println("REQ_CAPTURAR_INTERNO");
                            serialInterface.sendData(buf);
                            break;
                        case 0x29: //@REQUEST_LLAMA_NRO_AGENDA_PC
                            System.out.println("REQ_LLAMA_NRO_AGENDA_PC");
                            serialInterface.sendData(buf);
                            break;
                        case 0x2A: // CNET REQUEST_BLOQUEOS_LU
                            System.out.println("REQ_BLOQUEOS_LU");
                            if (realMode){
                                        serialInterface.sendData(buf);
                            }
                            else {
                                        processBloqueosLU(buf);
                            }
                            break;
                        case 0x2C: // CNET REQUEST_DESPERTADORES
                            System.out.println("REQ_DESPERTADORES");
                            if (realMode){
                                        serialInterface.sendData(buf);
                            }
                            else {
                                         processDespertadores(buf);                            
                            }
                            break;
                        case (byte)0x80: // hokus
                            // Prints the frame as unseparated hex and does nothing else.
                            for(int i=0;i<buf.length;++i){ System.out.printf("%02X",buf[i]);} System.out.println();
                            break;
                        // ignored requests
                        case (byte)0x82:
                        case (byte)0x83:
                        case (byte)0x84:
                        case (byte)0x86:
                        case (byte)0x87:
                        case (byte)0x90:
                        case (byte)0x91:
                        case (byte)0x94:
                        case (byte)0x97: //CNET REQUEST_CENTRAL_INFO
                            break;
                        case (byte)0x99: //REQUEST_LICENSE_INFO
                            System.out.println("REQ_LICENSE_INFO");
                            for(int i=0;i<buf.length;++i){ System.out.printf("%02X|",buf[i]);} System.out.println();
                            // License requests go through processLicenseInfo, which needs at least
                            // 10 bytes.
                            processLicenseInfo(buf);
                            break;
                        default:

                            System.out.println("REQ_UNKNOWN");
                            for(int i=0;i<buf.length;++i){ System.out.printf("%02X|",buf[i]);} System.out.println();
                            // Unknown requests are logged and still forwarded in realMode.
                            if (realMode){
                                        serialInterface.sendData(buf);
                            }
                    }
                    break;

                //RESPONSE
                case (byte)0xfe: // @Extended

                    // Extended responses from clients are not forwarded; only 0xa1 gets handling,
                    // and 0xa2 is just dumped.
                    switch (buf[MSG_CMD]) {
                        case (byte)0xa1: //@RESPONSE_MENSAJE_RECIBIDO
                            processMensajeRecibido(buf);
                            break;
                        case (byte)0xa0: //@RESPONSE_EVENTO
                            break;
                        case (byte)0xa2: //CDX@RESPONSE_LICENSE_INFO
                            for(int i=0;i<buf.length;++i){ System.out.printf("%02X|",buf[i]);}
                            break;
                        default:
                            System.out.println("default:parsingResponseExtended");
                            break;
                    }
                    break;

                default:
                    // Frames with any other id are dumped and dropped.
                    System.out.println("!!unknown response");
                    for(int i=0;i<buf.length;++i){ System.out.printf("%02X|",buf[i]);} System.out.println();
                    break;
            }
    }
    
    /**
     * Multicasts a 3-byte status frame whose length byte 1 matches the id, length, command layout
     * parsed above.
     */
    public void sendStatusResponse() {
            

            byte[] bbuf = new byte[3];
            
            bbuf[0] = (byte)0xFC;
            bbuf[1] = (byte)0x01;
            bbuf[2] = (byte)0xFF;
            senderThread.send(bbuf,bbuf.length);
    }
    
    /**
     * Builds a fixed license reply and feeds it through processSerialData as if the exchange had
     * sent it. It therefore also counts toward notifyCounter and passes through
     * processPBXResponse.
     */
    public void responseLicenseInfo(){
            
            String dataline = "FB06980400020001";
            
            byte[] bbuf = hexStringToByteArray(dataline);
            processSerialData(bbuf);
    }
    
    /**
     * Prints the frame as pipe-separated hex after the p> prefix.
     */
    public void showResponseInfo(byte[] pbuffer ){
        System.out.printf("p>");
            for(int i=0;i<pbuffer.length;++i){ 
                System.out.printf("%02X|",pbuffer[i]);} System.out.println();
    }
    
    /**
     * Sends a 3-byte request with command 0x2A to the serial port.
     */
    public void requestPBXLink(){
            byte[] buf = new byte[3];
            
            buf[0]=(byte)0xfc;
            buf[1]=(byte)0x01;
            buf[2]=(byte)0x2A;
            
            serialInterface.sendData(buf);
    }
    
    /**
     * Reuses the client's buffer in place as a license request: command 0x2E and byte 3 fixed to
     * 0x01, with the id bytes 4 to 9 kept.
     */
    public void requestPBXLicenseInfo(byte[] buf){
            buf[2]=(byte)0x2E;
            buf[3]=(byte)0x01;
            
            serialInterface.sendData(buf);
    }
    
    /**
     * Broadcast-style license request with all six id bytes set to 0xFF. Zeroing miInternoReducido
     * first makes processPBXResponse treat the reply as informational and leave it unchanged.
     */
    public void requestPBXLicenseInfoStartUp(){
            
            this.pluginCore.miInternoReducido = 0;
            byte[] buf = new byte[10];
            
            buf[0]=(byte)0xfc;
            // Length byte 8 plus the two header bytes gives the 10-byte frame.
            buf[1]=(byte)0x08;
            buf[2]=(byte)0x2E;
            buf[3]=(byte)0x01; 
            buf[4]=(byte)0xFF;
            buf[5]=(byte)0xFF;
            buf[6]=(byte)0xFF;
            buf[7]=(byte)0xFF;
            buf[8]=(byte)0xFF;
            buf[9]=(byte)0xFF;
            
            serialInterface.sendData(buf);
    }
    
    /**
     * Stores the requesting station and its 6-byte id, then either asks the exchange or replies
     * locally, depending on nps_auto_response.
     */
    public void processLicenseInfo(byte[] buf){

            if (buf == null || buf.length < 10) {
                return;
            }

            int who = 3;   
            int licenseTypeIdx = 4;
            int licenseMaxIdx = 5;
            int licenseUsedIdx = 6;
            int terminalEnabledIdx = 7;
            
            // Byte 3 is sign-extended, so 0xFF is stored as -1. Any non-zero value makes
            // processPBXResponse answer the next 0x98 reply.
            int destino = buf[who];
            pluginCore.miInternoReducido = destino;
            
            byte[] mac = new byte[8];
            
            // Two leading zero bytes pad the 6-byte id to 8. With signum 1 the BigInteger is
            // always non-negative and prints as 16 hex digits.
            mac[0] = (byte)0x00;
            mac[1] = (byte)0x00;  
            mac[2] = buf[4];
            mac[3] = buf[5];
            mac[4] = buf[6];
            mac[5] = buf[7];
            mac[6] = buf[8];
            mac[7] = buf[9];

            pluginCore.mac_requesting = new BigInteger(1, mac);
            
            if(!nps_auto_response){
                requestPBXLicenseInfo(buf);
            } else {
                responseLicenseInfo();
            }
    }
    
    /**
     * Canned reply multicast directly; unlike responseLicenseInfo it bypasses processSerialData
     * and is not counted as serial traffic.
     */
    public void responseBaseFlexibles(){
        
            String dataline = "FB1981000101010201030104010501060107010801090110011101";
            
            byte[] bbuf = hexStringToByteArray(dataline);
            senderThread.send(bbuf,bbuf.length);
            
            System.out.println("#responseBaseFlexibles:|"+bbuf.length+"|");
    }
    
    /**
     * Ignores the request contents and always sends the same canned reply.
     */
    public void processBaseFlexibles(byte[] buf){
            
            responseBaseFlexibles();
    }
    
    /**
     * Canned reply multicast directly without counting as serial traffic.
     */
    public void responseDndDesvios(){
        
            String dataline = "FB19897F047F047F047F047F047F047F047F047F047F047F047F04";
            
            byte[] bbuf = hexStringToByteArray(dataline);
            senderThread.send(bbuf,bbuf.length);
            
            System.out.println("#responseDndDesvios:|"+bbuf.length+"|");
    }
    
    public void processDndDesvios(byte[] buf){
            
            responseDndDesvios();
    }
    
    /**
     * Canned reply multicast directly; only its length is logged.
     */
    public void responseBloqueosLU(){
        
            String dataline = "FB6195000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
            
            byte[] bbuf = hexStringToByteArray(dataline);
            senderThread.send(bbuf,bbuf.length);
            
            System.out.println("#responseBloqueosLU:|"+bbuf.length+"|");
    }
    
    public void processBloqueosLU(byte[] buf){
            
            responseBloqueosLU();
    }
    
    /**
     * Sends the same fixed byte string as responseDndDesvios.
     */
    public void responseDespertadores(){
        
            String dataline = "FB19897F047F047F047F047F047F047F047F047F047F047F047F04";
            
            byte[] bbuf = hexStringToByteArray(dataline);
            senderThread.send(bbuf,bbuf.length);
            
            System.out.println("#responseDespertadores:|"+bbuf.length+"|");
    }
    
    public void processDespertadores(byte[] buf){
            
            responseDespertadores();
    }

    /**
     * Canned reply multicast directly; only its length is logged.
     */
    public void responseCentralInfo(){
        
            String dataline = "FB13970000000000112D5630312E342D50524F5859";
            
            byte[] bbuf = hexStringToByteArray(dataline);
            senderThread.send(bbuf,bbuf.length);
            
            System.out.println("##responseCentralInfo:|"+bbuf.length+"|");
    }
    
    public void processCentralInfo(byte[] buf){
            
            responseCentralInfo();
    }
    
    /**
     * Only logs receipt; the frame contents are not read.
     */
    public void processMensajeRecibido(byte[] buf) {

        System.out.println("_processMensajeRecibido");
    }
    
 /**
  * Turns each pair of hex digits into one byte, for example "FC01" into 0xFC, 0x01. An odd-length
  * string throws at the last charAt, and non-hex characters yield wrong bytes because
  * Character.digit returns -1.
  */
 public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
    
    /**
     * Sleeps for the given milliseconds, ignoring interruption.
     */
    private static void s_delay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ex) {
        }
    }
    
}
