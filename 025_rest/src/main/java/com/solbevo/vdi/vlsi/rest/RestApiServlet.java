package com.solbevo.vdi.vlsi.rest;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.rest.converter.MessageConverter;
import com.solbevo.vdi.vlsi.rest.converter.MessageConverterManager;
import com.solbevo.vdi.vlsi.rest.exceptions.ExceptionMap;
import com.solbevo.vdi.vlsi.rest.reflect.ReflectEngine;
import com.solbevo.vdi.vlsi.rest.reflect.impl.SessionRestImpl;
import com.solbevo.vdi.vlsi.rest.reflect.impl.VlsiInvocation;
import com.solbevo.vdi.vlsi.rest.service.ServiceResponse;
import com.solbevo.vdi.vlsi.rest.service.impl.HttpServiceMessageBuilder;
import com.solbevo.vdi.vlsi.rest.util.HttpMediaTypeParser;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.springframework.http.MediaType;

/**
 * Answers the API calls, /rest/v1/&lt;service&gt;/&lt;method&gt;: the body (or the URL's entity
 * parameters) becomes the method's arguments, the service bean's answer the body of the response,
 * in the media type the client accepts. A failure goes back as its JSON form with the status
 * ExceptionMap gives it. RestApiAuthFilter lets only authenticated sessions get here, but for the
 * calls it leaves open.
 */
public class RestApiServlet extends HttpServlet {
   private static final long serialVersionUID = 1L;
   private static final Logger log = Logger.getLogger(RestApiServlet.class);

   private final transient ReflectEngine engine;

   public RestApiServlet(final ReflectEngine engine) {
      this.engine = engine;
   }

   @Override
   protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
      final MediaType accept = new RequestHeaderParser(request).getPreferAcceptType();
      if (accept == null) {
         response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
         return;
      }
      // A call without a body names no content type; its arguments are read as JSON.
      final MediaType contentType = HttpMediaTypeParser.getContentType(request);
      final HttpSession httpSession = request.getSession(false);
      final SessionRestImpl restSession = httpSession == null ? null
               : (SessionRestImpl) httpSession.getAttribute(SessionRestImpl.REST_SESSION_NAME);
      String body;
      try {
         final ServiceResponse serviceResponse = HttpServiceMessageBuilder.buildResponse(accept);
         engine.invokeService(HttpServiceMessageBuilder.buildRequest(request,
                  contentType == null ? MediaType.APPLICATION_JSON : contentType), serviceResponse, new VlsiInvocation(restSession));
         body = serviceResponse.getStringResponse();
      } catch (Exception e) {
         final int status = ExceptionMap.getResponseCode(e);
         log.debug("Call " + request.getRequestURI() + " failed with " + status + ": " + e);
         final MessageConverter converter = MessageConverterManager.getConverter(MediaType.APPLICATION_JSON);
         response.setStatus(status);
         response.setContentType(MediaType.APPLICATION_JSON_VALUE);
         response.getWriter().append(converter.toString(e));
         return;
      }
      if (body == null) {
         response.setStatus(HttpServletResponse.SC_NO_CONTENT);
         return;
      }
      response.setContentType(accept.toString());
      response.getWriter().append(body);
   }

   @Override
   protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
      // Reads pass their arguments in the URL; they are answered like any call.
      doPost(request, response);
   }
}
