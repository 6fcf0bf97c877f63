/*
 * Exercises the reflective dispatcher without a web server. A dynamic proxy implements the servlet
 * request interface and answers only with a URI and a body, and the engine's answer is read back
 * as a string. One test checks a successful Get, including which binding class the id was built
 * into. The other checks how a service fault, a missing mandatory argument and an unknown service
 * come out as exceptions.
 */
package com.solbevo.vdi.vlsi.rest.reflect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.fault.InvalidArgument;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.binding.vdi.utils.AdvancedSettings;
import com.solbevo.vdi.vlsi.rest.exceptions.IllegalUrlException;
import com.solbevo.vdi.vlsi.rest.exceptions.ViewServiceFaultException;
import com.solbevo.vdi.vlsi.rest.service.ServiceResponse;
import com.solbevo.vdi.vlsi.rest.service.impl.HttpServiceMessageBuilder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.http.MediaType;

/**
 * A REST call found by its URL among the Spring service beans, its JSON body turned into typed
 * arguments (entity ids into their binding classes) and the answer written back as JSON.
 */
class VlsiReflectEngineTest {

   /** A service bean as the server registers them: a managed interface on a managed object. */
   static class Settings extends ManagedObjectBase implements AdvancedSettings {
      Settings() {
         super(new ManagedObjectReference("AdvancedSettings", "AdvancedSettings"));
      }

      @Override
      public void get(EntityId id, String[] keys, Future<MapEntry[]> future) {
         // Echoes what the engine built: the id string, the simple name of the class the JSON id
         // became, and the number of keys.
         future.set(new MapEntry[] { new MapEntry("id", id.getId()), new MapEntry("type", id.getClass().getSimpleName()),
               new MapEntry("keys", keys.length) });
      }

      @Override
      public void set(EntityId id, MapEntry[] values, Future<Void> future) {
         // Fails through the future, which the engine reports as a fault exception whose cause is
         // this InvalidArgument.
         future.setException(new InvalidArgument("Settings are read-only", "values"));
      }

      @Override
      public void perform(EntityId id, String operationName, MapEntry[] parameters, Future<Object> future) {
         future.set(operationName);
      }
   }

   private static VlsiReflectEngine engine;

   @BeforeAll
   static void services() {
      GenericApplicationContext ctx = new GenericApplicationContext();
      ctx.registerBean("advancedSettings", Settings.class, Settings::new);
      ctx.refresh();
      // Built from a refreshed context so the registered bean can be found; init runs once before
      // any call.
      engine = new VlsiReflectEngine(ctx);
      engine.init();
   }

   private static String call(String uri, String body) throws Exception {
      // Only getRequestURI and getReader give values and every other method returns null. A proxy
      // returning null for a primitive return type throws, so any further request method the
      // engine calls may need a case here.
      HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(VlsiReflectEngineTest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
               switch (method.getName()) {
                  case "getRequestURI": return uri;
                  case "getReader": return new BufferedReader(new StringReader(body));
                  default: return null;
               }
            });
      ServiceResponse response = HttpServiceMessageBuilder.buildResponse(MediaType.APPLICATION_JSON);
      // The response builder collects what the engine writes, and getStringResponse then gives the
      // serialized answer.
      engine.invokeService(HttpServiceMessageBuilder.buildRequest(request, MediaType.APPLICATION_JSON), response,
            new VlsiInvocation(null));
      return response.getStringResponse();
   }

   @Test
   void callIsAnsweredByTheServiceBean() throws Exception {
      String answer = call("/view-vlsi/rest/v1/AdvancedSettings/Get", "{\"id\":\"Farm/ZmFybTE\",\"keys\":[\"a\",\"b\"]}");
      // The entries come out as one JSON object in their order, and the key count stays a number.
      assertEquals("{\"id\":\"Farm/ZmFybTE\",\"type\":\"FarmIdImpl\",\"keys\":2}", answer);
   }

   @Test
   void faultsAndBadCallsAreRefused() {
      ViewServiceFaultException fault = assertThrows(ViewServiceFaultException.class,
            () -> call("/view-vlsi/rest/v1/advancedsettings/set", "{\"values\":{\"x\":1}}"));
      assertTrue(fault.getCause() instanceof InvalidArgument);
      // keys is a mandatory parameter of Get
      assertThrows(InvalidArgument.class, () -> call("/view-vlsi/rest/v1/advancedsettings/get", "{\"id\":\"Farm/ZmFybTE\"}"));
      // An unknown service segment fails on the URL itself, whatever the body holds.
      assertThrows(IllegalUrlException.class, () -> call("/view-vlsi/rest/v1/nosuchservice/get", "null"));
   }
}
