/*
 * Holds the injected application settings and wraps the platform calls the tray code needs: the
 * system tray, classpath resources, image decoding and opening a folder on the desktop. Lombok
 * generates a getter for each field; getUserHome is written out, so Lombok does not generate that
 * one.
 */
package syneza.application;

import java.awt.Desktop;
import java.awt.SystemTray;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class ApplicationUtil {
    private final boolean traySupported;
    private final String applicationName;
    private final String userHome;
    private final String applicationVersion;
    private final String appCopyright;

    @Inject
    public ApplicationUtil(@Named("does-tray-supported") boolean traySupported,
                           @Named("app-name") String applicationName,
                           @Named("user-home") String userHome,
                           @Named("cloud.connect.version") String applicationVersion,
                           @Named("app-copyright") String appCopyright) {
        this.traySupported = traySupported;
        this.applicationName = applicationName;
        this.applicationVersion = applicationVersion;
        this.appCopyright = appCopyright;
        this.userHome = userHome;
    }

    public SystemTray getSystemTray() {
        return SystemTray.getSystemTray();
    }

    public String getUserHome() {
        return userHome;
    }

    public InputStream loadResourceByPath(String path) {
        // Returns null when no classpath resource has that path.
        return getClass().getClassLoader().getResourceAsStream(path);
    }

    public BufferedImage loadImage(InputStream is) throws IOException {
        return ImageIO.read(is);
    }

    public BufferedImage loadImageByPath(String path) throws IOException {
        // try-with-resources closes the stream after decoding; a null stream is skipped on close,
        // but ImageIO.read rejects it with IllegalArgumentException, not IOException.
        try (InputStream is = loadResourceByPath(path)) {
            return loadImage(is);
        }
    }

    public void openFolder(String path) throws IOException {
        // Where the desktop API is unsupported, the call only logs and returns, so callers get no
        // exception.
        if (Desktop.isDesktopSupported()) {
            Desktop.getDesktop().open(new File(path));
        } else {
            log.error("action=openFolder, message=\"Desktop is not supported.\"");
        }
    }
}
