package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import javax.swing.SwingUtilities;
import org.junit.Test;

public class WindowTest {

    @Test
    public void sendRunsTheCommandAndNatItemFollowsTheCheck() throws Exception {
        TunnelUtil phone = TunnelUtil.getInstance();
        quarivia_2[] form = new quarivia_2[1];
        SwingUtilities.invokeAndWait(() -> form[0] = new quarivia_2(phone));
        quarivia_2 window = form[0];
        try {
            window.commandField.setText("NOPE");
            window.button5.dispatchEvent(new ActionEvent(window.button5, ActionEvent.ACTION_PERFORMED, "Send"));
            for (int i = 0; i < 100 && !window.output.getText().contains("ERROR,NOPE"); i++) {
                Thread.sleep(50);
            }
            assertTrue(window.output.getText().contains("ERROR,NOPE"));

            boolean[] enabled = new boolean[2];
            phone.natThread = new NatChecker(phone);
            SwingUtilities.invokeAndWait(() -> {
                window.popupMenu.show(window.output, 5, 5);
                enabled[0] = window.natItem.isEnabled();
                window.popupMenu.setVisible(false);
                phone.natThread = null;
                window.popupMenu.show(window.output, 5, 5);
                enabled[1] = window.natItem.isEnabled();
                window.popupMenu.setVisible(false);
            });
            assertEquals("while a check runs, after it", "false true", enabled[0] + " " + enabled[1]);
        } finally {
            phone.natThread = null;
            SwingUtilities.invokeAndWait(window::dispose);
        }
    }
}
