/*
 * Passes a popup menu's will-become-visible event to the MenuHost given at construction, and
 * ignores the will-become-invisible and canceled events.
 */
package quarivia;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupMenuForwarder  implements PopupMenuListener {
  private MenuHost menu;
  PopupMenuForwarder(MenuHost menu) {this.menu = menu;}
  public void popupMenuWillBecomeVisible(PopupMenuEvent e) {menu.onPopupVisible(e);}
  public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
  public void popupMenuCanceled(PopupMenuEvent e) {}
}
