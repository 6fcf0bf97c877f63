package com.solbevo.vdi.vlsi.rest.util;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;

/**
 * Reads the media type of a request body.
 */
public class HttpMediaTypeParser {

   /**
    * The request's Content-Type, or null when it is missing or cannot be parsed.
    */
   public static MediaType getContentType(HttpServletRequest request) {
      String contentType = request.getContentType();
      if (contentType == null || contentType.isBlank()) {
         return null;
      }
      try {
         return MediaType.parseMediaType(contentType);
      } catch (InvalidMediaTypeException e) {
         return null;
      }
   }
}
