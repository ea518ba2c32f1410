/*
 * Modal settings dialog where the serial port can be chosen or typed and the WebClient switch
 * toggled; baud rate, data bits, stop bits and parity are shown read-only. On "Guardar" it
 * compares the choices with the values it opened with, always saves through
 * ProxyServer.saveConfigSettings, and reports on the tray whether anything changed. "Cancelar"
 * closes without saving. Both buttons dispose the dialog, which returns control to whoever showed
 * it.
 */
package core2;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jssc.SerialPortList;

public class NexoDialogSettings extends JDialog {

    /**
     * Editable, so a port not reported by the system can be typed in; the fields are
     * package-visible, so tests can drive them.
     */
    JComboBox portBox = new JComboBox();
    /**
     * The initial tick is read from ProxyServer.hostinfo when the dialog is built, before the
     * constructor body runs.
     */
    JCheckBox wsClientBox = new JCheckBox("WebClient", ProxyServer.hostinfo.isWSClient);
    JButton saveButton = new JButton("Guardar");

    public NexoDialogSettings(final String portName, int baudRate, int dataBits, int stopBits, int parity) {

        // Modal with no owner: showing it blocks the caller until dispose is called.
        super((JDialog) null, "Nexo ProxyServer Configuración", true);

        portBox.setEditable(true);
        // The current port goes in first, so it is the default selection; the loop skips it so it
        // is not listed twice.
        portBox.addItem(portName);
        for (String name : SerialPortList.getPortNames()) {
            if (!name.equals(portName)) portBox.addItem(name);
        }
        // the licence (hardlock) is required to switch the WebClient on
        wsClientBox.setEnabled(ProxyServer.validHardLock);

        // Zero rows means any number of rows in two columns, so each label and its field must be
        // added in pairs, in this order, to form one row.
        JPanel fields = new JPanel(new GridLayout(0, 2, 6, 6));
        fields.add(new JLabel("Puerto serie:"));
        fields.add(portBox);
        addReadOnly(fields, "Velocidad:", baudRate);
        addReadOnly(fields, "Bits de datos:", dataBits);
        addReadOnly(fields, "Bits de parada:", stopBits);
        addReadOnly(fields, "Paridad:", parity);
        fields.add(new JLabel("Interfase:"));
        fields.add(wsClientBox);

        // The checkbox state at build time, kept to detect a toggle on save.
        final boolean wsClient = wsClientBox.isSelected();
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String port = String.valueOf(portBox.getSelectedItem()).trim();
                // Example: opened with "COM1", user picks "COM9" → port differs → changed is true
                // and the message says the port applies on restart; with "COM1 " typed, trim makes
                // it equal and nothing changed.
                boolean changed = !port.equals(portName) || wsClientBox.isSelected() != wsClient;
                // Saved even when nothing changed; only the message differs.
                ProxyServer.saveConfigSettings(port, wsClientBox.isSelected());
                String msg = changed ? "Configuración guardada.\nEl nuevo puerto serie se aplica al reiniciar la aplicación."
                                     : "Configuración guardada, sin cambios.";
                ProxyServer.showConfigOnTray(msg, changed);
                dispose();
            }
        });
        JButton cancelButton = new JButton("Cancelar");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { dispose(); }
        });
        JPanel buttons = new JPanel();
        buttons.add(saveButton);
        buttons.add(cancelButton);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    private void addReadOnly(JPanel fields, String label, int value) {
        JTextField field = new JTextField(String.valueOf(value));
        field.setEditable(false);
        fields.add(new JLabel(label));
        fields.add(field);
    }
}
