/*
 * Builds and shows the window in its constructor: an output area whose popup offers Check NAT, a
 * command field with Send, and an Upload button that opens a file chooser. Each action becomes a
 * command, run by a new CommandHandler on its own thread with no server. Answers therefore come
 * back through showLine, which appends them on the Swing thread. Closing the window shuts the
 * phone down.
 */
package quarivia;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;

/**
 * The main window: events and answers, a command field with Send, and Upload.
 */
public class quarivia_2 extends JFrame implements MenuHost {

    TunnelUtil phone = null;
    JTextArea output = new JTextArea(20, 70);
    JTextField commandField = new JTextField(40);
    Button button5 = new Button("Send");
    JButton jButton31 = new JButton("Upload...");
    JPopupMenu popupMenu = new JPopupMenu();
    JMenuItem natItem = new JMenuItem("Check NAT");

    public quarivia_2(TunnelUtil phone) {
        super("quarivia");
        this.phone = phone;
        output.setEditable(false);
        popupMenu.add(natItem);
        // The forwarder calls onPopupVisible, which disables Check NAT while a NAT checker exists.
        popupMenu.addPopupMenuListener(new PopupMenuForwarder(this));
        output.setComponentPopupMenu(popupMenu);
        natItem.addActionListener(e -> runCommand("NATCHECK"));
        button5.addActionListener(new Button5Listener(this));
        jButton31.addActionListener(new Button31Listener(this));
        JPanel bar = new JPanel();
        bar.add(commandField);
        bar.add(button5);
        bar.add(jButton31);
        add(new JScrollPane(output), BorderLayout.CENTER);
        add(bar, BorderLayout.SOUTH);
        // The window is disposed, and the closing listener calls shutdown, which ends main's wait
        // and the process.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                quarivia_2.this.phone.shutdown();
            }
        });
        pack();
        setVisible(true);
    }

    void button5_actionPerformed(ActionEvent e) {
        runCommand(commandField.getText());
    }

    void jButton31_actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            runCommand("UPLOAD," + chooser.getSelectedFile().getPath());
        }
    }

    public void onPopupVisible(PopupMenuEvent e) {
        natItem.setEnabled(phone.natThread == null);
    }

    void runCommand(String cmd) {
        // Runs off the Swing thread because NATCHECK can block for up to 20 seconds.
        new Thread(() -> new CommandHandler(phone, this).handle(null, cmd)).start();
    }

    public void showLine(String line) {
        // showLine may be called from any thread; invokeLater moves the append onto the event
        // thread.
        SwingUtilities.invokeLater(() -> output.append(line + "\n"));
    }
}
