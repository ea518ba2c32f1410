/*
 * Shows a modal error box with no parent window and the given title.
 */
package UI;

import javax.swing.JOptionPane;

public class Util {

    public static void showMessageDialog(String message, String title) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
    }
}
