/*
 * Maps each message kind to its JOptionPane message-type constant, stored in code.
 */
package local.loader;

import javax.swing.JOptionPane;

public enum MessageType {
    ERROR_MESSAGE(JOptionPane.ERROR_MESSAGE), INFORMATION_MESSAGE(JOptionPane.INFORMATION_MESSAGE);
    final int code;
    MessageType(int code){
        this.code=code;
    }
}
