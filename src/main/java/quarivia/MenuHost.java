package quarivia;

import javax.swing.event.PopupMenuEvent;

/**
 * Receives the popup menu events passed on by PopupMenuForwarder.
 */
interface MenuHost {
    void onPopupVisible(PopupMenuEvent e);
}
