package com.solbevo.vdi.vlsi.rest.authentication;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The authenticators of the REST API in the order they are tried: the smart card certificate
 * first (it also reports the certificate mode on every login), then the JSON credentials.
 */
public class AuthenticatorFactory {

   public static List<Authenticator> getAuthenticators() {
      return Collections.unmodifiableList(Arrays.asList(new CertificateAuthenticator(), new JsonAuthenticator()));
   }
}
