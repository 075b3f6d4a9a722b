/*
 * Shows a borderless, fixed-size white window centered on the screen, holding an HTML help text, a
 * hint image and an OK button from PanelUtil. Each call builds a new window.
 */
package syneza.application;

import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HelpPanel extends JPanel {

    private final PanelUtil panelUtil;

    @Inject
    public HelpPanel(PanelUtil panelUtil) {
        this.panelUtil = panelUtil;
    }

    public void createHelpPanel() {
        JFrame frame = new JFrame();
        frame.setUndecorated(true);
        frame.setSize(512, 282);
        frame.setResizable(false);
        setLocation(frame);
        frame.add(panelUtil.createOkButton(frame));
        // The text is HTML, so Swing renders it centered, with one bold word and a line break; its
        // position comes from the HELP_LABEL bounds.
        frame.getContentPane().add(panelUtil.createLabel(getText(), panelUtil.getAttributeBounds(PanelUtil.AttributeName.HELP_LABEL)));
        frame.add(new JLabel(panelUtil.getImageIcon("help-hint.png")));
        frame.getContentPane().setBackground(Color.white);
        frame.setIconImage(panelUtil.getImageIcon("logo.png").getImage());
        frame.setVisible(true);
    }

    private String getText() {
        return "<html><center>For troubleshooting, log in to AirView and click <b>Help</b> in the <br>upper-right corner of your screen.</center></html>";
    }

    private void setLocation(JFrame frame) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // For a 1920x1080 screen and the 512x282 frame, x = 704 and y = 399; setSize must run
        // before this so the frame size is known.
        int x = (screenSize.width - frame.getSize().width) / 2;
        int y = (screenSize.height - frame.getSize().height) / 2;
        frame.setLocation(x, y);
    }

}
