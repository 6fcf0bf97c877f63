package net.calvero.portal;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.Broker;
import com.solbevo.vdi.ob.broker.BrokerFactory;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import net.calvero.pae.profile.model.PAEContext;

/**
 * The session and broker are transient, so after deserialization both are null. load() re-creates
 * the broker, and fromRequest() re-attaches the current session.
 */
public class PortalContext implements Serializable {

    private static final Logger logger = Logger.getLogger(PortalContext.class);

    private transient HttpSession session = null;

    private transient Broker broker = null;
    private PAEContext paeCtx = null;

    private String baseDN = null;
    private String portalName = null;
    private String portalDN = null;

    private String style = null;
    private Map styles = null;
    private Set allowedStyles = null;
    private List userGroups = null;

    /**
     * Static method to create an instance of this class
     *
     * @param request HttpServletRequest used to initialise the PortalContext object
     * @return The new PortalContext object
     */
    public static PortalContext fromRequest(final HttpServletRequest request) {
        // One PortalContext is cached per HTTP session under "portal". init runs before the object
        // is stored, so a failed init still leaves a partly filled context cached.
        final HttpSession session = request.getSession(true);
        PortalContext ctx = (PortalContext) session.getAttribute("portal");
        if (ctx == null) {
            ctx = new PortalContext();
            logger.trace("Initialising new PortalContext");
            ctx.init(request);
            session.setAttribute("portal", ctx);
        } else if (ctx.session == null) {
            ctx.session = session;
        }

        return ctx;
    }

    /**
     * Private constructor Does nothing
     */
    private PortalContext() {

    }

    /**
     * Private method to initialise this object from the HttpServletRequest Initialised from the "portal-name" and "portal-login-style" init params
     *
     * @param request current request
     */
    private void init(final HttpServletRequest request) {
        // Ensure that session and context are initialised
        try {
            this.session = request.getSession(true);
            final ServletContext sContext = this.session.getServletContext();

            this.portalName = sContext.getInitParameter("portal-name");
            if (this.portalName == null) {
                // Falls back to the context path; the leading slash is stripped below, e.g.
                // "/portal" becomes "portal", while an empty root path stays "".
                this.portalName = request.getContextPath();
            }
            if (this.portalName
                    .startsWith("/")) {
                this.portalName = this.portalName.substring(1);
            }
            this.style = sContext.getInitParameter("portal-login-style");

            // May be null; loadPortalStyle then allows no styles.
            this.styles = BrokerFactory.getPortalStyles(this.session);

            load();

        } catch (final Exception e) {
            // Any failure is printed and swallowed. Each getter calls load() again, so loading the
            // broker, PAE context and style is retried later.
            System.err.println("Error in init(): " + e);
        }
    }

    /**
     * Private method for loading the PortalContext Checks and initialises the various properties of the PortalContext
     *
     * @throws NamingException
     */
    private void load() throws NamingException {
        initBroker();
        // The PAE context and style are only filled once "paeCtx" is on the session. Before that
        // the getters return null, apart from the style init parameter.
        if (hasPaeContext()) {
            loadPaeContext();
            loadPortalStyle();
        }
    }

    /**
     * Checks for a populated PAEContext
     *
     * @return Returns true if the PAEContext is populated, otherwise false
     */
    private boolean hasPaeContext() {
        if (this.session != null && this.session.getAttribute("paeCtx") != null) {
            return true;
        }
        return false;
    }

    /**
     * Private method for initialising the broker
     */
    private void initBroker() {
        if (this.broker != null) {
            return;
        }
        this.broker = BrokerFactory.getBroker();
    }

    /**
     * Private method for loading the PAEContext
     */
    private void loadPaeContext() {
        // Once both are set, they are never re-read from the session or broker.
        if (this.paeCtx != null && this.baseDN != null) {
            return;
        }

        this.paeCtx = (PAEContext) this.session.getAttribute("paeCtx");
        this.baseDN = this.broker.getBaseDN();
    }

    /**
     * Private method for loading the current user's portal style These are loaded from the user's groups and some fall-back options
     *
     * @throws NamingException
     */
    private void loadPortalStyle() throws NamingException {
        // Cached once all three are set. style may already hold the init parameter, but userGroups
        // starts null, so the first pass always runs.
        if (this.portalDN != null && this.style != null && this.userGroups != null) {
            return;
        }

        // e.g. portalName "portal" and baseDN "dc=corp,dc=local" give "cn=portal, ou=Applications,
        // dc=corp,dc=local".
        this.portalDN = "cn=" + this.portalName + ", ou=Applications, " + this.baseDN;

        final String[] attrs = {"pae-PortalStyle"};

        final Attributes portalAttrs = this.broker.getAttributes(paeCtx, this.portalDN, attrs);

        this.userGroups = this.broker.getUserGroups(paeCtx);

        // Adds the user's own DN to the list the broker returned, so a style can be granted to the
        // user directly as well as through a group.
        this.userGroups.add(this.paeCtx.getUserDN());

        this.allowedStyles = new HashSet();

        if (this.styles != null && this.styles.size() > 0) {
            for (final Iterator it = this.styles.values().iterator(); it.hasNext(); ) {
                final PortalStyle pStyle = (PortalStyle) it.next();
                if (pStyle.isAllowedFor(userGroups)) {
                    this.allowedStyles.add(pStyle);
                }
            }
        }

        final Attribute portalStyleAttr = portalAttrs.get("pae-PortalStyle");
        if (portalStyleAttr != null && portalStyleAttr.size() > 0) {
            // A style from the directory attribute replaces the init parameter; without one the
            // style becomes "default", and selectStyle may still replace either.
            this.style = (String) portalStyleAttr.get(0);
        } else {
            this.style = "default";
        }

        this.selectStyle();
    }

    /**
     * Returns the Broker object from this PortalContext Calls the load() method to ensure all is initialised
     *
     * @return Broker instance
     * @throws NamingException
     */
    public final Broker getBroker() throws NamingException {
        // Each getter runs load(); the guards above make repeat calls return cached values without
        // further directory lookups.
        this.load();
        return this.broker;
    }

    /**
     * Returns the PAEContext object from this PortalContext Calls the load() method to ensure all is initialised
     *
     * @return A populated PAEContext object
     * @throws NamingException
     */
    public final PAEContext getPaeCtx() throws NamingException {
        this.load();
        return this.paeCtx;
    }

    /**
     * Return the dn of the current portal config
     *
     * @return DN of portal config
     * @throws NamingException
     */
    public final String getPortalDN() throws NamingException {
        this.load();
        return this.portalDN;
    }

    /**
     * Returns the current Portal Style
     *
     * @return String representing the current Portal Style
     * @throws NamingException
     */
    public final String getStyle() throws NamingException {
        this.load();
        return this.style;
    }

    /**
     * Falls back to the first allowed style, or "default", when the current style is not allowed
     */
    private void selectStyle() {
        // The current style survives only if its PortalStyle is allowed for the user. Otherwise
        // the first allowed style is used, and since allowedStyles is a HashSet, which one is
        // first is not defined. With no allowed style the result is "default".
        final PortalStyle currentStyle = this.styles == null ? null : (PortalStyle) this.styles.get(style);

        if (this.allowedStyles == null || currentStyle == null || !this.allowedStyles.contains(currentStyle)) {
            if (this.allowedStyles != null && this.allowedStyles.size() > 0) {
                final PortalStyle defStyle = (PortalStyle) this.allowedStyles.iterator().next();
                this.style = defStyle.id;
            } else {
                this.style = "default";
            }
        }
    }

    public final Map getStyles() {
        return this.styles;
    }

}
