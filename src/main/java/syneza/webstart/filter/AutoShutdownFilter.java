/*
 * Ties the idle-shutdown timer to the servlet filter lifecycle. init starts the countdown, each
 * request restarts it before continuing down the chain, and destroy cancels it. init must run
 * before any request, because delay throws when nothing has been scheduled.
 */
package syneza.webstart.filter;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class AutoShutdownFilter implements Filter {

    private final AutoShutdownTask autoShutdown;

    @Inject
    public AutoShutdownFilter(AutoShutdownTaskImpl autoShutdown) {
        this.autoShutdown = autoShutdown;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        autoShutdown.schedule();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Restarting the timer before passing the request on means a request running longer than
        // the threshold can still be followed by a shutdown.
        autoShutdown.delay();
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
        autoShutdown.cancel();
    }
}
