package net.calvero.modules.securid;

import com.solbevo.vdi.logger.Logger;
import com.rsa.authagent.authapi.AuthSession;

import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.io.Serializable;

/**
 * Handles the persistence of an RSA session (uses AuthSession)
 */
public class SecurIDHandler3 implements HttpSessionBindingListener, Serializable {

    /**
     * SERIALIZATION VERSION UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * LOGGING
     */
    private static final Logger logger = Logger.getLogger(SecurIDHandler3.class);

    /**
     * USER SESSION
     */
    private AuthSession userSession = null;

    /**
     * USERNAME
     */
    private String user = null;

    /**
     * CURRENT STATE OF THE SECURID EXCHANGE
     */
    private SecurIDState state = SecurIDState.PLEASE_LOGON;

    /**
     * FLAG TO INDICATE NEXT STEP IS CHECK IF NEW PIN ACCEPTED
     */
    private boolean afterPinAccepted = false;

    /**
     * SECUREID PIN MODE
     **/
    private String pinMode = null;

    /**
     * SYSTEM GENERATED PIN
     */
    private String systemPin = null;

    /**
     * PIN LAST MESSAGE
     */
    private String pinMessage = null;

    /**
     * MAX PIN LENGTH
     */
    private int maxPinLength = -1;

    /**
     * MIN PIN LENGTH
     */
    private int minPinLength = -1;

    /**
     * DO WE SUPPORT ALPHANUMERIC
     */
    private boolean isAlpha = false;

    /**
     * Setup object
     *
     * @param user        Associated username
     * @param userSession SecurID session
     * @param state       Initial state
     */
    public SecurIDHandler3(final String user, final AuthSession userSession, final SecurIDState state) {
        // Stores the caller's user, AuthSession and state as given. The state here replaces the
        // PLEASE_LOGON default, and every PIN field keeps its unset value (null, -1 or false)
        // until its setter is called.
        this.user = user;
        this.userSession = userSession;
        this.state = state;
    }

    /**
     * Sets the current state
     *
     * @param state New state
     */
    public final void setState(final SecurIDState state) {
        this.state = state;
    }

    /**
     * Returns the username associated with this session
     *
     * @return Username associated with SecurID session
     */
    public final String getUser() {
        return this.user;
    }

    public final String getPinMode() {
        return this.pinMode;
    }

    public final void setPinMode(final String ipinMode) {
        this.pinMode = ipinMode;
    }

    /**
     * Returns the AuthSession
     *
     * @return AuthSession used for persistence
     */
    public final AuthSession getUserSession() {
        return this.userSession;
    }

    /**
     * Returns the state of this SecurID object
     *
     * @return State of SecurID object
     */
    public final SecurIDState getState() {
        return this.state;
    }

    /**
     * @brief Called when object is bound (nothing happens here)
     **/
    @Override
    public void valueBound(final HttpSessionBindingEvent event) {
        // nothing bound here
    }

    /**
     * Called when the session is unbound
     * Used to close persistence when session is unbound
     *
     * @param event Session binding event
     */
    @Override
    public void valueUnbound(final HttpSessionBindingEvent event) {
        // Runs when this object is removed from the HTTP session or the session is invalidated.
        // Closing the AuthSession here ties its lifetime to the HTTP session; with a null session
        // nothing happens.
        if (this.userSession != null) {
            try {
                // Any failure from close is swallowed so that unbinding always completes. The
                // debug line is only reached when close succeeds.
                this.userSession.close();
                logger.debug("Closed securID connection");
            } catch (final Exception e) {
                // ignored
            }
        }
    }

    public final String getSystemPin() {
        return systemPin;
    }

    public final void setSystemPin(final String isystemPin) {
        this.systemPin = isystemPin;
    }

    public final boolean isAfterPinAccepted() {
        return afterPinAccepted;
    }

    /**
     * Only stored here; nothing in this class reads the flag or changes the state because of it.
     */
    public final void setAfterPinAccepted(final boolean iafterPinAccepted) {
        this.afterPinAccepted = iafterPinAccepted;
    }

    /**
     * No range check is made; -1 remains the "not yet known" value, and nothing stops the minimum
     * from exceeding the maximum.
     */
    public final void setMaxPinLength(final int maxPl) {
        this.maxPinLength = maxPl;

    }

    public final int getMaxPinLength() {
        return maxPinLength;
    }

    public final void setMinPinLength(final int minPl) {
        this.minPinLength = minPl;
    }

    public final int getMinPinLength() {
        return minPinLength;
    }

    public final void setAlpha(final boolean b) {
        this.isAlpha = b;

    }

    public final boolean isAlpha() {
        return isAlpha;
    }

}
