/*
 * Builds the tray icon and its popup menu and adds them to the system tray. The menu holds About,
 * Logs and Help items, a separator, then Exit. These items hand off to AboutPanel, to the log
 * folder opener, to HelpPanel and to WebstartUtil's exit with status 0. ApplicationUtil supplies
 * tray support, the tray itself, the icon image, the application name and the home directory.
 */
package syneza.application;

import syneza.webstart.util.WebstartUtil;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.inject.Inject;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor(onConstructor = @__(@Inject))
public class ApplicationTrayUtil {

    private static final String LOGO_PATH = "logo.png";

    private final WebstartUtil util;
    private final HelpPanel helpPanel;
    private final AboutPanel aboutPanel;
    private final ApplicationUtil appUtil;

    public void placeTrayIconToSystemTray() {
        try {
            // When the tray is unsupported nothing is added and only an error is logged; the catch
            // below keeps any failure here from reaching the caller, so startup goes on.
            if (appUtil.isTraySupported()) {
                appUtil.getSystemTray().add(createTrayIcon());
            } else {
                log.error("action=placeTrayIcon, message=\"System tray is not supported\"");
            }
        } catch (Exception e) {
            log.error("action=placeTrayIcon, message=\"Exception during tray injection. {}\"", e.getMessage(), e);
        }
    }

    private TrayIcon createTrayIcon() {
        final PopupMenu popup = new PopupMenu();
        popup.add(aboutItem());
        popup.add(logsItem());
        popup.add(helpItem());
        popup.addSeparator();
        popup.add(exitItem());
        return constructTrayIcon(popup);
    }

    private TrayIcon constructTrayIcon(PopupMenu popup) {
        TrayIcon trayIcon = null;
        try {
            // The icon is the logo resource scaled to the tray's size; an IOException while
            // reading it is logged and null is returned instead of an icon.
            trayIcon = new TrayIcon(appUtil.loadImageByPath(LOGO_PATH), appUtil.getApplicationName(), popup);
            trayIcon.setImageAutoSize(true);
        } catch (IOException e) {
            log.error("action=constructTray, message=\"{}\"", e.getMessage(), e);
        }
        return trayIcon;
    }

    private MenuItem aboutItem() {
        MenuItem element = new MenuItem();
        element.setLabel(String.format("About %s", appUtil.getApplicationName()));
        element.addActionListener(aboutAction());
        return element;
    }

    private MenuItem logsItem() {
        MenuItem element = new MenuItem();
        element.setLabel("Logs");
        element.addActionListener(viewLogsAction());
        return element;
    }

    private MenuItem exitItem() {
        MenuItem element = new MenuItem();
        element.setLabel("Exit");
        element.addActionListener(exitAction());
        return element;
    }


    private MenuItem helpItem() {
        MenuItem element = new MenuItem();
        element.setLabel("Help");
        element.addActionListener(helpAction());
        return element;
    }

    private void openLogs() {
        try {
            // The log folder is <user home>/<application name>/logs, for example /home/u/App/logs
            // for home /home/u and name App.
            appUtil.openFolder(String.format("%s/%s/logs", appUtil.getUserHome(), appUtil.getApplicationName()));
        } catch (IOException | IllegalArgumentException e) {
            log.error("action=openLogs, message=\"Failed to open directory. Cause: {}\"", e.getMessage());
        }
    }


    private ActionListener aboutAction() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                aboutPanel.createAboutPanel();
            }
        };
    }

    private ActionListener viewLogsAction() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openLogs();
            }
        };
    }

    private ActionListener helpAction() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                helpPanel.createHelpPanel();
            }
        };
    }

    private ActionListener exitAction() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                log.info("action=exitApplication, message=\"Performing system shut down\"");
                util.systemExit(0);
            }
        };
    }

}
