import com.fasterxml.jackson.databind.ObjectMapper;

import syneza.cardtocloud.CardToCloudApplet;
import syneza.cardtocloud.JsonObject;
import syneza.cardtocloud.cardsettings.CardSettingsApplet;
import syneza.cardtocloud.common.EcoAppletBase;
import syneza.diagnostics.service.callback.AppletCallbackContext;
import syneza.diagnostics.service.callback.CallbackFunction;
import syneza.diagnostics.service.dto.SimpleJSObjectFactory;
import syneza.webstart.error.CallbackErrorFactory;
import syneza.webstart.util.LogUtil;

/**
 * Does the browser plug-in's part for the card applets: makes the applet, registers the "success"
 * and "failure" callbacks by name, calls the applet method named on the command line (with the
 * JSON object given after it, if any) and prints what the callbacks received.
 *
 * xvfb-run -a java -cp "target/classes:target/lib/*" examples/AppletHost.java METHOD ['{"json":"object"}']
 */
public class AppletHost {

    public static void main(String[] args) throws Exception {
        String method = args[0];
        EcoAppletBase applet = method.equals("getVolumes") || method.equals("writeSettingsToCard")
                ? new CardSettingsApplet() : new CardToCloudApplet();
        AppletCallbackContext context = new AppletCallbackContext(applet, new CallbackErrorFactory(new LogUtil()));
        for (final String name : new String[] {"success", "failure"}) {
            context.addCallbackFunction(name, new CallbackFunction() {
                @Override
                public void invoke(AppletCallbackContext context, Object... params) {
                    StringBuilder line = new StringBuilder(name).append(':');
                    for (Object param : params) {
                        line.append(' ').append(param instanceof JsonObject ? ((JsonObject) param).toJson() : param);
                    }
                    System.out.println(line);
                }
            });
        }
        if (args.length > 1) {
            context.invokeAppletMethod(method, new SimpleJSObjectFactory(new ObjectMapper()).createJSObject(args[1]), "success", "failure");
        } else {
            context.invokeAppletMethod(method, "success", "failure");
        }
        if (context.getError() != null) {
            System.out.println("error: " + context.getError().getErrorStackTrace());
        }
        System.exit(0);
    }
}
