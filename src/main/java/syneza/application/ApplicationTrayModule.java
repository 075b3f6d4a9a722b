package syneza.application;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import java.awt.SystemTray;

public class ApplicationTrayModule extends AbstractModule {
    @Override
    protected void configure() {
        // SystemTray.isSupported() and the user.home property are read once, when the injector is
        // created, not on each use.
        bind(Boolean.class).annotatedWith(Names.named("does-tray-supported")).toInstance(SystemTray.isSupported());
        bind(String.class).annotatedWith(Names.named("app-name")).toInstance("Acme Cloud Connect");
        bind(String.class).annotatedWith(Names.named("user-home")).toInstance(System.getProperty("user.home"));
        bind(String.class).annotatedWith(Names.named("app-copyright")).toInstance("© Acme 2021. All Rights Reserved.");
        bind(AboutPanel.class);
        bind(ApplicationUtil.class);
        bind(ApplicationTrayUtil.class);
    }
}
