/*
 * Serves administrative XML for a standalone desktop. Every request first passes allowed, which
 * needs administration enabled in XmlApiConfig and a client certificate chain from the container.
 * GET runs a ListSessionJmsTask through the shared XmlApiJmsHandler and lists every session it
 * returns. POST parses the body and runs each child of the root in order, either logging a session
 * out through a LogoutSessionJmsTask or rebooting through XmlApiUtils. Both answers go through
 * write, which adds the XML declaration and the UTF-8 content type.
 */
package com.solbevo.vdi.agent.vadc;

import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.vadc.task.ListSessionJmsTask;
import com.solbevo.vdi.agent.vadc.task.LogoutSessionJmsTask;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import org.apache.commons.text.StringEscapeUtils;
import org.dom4j.Element;

/**
 * Administration of a standalone desktop at /vadc/admin, for clients that show a certificate the
 * web server trusts, and only while administration is enabled. GET lists the desktop's sessions;
 * POST takes an "admin" document with "logout-session" (user-dn, session-id) or "reboot".
 */
public class XmlApiAdminServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static Logger log = Logger.getLogger(XmlApiAdminServlet.class);
    /**
     * The upper bound of 65536 bytes read from a POST body.
     */
    private static final int MAX_REQUEST_BYTES = 64 * 1024;

    private final transient XmlApiJmsHandler jmsHandler;
    private final transient XmlApiConfig config;

    public XmlApiAdminServlet(XmlApiJmsHandler jmsHandler, XmlApiConfig config) {
        this.jmsHandler = jmsHandler;
        this.config = config;
    }

    private boolean allowed(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The container puts the client's TLS certificate chain in this standard attribute; a
        // connection without a client certificate leaves it null.
        X509Certificate[] certs = (X509Certificate[]) req.getAttribute("jakarta.servlet.request.X509Certificate");
        // A refusal sends 403 and returns false, so callers return without writing any answer.
        if (!config.isVadcAdminEnabled() || certs == null || certs.length == 0) {
            log.warn("Refused administration request from " + req.getRemoteAddr());
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return false;
        }
        return true;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!allowed(req, resp)) {
            return;
        }
        ListSessionJmsTask task = new ListSessionJmsTask();
        // Built before the task runs but sent only on success; a failed list gets a separate error
        // document instead.
        StringBuilder sb = new StringBuilder("<admin><sessions>");
        if (!task.processTask(jmsHandler)) {
            write(resp, "<admin><result>error</result><error-message>Failed to list sessions</error-message></admin>");
            return;
        }
        for (Session s : task.sessions) {
            // Every field goes through esc, so a null value becomes an empty element and markup
            // characters in names cannot break the document.
            sb.append("<session><session-id>").append(esc(s.getSessionID())).append("</session-id><user-dn>")
                    .append(esc(s.getUserDN())).append("</user-dn><user-name>").append(esc(s.getUsername()))
                    .append("</user-name><state>").append(esc(s.getState())).append("</state></session>");
        }
        sb.append("</sessions><result>ok</result></admin>");
        write(resp, sb.toString());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!allowed(req, resp)) {
            return;
        }
        Element root;
        try (InputStream in = req.getInputStream()) {
            // readNBytes stops at the limit, so at most the first 65536 bytes of the body are
            // parsed.
            byte[] data = in.readNBytes(MAX_REQUEST_BYTES);
            root = XmlUtils.getRootElementFromXmlString(new String(data, StandardCharsets.UTF_8));
        } catch (XmlUtils.XmlUtilsException e) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid XML");
            return;
        }
        StringBuilder sb = new StringBuilder("<admin>");
        // Children are answered in the order sent, one element each named after the operation,
        // e.g. <reboot/> gives <reboot><result>ok</result></reboot>. An unknown name gets result
        // error.
        for (Element op : root.elements()) {
            boolean ok;
            if ("logout-session".equals(op.getName())) {
                // A missing user-dn or session-id child is passed on as null.
                ok = new LogoutSessionJmsTask(XmlUtils.getTextValueOrNull(op, "user-dn"),
                        XmlUtils.getTextValueOrNull(op, "session-id")).processTask(jmsHandler);
            } else if ("reboot".equals(op.getName())) {
                log.info("Reboot requested by the administrator");
                // The answer for this operation reports what UnixRebootSystem returns.
                ok = XmlApiUtils.UnixRebootSystem();
            } else {
                ok = false;
            }
            sb.append('<').append(op.getName()).append("><result>").append(ok ? "ok" : "error").append("</result></")
                    .append(op.getName()).append('>');
        }
        sb.append("</admin>");
        write(resp, sb.toString());
    }

    private static void write(HttpServletResponse resp, String xml) throws IOException {
        resp.setContentType("text/xml;charset=UTF-8");
        // The declaration is prefixed here, so callers pass only the root element.
        resp.getOutputStream().write(("<?xml version=\"1.0\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s == null ? "" : StringEscapeUtils.escapeXml10(s);
    }
}
