/*
 * End-to-end test of the running proxy: one startup shared by every test, with the test playing
 * both the PBX on the serial cable and a console on UDP. Tests feed frames in at one end and
 * assert on what comes out at the other, on saved config and on static flags of ProxyServer. The
 * refresh timer is stopped after startup, and tick() runs its listener directly, so timer checks
 * happen only when a test asks. Shared state lives in statics, so the @Before step resets link
 * flags and drains leftover serial and UDP input. That keeps one test's traffic out of the next,
 * whatever order they run in.
 */
package core2;

import static org.junit.Assert.*;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import jssc.SerialPort;
import jssc.SerialPortTimeoutException;
import nexoepbuffer.Main;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the program once, as its users do, in the working folder (target/work), between a
 * virtual serial cable (socat: COM1 for the program, PBX for the test) and a console on UDP 1919.
 */
public class ProxyServerTest {

    static Process socat;
    /**
     * The test's end of the virtual cable; what the program sends to COM1 is read here.
     */
    static SerialPort pbx;
    static DatagramSocket console;
    /**
     * Taken from ProxyServer's private static field, so tests can reset its flags and run its
     * timer.
     */
    static ProxyServer svr;
    /**
     * A snapshot taken right after startup, because a later test rewrites the config file and test
     * order is not fixed.
     */
    static Properties savedAtStart;

    /**
     * Stale links and the call-record buffer are deleted first, so the link wait and the buffer
     * checks see only this run. The config turns the WebClient on; the start test expects it
     * written back off because no hardlock is found.
     */
    @BeforeClass
    public static void startProgram() throws Exception {
        new File("COM1").delete();
        new File("PBX").delete();
        new File("2012.buf").delete();
        write("nexonps.config", "serialPort=COM1\nwsClient=1\nmulticastAddress=127.255.255.255\nhostName=cdx\nhostPort=8080\n"
                + "hostPasswd=" + PassCrypt.encrypt("clave") + "\nhostPath=/ws\nhostFile=smdr\nadmin=0\ndeleteBuffer=1\n");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=COM1", "pty,raw,echo=0,link=PBX").start();
        while (!new File("COM1").exists() || !new File("PBX").exists()) Thread.sleep(50);
        pbx = new SerialPort("PBX");
        pbx.openPort();
        // Reuse is set on an unbound socket because it only affects a later bind; the timeout
        // turns a silent console into null instead of a hang.
        console = new DatagramSocket(null);
        console.setReuseAddress(true);
        console.bind(new InetSocketAddress(1919));
        console.setSoTimeout(1000);

        // Runs in this JVM, so the program's statics are the ones the tests read and change.
        ProxyServer.main(new String[0]);

        savedAtStart = new Properties();
        savedAtStart.load(new FileInputStream("nexonps.config"));
        Field f = ProxyServer.class.getDeclaredField("svr");
        f.setAccessible(true);
        svr = (ProxyServer) f.get(null);
        svr.stopTimer(); // the tests tick it themselves
    }

    @AfterClass
    public static void stop() throws Exception {
        pbx.closePort();
        console.close();
        socat.destroy();
    }

    /**
     * A fresh NexoPluginCore empties the licence seats, and the WebClient and exclusive flags are
     * cleared so call records stay out of the bridge unless a test turns them on. The pause lets
     * in-flight bytes arrive before they are discarded; the console is drained with a short
     * timeout, then the normal one is restored.
     */
    @Before
    public void resetLinkAndDrain() throws Exception {
        svr.pluginCore = new NexoPluginCore();
        svr.pbx_cnx_lics_reqd = svr.pbx_cnx_lics_rspd = svr.nps_auto_response = false;
        svr.notifyCounter = 0;
        ProxyServer.hostinfo.isWSClient = false;
        ProxyServer.ws_exclusive = false;
        Thread.sleep(200);
        pbx.readBytes();
        console.setSoTimeout(100);
        while (consoleReceives() != null) { }
        console.setSoTimeout(1000);
    }

