/*
 * Stand-in for the bridge to the call-record web service (no web service on this machine):
 * each call record is buffered as one line in a local file, <dbYear>.buf in the working folder.
 */
package nexoepbuffer;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class Main {

    public static boolean ws_response = false;

    public static boolean bridgeService(String smdrData, String dbYear, int idx) {
        ws_response = append(dbYear, smdrData + "\n");
        return ws_response;
    }

    public static void testBridgeService() {
        ws_response = append(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), "");
        System.out.println("testBridgeService:|" + ws_response + "|");
    }

    private static boolean append(String dbYear, String text) {
        try {
            FileWriter out = new FileWriter(dbYear + ".buf", true);
            out.write(text);
            out.close();
            return true;
        } catch (IOException ex) {
            System.out.println("bridgeService:" + ex.getMessage());
            return false;
        }
    }
}
