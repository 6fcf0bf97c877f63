/*
 * Ends a REST client's login: each GET or POST to the logout path marks the response as the end of
 * an authenticated session and invalidates the caller's existing HTTP session. Invalidation makes
 * the container run RestSessionListener's cleanup for the REST session stored in that session.
 */
package com.solbevo.vdi.vlsi.rest.authentication;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.rest.reflect.RestSessionInfo;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

@WebServlet(
        name = "logout",
        urlPatterns = "/rest/v1/logout"
)
public class LogoutServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(LogoutServlet.class);

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Set before the session check, so the client gets the end marker even when there was no
        // session to end.
        response.setHeader("X-VDM-AuthenticatedSessionEnd", "1");
        // Passing false avoids creating a new session only to invalidate it; with no session this
        // yields null and the else branch logs an error.
        HttpSession httpSession = request.getSession(false);
        if (httpSession != null) {
            if (log.isDebugEnabled()) {
                RestSessionInfo restSession = (RestSessionInfo) httpSession.getAttribute("RestSession");
                if (restSession == null) {
                    log.debug("No rest session object");
                } else {
                    log.debug(restSession.getDomain() + "\\" + restSession.getUser() + " logout");
                }
            }
            // Invalidation triggers RestSessionListener.sessionDestroyed, which records the logoff
            // and closes the REST session.
            httpSession.invalidate();
        } else {
            log.error("httpSession is null");
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }
}