    /**
     * The input config has no extension line, so the written-back "0" comes from the program. The
     * password compare works because encryption gives the same Base64 each time.
     */
    @Test
    public void startReadsSettingsAndWritesThemBackWithWebClientOffWithoutHardlock() throws Exception {
        assertEquals("COM1", savedAtStart.getProperty("serialPort"));
        assertFalse(ProxyServer.validateHardLock(false));
        assertFalse(ProxyServer.validHardLock);
        assertEquals("0", savedAtStart.getProperty("wsClient"));
        assertEquals("0", savedAtStart.getProperty("extension"));
        assertEquals("127.255.255.255", savedAtStart.getProperty("multicastAddress"));
        assertEquals(PassCrypt.encrypt("clave"), savedAtStart.getProperty("hostPasswd"));
        assertEquals("cdx 8080 /ws smdr 0 1", savedAtStart.getProperty("hostName") + " " + savedAtStart.getProperty("hostPort") + " "
                + savedAtStart.getProperty("hostPath") + " " + savedAtStart.getProperty("hostFile") + " "
                + savedAtStart.getProperty("admin") + " " + savedAtStart.getProperty("deleteBuffer"));
    }

    /**
     * Labels must match the menu order built in NexoAppTray; item 0 is "Estado", and its dialog is
     * closed so later tests start with none showing.
     */
    @Test
    public void trayMenuHoldsEveryEntryAndEstadoShowsTheStatus() throws Exception {
        PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < menu.getItemCount(); i++) labels.add(menu.getItem(i).getLabel());
        assertEquals(Arrays.asList("Estado", "Configuración", "Test loopback", "Test WebService",
                "Actualización", "Acerca de", "Salir"), labels);

