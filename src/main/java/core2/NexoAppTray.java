/*
 * Builds the application's system-tray icon and its popup menu; each menu entry calls a static
 * action on ProxyServer, and "Salir" ends the process. The icon's own action shows the current
 * appTaskMessage as an info balloon, so other code updates that field and the tray shows it on
 * demand. showMessageOnTray shows any text as a balloon titled with the application name.
 */
package core2;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JOptionPane;

public class NexoAppTray {

    /**
     * Text shown when the tray icon itself is activated; it starts empty, so a balloon shown
     * before anything sets it has no text.
     */
    public String appTaskMessage = "";
    /**
     * Static so code holding no instance can reach the "Configuración" and "Test loopback" items;
     * each new NexoAppTray overwrites them.
     */
    public static MenuItem menuItem0, menuItem1;
    private String appName;
    private TrayIcon trayIcon;

    /**
     * appInfo is final because the anonymous "Acerca de" listener captures it.
     */
    public NexoAppTray(String appName, final String appInfo) {

        this.appName = appName;
        PopupMenu menu = new PopupMenu();

        addMenuItem(menu, "Estado", new ActionListener() {
            public void actionPerformed(ActionEvent e) { ProxyServer.showProxyServerParameters(); }
        });
        menuItem0 = addMenuItem(menu, "Configuración", new ActionListener() {
            public void actionPerformed(ActionEvent e) { ProxyServer.showProxyServerDialogSettings(); }
        });
        menuItem1 = addMenuItem(menu, "Test loopback", new ActionListener() {
            public void actionPerformed(ActionEvent e) { ProxyServer.testSerialLoopBack(); }
        });
        addMenuItem(menu, "Test WebService", new ActionListener() {
            public void actionPerformed(ActionEvent e) { ProxyServer.testBridgeToWebService(); }
        });
        addMenuItem(menu, "Actualización", new ActionListener() {
            public void actionPerformed(ActionEvent e) { ProxyServer.showProxyServerUpdateService(); }
        });
        addMenuItem(menu, "Acerca de", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JOptionPane.showMessageDialog(null, appInfo, "Acerca de", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        addMenuItem(menu, "Salir", new ActionListener() {
            public void actionPerformed(ActionEvent e) { System.exit(0); }
        });

        // placeholder image: the icon's art is missing
        trayIcon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), appName, menu);
        trayIcon.setImageAutoSize(true);
        trayIcon.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { showMessageOnTray(appTaskMessage, 0); }
        });
        // Registration can fail when the platform has no tray; the error is only logged, and the
        // constructor still completes with trayIcon set.
        try {
            SystemTray.getSystemTray().add(trayIcon);
        } catch (Exception ex) {
            System.out.println("_error[TRAY]:" + ex.getMessage());
        }
    }

    /**
     * Returns the item so the caller can keep a handle on it, as menuItem0 and menuItem1 do.
     */
    private MenuItem addMenuItem(PopupMenu menu, String label, ActionListener action) {
        MenuItem item = new MenuItem(label);
        item.addActionListener(action);
        menu.add(item);
        return item;
    }

    /**
     * type picks the balloon style by index: 0 INFO, 1 WARNING, 2 ERROR; any other value throws
     * ArrayIndexOutOfBoundsException before anything is shown.
     */
    public void showMessageOnTray(String msg, int type) {
        TrayIcon.MessageType[] types = {TrayIcon.MessageType.INFO, TrayIcon.MessageType.WARNING, TrayIcon.MessageType.ERROR};
        trayIcon.displayMessage(appName, msg, types[type]);
    }
}
