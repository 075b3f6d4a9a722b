package syneza.application;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.inject.Inject;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Builds the parts that the about and help windows share.
 */
public class PanelUtil {

    private static final int BUTTON_WIDTH = 80;
    private static final int BUTTON_HEIGHT = 25;
    private static final int BUTTON_BOTTOM_MARGIN = 20;

    public enum AttributeName {
        APP_VERSION_LABEL(new Rectangle(0, 150, 400, 20)),
        APP_COPYRIGHT_LABEL(new Rectangle(0, 175, 400, 20)),
        HELP_LABEL(new Rectangle(0, 20, 512, 50));

        private final Rectangle bounds;

        AttributeName(Rectangle bounds) {
            this.bounds = bounds;
        }
    }

    @Inject
    public PanelUtil() {
    }

    /**
     * Loads the image from the classpath root, e.g. "logo.png".
     */
    public ImageIcon getImageIcon(String name) {
        return new ImageIcon(getClass().getClassLoader().getResource(name));
    }

    public Rectangle getAttributeBounds(AttributeName name) {
        return new Rectangle(name.bounds);
    }

    public JLabel createLabel(String text, Rectangle bounds) {
        JLabel label = new JLabel(text, SwingConstants.CENTER);
        label.setBounds(bounds);
        return label;
    }

    /**
     * An OK button centred near the bottom of the frame, which must already have its size; it
     * closes the frame.
     */
    public JButton createOkButton(final JFrame frame) {
        JButton button = new JButton("OK");
        button.setBounds((frame.getWidth() - BUTTON_WIDTH) / 2,
                frame.getHeight() - BUTTON_HEIGHT - BUTTON_BOTTOM_MARGIN, BUTTON_WIDTH, BUTTON_HEIGHT);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                frame.dispose();
            }
        });
        return button;
    }
}
