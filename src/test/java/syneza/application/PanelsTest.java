/*
 * Opens the tray's About and Help windows on the Swing event thread, then finds the frame that
 * opened by comparing the frame list before and after. It checks the frame's size, position and
 * label bounds against PanelUtil's AttributeName rectangles. Finally it clicks OK on the event
 * thread and checks that the frame has been disposed. The label, clickOk and all helpers search
 * the whole component tree.
 */
package syneza.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The tray's About and Help windows, on a real display (xvfb).
 */
public class PanelsTest {

    /**
     * Shared by both tests. getAttributeBounds returns a copy of each rectangle, so comparing or
     * changing one cannot alter the enum's bounds.
     */
    private final PanelUtil panelUtil = new PanelUtil();

    @Test
    public void aboutWindowShowsVersionAndCopyrightCentredAndOkClosesIt() throws Exception {
        final AboutPanel about = new AboutPanel(panelUtil,
                new ApplicationUtil(false, "Cloud Connect", "/home/u", "1.0.0", "(c) Acme"));
        JFrame frame = open(new Runnable() {
            public void run() {
                about.createAboutPanel();
            }
        });
        assertTrue(frame.isUndecorated());
        // The frame must be 400 by 250, centred on the screen with integer division: on a 1024 by
        // 768 screen it sits at x = 312 and y = 259.
        assertEquals(new Dimension(400, 250), frame.getSize());
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        assertEquals((screen.width - 400) / 2, frame.getX());
        assertEquals((screen.height - 250) / 2, frame.getY());
        // Each label must have exactly the enum's rectangle, e.g. the version label at (0, 150),
        // as wide as the 400-pixel frame.
        assertEquals(panelUtil.getAttributeBounds(PanelUtil.AttributeName.APP_VERSION_LABEL), label(frame, "Version 1.0.0").getBounds());
        assertEquals(panelUtil.getAttributeBounds(PanelUtil.AttributeName.APP_COPYRIGHT_LABEL), label(frame, "(c) Acme").getBounds());
        clickOk(frame);
    }

    @Test
    public void helpWindowShowsTextAndImageAndOkClosesIt() throws Exception {
        final HelpPanel help = new HelpPanel(panelUtil);
        JFrame frame = open(new Runnable() {
            public void run() {
                help.createHelpPanel();
            }
        });
        assertEquals(new Dimension(512, 282), frame.getSize());
        JLabel text = null;
        boolean image = false;
        for (Component c : all(frame.getContentPane())) {
            // The help text is found by a substring, because the label holds more text than this.
            if (c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().contains("For troubleshooting")) {
                text = (JLabel) c;
            }
            // Any label that carries an icon counts as the image.
            image |= c instanceof JLabel && ((JLabel) c).getIcon() != null;
        }
        assertNotNull(text);
        assertEquals(panelUtil.getAttributeBounds(PanelUtil.AttributeName.HELP_LABEL), text.getBounds());
        assertTrue(image);
        clickOk(frame);
    }

    private static JFrame open(Runnable opener) throws Exception {
        List<Frame> before = new ArrayList<Frame>();
        for (Frame f : Frame.getFrames()) {
            before.add(f);
        }
        // invokeAndWait runs the opener on the event thread and returns only after it finishes, so
        // the new frame exists when the frames are listed again.
        SwingUtilities.invokeAndWait(opener);
        for (Frame f : Frame.getFrames()) {
            // Frames that were already listed, including those from earlier tests, are skipped, so
            // only the frame just opened is returned.
            if (!before.contains(f) && f.isVisible()) {
                return (JFrame) f;
            }
        }
        throw new AssertionError("no window opened");
    }

    private static JLabel label(JFrame frame, String text) {
        for (Component c : all(frame.getContentPane())) {
            if (c instanceof JLabel && text.equals(((JLabel) c).getText())) {
                return (JLabel) c;
            }
        }
        throw new AssertionError("no label " + text);
    }

    private static void clickOk(final JFrame frame) throws Exception {
        JButton ok = null;
        for (Component c : all(frame.getContentPane())) {
            if (c instanceof JButton && "OK".equals(((JButton) c).getText())) {
                ok = (JButton) c;
            }
        }
        assertNotNull(ok);
        // createOkButton places the button at the frame height minus 45 (205 for a 250-high
        // frame), which must lie inside the content pane.
        assertTrue(frame.getContentPane().getBounds().contains(ok.getBounds()));
        final JButton button = ok;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The click runs on the event thread. Its listener disposes the frame, so the
                // frame is no longer displayable afterwards.
                button.doClick();
            }
        });
        assertFalse(frame.isDisplayable());
    }

    /**
     * Depth-first: each component comes before its children, and nested containers are searched
     * recursively.
     */
    private static List<Component> all(Container container) {
        List<Component> result = new ArrayList<Component>();
        for (Component c : container.getComponents()) {
            result.add(c);
            if (c instanceof Container) {
                result.addAll(all((Container) c));
            }
        }
        return result;
    }
}
