package com.solbevo.vdi.provider.openshift;

import com.solbevo.vdi.provider.api.auth.AuthScheme;
import com.solbevo.vdi.provider.api.auth.AuthSchemeProvider;
import com.solbevo.vdi.provider.api.model.FieldValue;
import com.solbevo.vdi.provider.openshift.utils.AuthSchemeUtil;

import java.util.List;

/**
 * Provides the Openshift Authorization support.
 */
public class OpenshiftAuthSchemeProvider implements AuthSchemeProvider {

    /**
     * One shared instance serves every caller, since the class keeps no state of its own.
     */
    private static final OpenshiftAuthSchemeProvider INSTANCE = new OpenshiftAuthSchemeProvider();

    // Private constructor to prevent instantiation
    private OpenshiftAuthSchemeProvider() {
    }

    /**
     * This method is used to determine which authentication scheme(s) are
     * supported by a Openshift provider.
     *
     * @param providerSettings the request context, which is not used here
     * @return the supported authentication schemes along with the necessary metadata.
     */
    @Override
    public List<AuthScheme> getSupportedAuthSchemes(FieldValue providerSettings) {
        // When the utility returns null, this falls back to a single username/password scheme, so
        // the result is never null.
        List<AuthScheme> authSchemes = AuthSchemeUtil.buildMultipleAuthSchemes(OpenshiftConstants.PROVIDER_DEFAULT_AUTH_TYPES);
        //If authSchemes is null then return username and password as auth scheme
        return authSchemes != null ? authSchemes : List.of(AuthSchemeUtil.buildUsernamePasswordAuthScheme());
    }

    public static OpenshiftAuthSchemeProvider getOpenshiftAuthSchemeProvider() {
        return INSTANCE;
    }

}
