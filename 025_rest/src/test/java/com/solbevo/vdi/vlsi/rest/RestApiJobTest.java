/*
 * Drives the REST server end to end over real HTTP. It starts the directory hosts from the shipped
 * data, lowers the global API session timeout, registers one settings bean and serves it on a free
 * port. The single test walks one cookie-keeping client through refused calls, failed logins, a
 * good login, a token-guarded call and logout, checking status codes, headers and bodies at each
 * step.
 */
package com.solbevo.vdi.vlsi.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.binding.vdi.utils.AdvancedSettings;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

import standin.Hosts;

/**
 * The REST API on Jetty, on the hosts of the launcher with the shipped directory data: an
 * administrator logs in with a password, gets the session timeout of the global settings, calls a
 * service with the session's CSRF token and logs out; calls without a session, without the token
 * or after logout, a wrong password and the login of a user holding no administrator role are
 * refused.
 */
class RestApiJobTest {

   /**
    * Shared by the whole class; started once before the test and stopped after it.
    */
   private static RestApiServer api;
   /**
    * Root URL of the API version under test, holding the port the server actually bound.
    */
   private static String base;

   /** A service bean: reads of advanced settings answer the id asked for. */
   static class Settings extends ManagedObjectBase implements AdvancedSettings {
      Settings() {
         super(new ManagedObjectReference("AdvancedSettings", "AdvancedSettings"));
      }

      /**
       * One entry keyed id, so the JSON answer is an object holding just the id that was asked
       * for.
       */
      public void get(EntityId id, String[] keys, Future<MapEntry[]> future) {
         future.set(new MapEntry[] { new MapEntry("id", id.getId()) });
      }

      public void set(EntityId id, MapEntry[] values, Future<Void> future) {
      }

      public void perform(EntityId id, String operationName, MapEntry[] parameters, Future<Object> future) {
      }
   }

   @BeforeAll
   static void start() throws Exception {
      // Port 0 lets the directory take any free port; the LDIF and account list give the users and
      // passwords the test logs in with.
      Hosts hosts = Hosts.start("--ldap-port", "0", "--ldif", "stubs/directory/adam.ldif", "--accounts",
            "stubs/directory/accounts.txt");
      // Replaced before the server starts, so login reports the 20-minute timeout as 1200 seconds.
      hosts.directory().modify("CN=Common,OU=Global,OU=Properties," + Hosts.BASE,
            new Modification(ModificationType.REPLACE, "pae-APISessionTimeout", "20"));
      GenericApplicationContext services = new GenericApplicationContext();
      services.registerBean("advancedSettings", Settings.class, Settings::new);
      // Refreshed so the bean exists before the server is handed the context.
      services.refresh();
      api = new RestApiServer("localhost", 0, services);
      // start returns the bound port, which the base URL needs because port 0 was asked for.
      base = "http://localhost:" + api.start() + "/view-vlsi/rest/v1/";
   }

   @AfterAll
   static void stop() throws Exception {
      api.stop();
   }

   /**
    * A null token leaves the CSRF header out, which is how the unauthenticated and tokenless calls
    * are made.
    */
   private static HttpResponse<String> post(HttpClient http, String path, String body, String csrf) throws Exception {
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
            .header("Accept", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
      if (csrf != null) {
         request.header("CSRFToken", csrf);
      }
      return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
   }

   @Test
   void administratorLogsInCallsAndLogsOut() throws Exception {
      // The cookie manager carries the session cookie from login to later requests, so the token
      // is checked against that same session.
      HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
      String call = "{\"id\":\"Farm/ZmFybTE\",\"keys\":[\"a\"]}";
      // No login yet, so the call is refused and the not-authenticated header is set to 1.
      HttpResponse<String> refused = post(http, "AdvancedSettings/Get", call, null);
      assertEquals(401, refused.statusCode());
      assertEquals("1", refused.headers().firstValue("X-VDM-NotAuthenticated").orElse(null));

      // First a user without an administrator role, then an administrator with a wrong password;
      // both are refused.
      assertEquals(401, post(http, "login", "{\"name\":\"alice\",\"passwd\":\"pw-alice\",\"domain\":\"CORP\"}", null).statusCode());
      assertEquals(401, post(http, "login", "{\"name\":\"admin\",\"passwd\":\"wrong\",\"domain\":\"CORP\"}", null).statusCode());

      HttpResponse<String> login = post(http, "login", "{\"name\":\"admin\",\"passwd\":\"pw-admin\",\"domain\":\"CORP\"}", null);
      assertEquals(200, login.statusCode(), login.body());
      assertTrue(login.body().contains("\"username\":\"admin\""), login.body());
      assertEquals("1200", login.headers().firstValue("X-VDM-APISessionTimeout").orElse(null));
      // The token arrives as a response header and must be sent back on each later call.
      String csrf = login.headers().firstValue("CSRFToken").orElseThrow();

      HttpResponse<String> answer = post(http, "AdvancedSettings/Get", call, csrf);
      assertEquals(200, answer.statusCode());
      assertEquals("{\"id\":\"Farm/ZmFybTE\"}", answer.body());
      // The session cookie alone is not enough: a wrong token is refused.
      assertEquals(401, post(http, "AdvancedSettings/Get", call, "forged").statusCode());

      HttpResponse<String> logout = post(http, "logout", "", csrf);
      assertEquals(200, logout.statusCode());
      assertEquals("1", logout.headers().firstValue("X-VDM-AuthenticatedSessionEnd").orElse(null));
      // The old token stops working once the session has ended.
      assertEquals(401, post(http, "AdvancedSettings/Get", call, csrf).statusCode());
   }
}
