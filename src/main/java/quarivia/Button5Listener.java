/*
 * Forwards every action event it receives to the stored quarivia_2 form's button5_actionPerformed,
 * passing the event unchanged.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button5Listener implements ActionListener {
  private quarivia_2 form;
  
  Button5Listener(quarivia_2 form) { this.form = form; }
  
  public void actionPerformed(ActionEvent e) {
    this.form.button5_actionPerformed(e);
  }
}