        click(menu.getItem(0));
        assertEquals("Nexo ProxyServer Estado", closeDialog().getTitle());
    }

    /**
     * The dialog opened from the menu is read and driven on the event thread. Picking "COM9"
     * against the starting "COM1" counts as a change, so the tray text mentions restarting.
     * wsClient stays "0" because the box is disabled and starts unticked.
     */
    @Test
    public void settingsDialogSavesPortAndLeavesWebClientBehindHardlock() throws Exception {
        click(NexoAppTray.menuItem0);
        final NexoDialogSettings dialog = (NexoDialogSettings) waitForDialog();
        SwingUtilities.invokeAndWait(() -> {
            assertFalse(dialog.wsClientBox.isEnabled());
            dialog.portBox.setSelectedItem("COM9");
            dialog.saveButton.doClick();
        });
        Properties saved = new Properties();
        saved.load(new FileInputStream("nexonps.config"));
        assertEquals("COM9", saved.getProperty("serialPort"));
        assertEquals("0", saved.getProperty("wsClient"));
        assertTrue(ProxyServer.appTray.appTaskMessage.contains("reiniciar"));
        assertFalse(dialog.isShowing());
    }

    /**
     * The console sends each request twice, yet the PBX must see exactly one 5-byte copy. Then
     * three malformed frames, each sent once, must all be refused.
     */
    @Test
    public void consoleRequestReachesPBXOnceAndBadFramesAreIgnored() throws Exception {
        request("FC 03 01 05 00");
        assertArrayEquals(hex("FC 03 01 05 00"), pbx.readBytes(5, 2000));
        assertPBXGetsNothing();

        send("FC 00 01");
        send("FC 85 01 05 00");
        send("FC 05 01 05");
        assertPBXGetsNothing();
    }

    /**
     * Two frames arrive in one serial write and must come out as two separate broadcasts. The call
     * record that follows is not broadcast, and the event counter rises by exactly 2.
     */
    @Test
    public void eachPBXFrameReachesTheConsolesOnce() throws Exception {
        int counted = ProxyServer.evCounter.value;
        pbx.writeBytes(hex("FB 03 82 05 01 FB 04 80 01 02 03"));
        Thread.sleep(300);
        pbx.writeBytes(callRecord("E 101 01 LU02/08/11 09:01  00:01 4200000"));

        assertArrayEquals(hex("FB 03 82 05 01"), consoleReceives());
        assertArrayEquals(hex("FB 04 80 01 02 03"), consoleReceives());
        assertNull(consoleReceives());
        assertEquals(counted + 2, ProxyServer.evCounter.value);
    }

    /**
     * The first MAC gets a seat; a second MAC gets a different, refused answer; the first MAC
     * asking again gets its original answer.
     */
    @Test
    public void licenceSeatGivenWhileFreeKeptByItsMacRefusedWhenFull() throws Exception {
        assertArrayEquals(hex("FB 06 99 05 00 01 00 01"), seat("05", "00 11 22 33 44 55"));
        assertArrayEquals(hex("FB 06 99 FF 00 01 00 00"), seat("06", "00 66 77 88 99 AA"));
        assertArrayEquals(hex("FB 06 99 05 00 01 00 01"), seat("05", "00 11 22 33 44 55"));
    }

    /**
     * The frame's broadcast is consumed first, so the next receive is the program's own licence
     * answer, which must not reach the PBX.
     */
    @Test
    public void licenceAutoAnswerWhenThePBXDoesNotAnswer() throws Exception {
        svr.pbx_cnx_lics_reqd = true; // asked at an earlier tick, no answer since
        pbx.writeBytes(hex("FB 03 82 05 01"));
        consoleReceives();
        tick();

        request("FC 08 99 07 00 11 22 33 44 55");
        assertArrayEquals(hex("FB 06 99 07 00 02 00 01"), consoleReceives());
        assertPBXGetsNothing();
    }

    /**
     * Two idle ticks leave the data port at state 1; a PBX frame plus a tick moves it to 2 and
     * sends one licence request with an all-FF MAC. A further frame and tick send nothing more.
     */
    @Test
    public void linkWatchMarksDataPortAndAsksPBXForLicenceOnce() throws Exception {
        tick();
        tick();
        assertEquals(1, ProxyServer.hostinfo.pbx_dataport_st);

        ProxyServer.onError = true; // an error shown earlier
        pbx.writeBytes(hex("FB 03 82 05 01"));
        consoleReceives();
        tick();
        assertEquals(2, ProxyServer.hostinfo.pbx_dataport_st);
        assertFalse(ProxyServer.onError); // the link is back: shown as status, later errors show again
        assertArrayEquals(hex("FC 08 2E 01 FF FF FF FF FF FF"), pbx.readBytes(10, 2000));

        pbx.writeBytes(hex("FB 03 82 05 01"));
        consoleReceives();
        tick();
        assertPBXGetsNothing();
    }

    /**
     * The pauses let the bridge write before the flag changes. With exclusive mode on, the PBX
     * frame is not broadcast, while record 203 still reaches the buffer. The buffer was deleted at
     * startup, so its content comes from this run.
     */
    @Test
    public void callRecordReachesTheBridgeOnlyWithWebClientOn() throws Exception {
        ProxyServer.hostinfo.isWSClient = true;
        pbx.writeBytes(callRecord("E 201 01 LU02/08/11 09:01  00:01 4200000"));
        Thread.sleep(500);
        ProxyServer.hostinfo.isWSClient = false;
        pbx.writeBytes(callRecord("E 202 01 LU02/08/11 09:01  00:01 4200000"));
        Thread.sleep(500);

        ProxyServer.ws_exclusive = true; // interface mode: call records only
        ProxyServer.hostinfo.isWSClient = true;
        pbx.writeBytes(hex("FB 03 82 05 01"));
        pbx.writeBytes(callRecord("E 203 01 LU02/08/11 09:01  00:01 4200000"));
        assertNull(consoleReceives());

        String buffered = new String(Files.readAllBytes(Paths.get("2012.buf")));
        assertTrue(buffered.contains("E 201 01 LU02/08/11 09:01  00:01 4200000"));
        assertFalse(buffered.contains("E 202"));
        assertTrue(buffered.contains("E 203 01 LU02/08/11 09:01  00:01 4200000"));
    }

    /**
     * The existing buffer is set aside and restored in finally, so records other tests wrote are
     * kept. onError is cleared so an earlier error does not keep this one from being shown.
     */
    @Test
    public void failedTransferToTheBridgeShowsAnError() throws Exception {
        new File("2012.buf").renameTo(new File("2012.old"));
        new File("2012.buf").mkdir(); // the bridge cannot buffer into a folder
        try {
            ProxyServer.onError = false;
            ProxyServer.hostinfo.isWSClient = true;
            pbx.writeBytes(callRecord("E 301 01 LU02/08/11 09:01  00:01 4200000"));
            Thread.sleep(1000);
            assertTrue(ProxyServer.appTray.appTaskMessage.contains("[ErrorCode:" + ProxyServer.ERROR_WS_INTERFACE_NO_TRANSFER + "]"));
        } finally {
            new File("2012.buf").delete();
            new File("2012.old").renameTo(new File("2012.buf"));
        }
    }

    /**
     * The bridge test shows a modal dialog, so it runs on the event thread while this thread waits
     * to close it. ws_response is cleared first, so the assert proves testWebService set it.
     */
    @Test
    public void webServiceTestsReachTheBridge() throws Exception {
        ProxyServer.hostinfo.isWSClient = true;
        SwingUtilities.invokeLater(() -> ProxyServer.testBridgeToWebService());
        assertEquals("Nexo ProxyServer WebService", closeDialog().getTitle());
        assertEquals("testeado, responde", ProxyServer.hostinfo.ws_tested);

        Main.ws_response = false;
        ProxyServer.testWebService();
        assertTrue(Main.ws_response);
    }

    // a console casts each request twice: the program drops the repeat
    static void request(String frame) throws Exception {
        send(frame);
        send(frame);
    }

    /**
     * Sent to the same broadcast address as multicastAddress in the config, so the program takes
     * it as a console request.
     */
    static void send(String frame) throws Exception {
        byte[] buf = hex(frame);
        console.send(new DatagramPacket(buf, buf.length, InetAddress.getByName("127.255.255.255"), 1919));
    }

    // the next frame broadcast by the program, null when none comes
    static byte[] consoleReceives() throws Exception {
        byte[] buf = new byte[256];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try {
            // The broadcast also reaches this socket, so the test's own requests (first byte FC)
            // are skipped until a frame starting with FB arrives; datagrams over 256 bytes would
            // be cut.
            do {
                console.receive(packet);
            } while (buf[0] != (byte) 0xFB);
        } catch (SocketTimeoutException ex) {
            return null;
        }
        return Arrays.copyOf(buf, packet.getLength());
    }

    /**
     * Example: seat("05", "00 11 22 33 44 55") → the PBX must get the 10 bytes FC 08 2E 01 00 11
     * 22 33 44 55; the test then plays the PBX's reply and returns what the consoles receive.
     */
    static byte[] seat(String who, String mac) throws Exception {
        request("FC 08 99 " + who + " " + mac);
        assertArrayEquals(hex("FC 08 2E 01 " + mac), pbx.readBytes(10, 2000));
        pbx.writeBytes(hex("FB 06 98 00 00 01 00 00"));
        return consoleReceives();
    }

    /**
     * Passes only when no byte comes within a second; the timeout exception is the success path,
     * and any byte read fails the test.
     */
    static void assertPBXGetsNothing() throws Exception {
        try {
            fail("PBX got " + Arrays.toString(pbx.readBytes(1, 1000)));
        } catch (SerialPortTimeoutException ex) {
        }
    }

    /**
     * Runs the first timer listener on the test thread with a null event; this is race-free only
     * because startup stopped the timer.
     */
    static void tick() {
        svr.timer1.getActionListeners()[0].actionPerformed(null);
    }

    /**
     * The text is padded to 49 characters, and two leading 0xF8 bytes are added: "E 101 01
     * LU02/08/11 09:01  00:01 4200000" is 40 characters, gets 9 spaces and becomes 51 bytes.
     * Longer text is not cut.
     */
    static byte[] callRecord(String text) {
        byte[] record = ("  " + String.format("%-49s", text)).getBytes();
        record[0] = record[1] = (byte) 0xF8;
        return record;
    }

    /**
     * Spaces are only for reading and are removed before conversion.
     */
    static byte[] hex(String frame) {
        return ProxyServer.hexStringToByteArray(frame.replace(" ", ""));
    }

    /**
     * invokeLater rather than invokeAndWait, because the item may open a modal dialog that blocks
     * until closed.
     */
    static void click(final MenuItem item) {
        SwingUtilities.invokeLater(() -> item.getActionListeners()[0].actionPerformed(null));
    }

    /**
     * Polls every 100 ms for about 10 seconds and returns the first JDialog on screen.
     */
    static JDialog waitForDialog() throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog");
    }

    /**
     * Disposed on the event thread and returned so the caller can check its title.
     */
    static JDialog closeDialog() throws Exception {
        final JDialog dialog = waitForDialog();
        SwingUtilities.invokeAndWait(() -> dialog.dispose());
        return dialog;
    }

    /**
     * Replaces any existing file with the given text.
     */
    static void write(String name, String text) throws Exception {
        FileWriter out = new FileWriter(name);
        out.write(text);
        out.close();
    }
}
