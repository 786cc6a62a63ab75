/*
 * Forwards each action event it receives, unchanged, to the held PasswordDialog's
 * cancelButton_actionPerformed method.
 */
package dimes.gui.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PasswordDialog_cancelButton_actionAdapter implements ActionListener{
  /**
   * Set only by the constructor; the listener keeps no other state.
   */
  PasswordDialog adaptee;

  PasswordDialog_cancelButton_actionAdapter(PasswordDialog adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.cancelButton_actionPerformed(e);
  }
}
