/*
 * Forwards every action event it receives to the stored quarivia_2 form's
 * jButton31_actionPerformed, passing the event unchanged.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button31Listener implements ActionListener {
  private quarivia_2 form;
  
  Button31Listener(quarivia_2 form) { this.form = form; }
  
  public void actionPerformed(ActionEvent e) {
    this.form.jButton31_actionPerformed(e);
  }
}
