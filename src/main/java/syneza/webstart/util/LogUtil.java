/*
 * Injectable wrapper that renders a throwable's printed stack trace as text.
 */
package syneza.webstart.util;

import syneza.cardtocloud.Utils;

import javax.inject.Inject;

public class LogUtil {

    @Inject
    public LogUtil() {
    }

    public String getStackTrace(Throwable t) {
        return Utils.getStackTrace(t);
    }
}
