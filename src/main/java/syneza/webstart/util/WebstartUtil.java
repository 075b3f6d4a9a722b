/*
 * Delegates JVM exit and Jetty start and stop, and parses name=value command-line arguments into a
 * map from which integer settings are read with a fallback default.
 */
package syneza.webstart.util;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;

import lombok.AllArgsConstructor;

import org.eclipse.jetty.server.Server;

@AllArgsConstructor(onConstructor = @__(@Inject))
public class WebstartUtil {
    private final Logger logger;

    public void systemExit(int status) {
        System.exit(status);
    }

    public void startServer(Server server) throws Exception {
        server.start();
    }

    public void stopServer(Server server) throws Exception {
        server.stop();
    }

    public Map<String, String> getArguments(String[] args) {
        Map<String,String> argumentMap = new HashMap<String, String>();
        for (int i=0; i<args.length; i++) {
            // Each argument is split on = and its tokens are taken in pairs. a=b maps a to b, and
            // a lone flag maps flag to an empty string. a=b=c maps a to b and c to an empty
            // string. Empty tokens are skipped, so =5 maps 5 to an empty string. A repeated name
            // keeps its last value.
            StringTokenizer furtherToken = new StringTokenizer(args[i], "=");
            while (furtherToken.hasMoreTokens()){
                String name = furtherToken.nextToken();
                String value = "";
                if (furtherToken.hasMoreElements()) {
                    value = furtherToken.nextToken();
                }
                argumentMap.put(name, value);
            }
        }

        return argumentMap;
    }

    public int getIntegerParameter(Map<String, String> args, String key, int defaultValue) {
        int value = defaultValue;

        if (args.containsKey(key)) {
            try {
                // An empty value, such as from a bare startPort argument, fails to parse and so
                // keeps the default.
                value = Integer.parseInt(args.get(key));
            } catch (Exception x) {
                logger.log(Level.SEVERE, String.format("Invalid value for [%s]. Using the default [%d]", key, defaultValue));
            }
        } else {
            logger.log(Level.WARNING, String.format("Start port is not given with [%s]. Using the default [%d]", key, defaultValue));
        }

        return value;
    }
}
