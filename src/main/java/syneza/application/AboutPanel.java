package syneza.application;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.inject.Inject;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutPanel extends JPanel {
    private final PanelUtil panelUtil;
    private final ApplicationUtil applicationUtil;

    @Inject
    public AboutPanel(PanelUtil panelUtil, ApplicationUtil applicationUtil) {
        this.panelUtil = panelUtil;
        this.applicationUtil = applicationUtil;
    }

    public void createAboutPanel() {
        JFrame frame = new JFrame();
        ImageIcon backgroundImage = panelUtil.getImageIcon("cloud_connect_about.png");
        frame.setUndecorated(true);
        // The content pane is a JLabel, which has no layout manager by default, so the labels
        // added below are placed by their explicit bounds.
        frame.setContentPane(new JLabel(backgroundImage));
        frame.setSize(backgroundImage.getIconWidth(), backgroundImage.getIconHeight());
        frame.setResizable(false);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centering uses the size set just above, so it must come after setSize; for a 1920x1080
        // screen and a 600x400 image, x = 660 and y = 340.
        int x = (screenSize.width - frame.getSize().width) / 2;
        int y = (screenSize.height - frame.getSize().height) / 2;
        frame.setLocation(x, y);
        frame.getContentPane().add(panelUtil.createLabel(
                "Version " + applicationUtil.getApplicationVersion(),
                panelUtil.getAttributeBounds(PanelUtil.AttributeName.APP_VERSION_LABEL)
        ));
        frame.getContentPane().add(panelUtil.createLabel(
                applicationUtil.getAppCopyright(),
                panelUtil.getAttributeBounds(PanelUtil.AttributeName.APP_COPYRIGHT_LABEL)
        ));
        frame.add(panelUtil.createOkButton(frame));
        frame.setIconImage(panelUtil.getImageIcon("logo.png").getImage());
        frame.setVisible(true);
    }

}
