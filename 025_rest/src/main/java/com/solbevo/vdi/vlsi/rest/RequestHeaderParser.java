package com.solbevo.vdi.vlsi.rest;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.rest.converter.MessageConverterManager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.util.MimeTypeUtils;

/**
 * Reads the content negotiation headers of a REST request.
 */
public class RequestHeaderParser {

   private static final Logger log = Logger.getLogger(RequestHeaderParser.class);

   private final HttpServletRequest request;

   public RequestHeaderParser(HttpServletRequest request) {
      this.request = request;
   }

   /**
    * The media type to answer in: the first accepted type, by quality and then specificity, that
    * a message converter writes. A request without Accept takes any type. Null when no converter
    * fits or the header cannot be parsed.
    */
   public MediaType getPreferAcceptType() {
      String accept = request.getHeader("Accept");
      List<MediaType> types;
      try {
         types = new ArrayList<>(accept == null || accept.isBlank()
               ? List.of(MediaType.ALL) : MediaType.parseMediaTypes(accept));
      } catch (InvalidMediaTypeException e) {
         log.debug("Invalid Accept header: " + accept);
         return null;
      }
      MimeTypeUtils.sortBySpecificity(types);
      types.sort(Comparator.comparingDouble(MediaType::getQualityValue).reversed());
      return MessageConverterManager.selectPreferContentType(types);
   }
}
