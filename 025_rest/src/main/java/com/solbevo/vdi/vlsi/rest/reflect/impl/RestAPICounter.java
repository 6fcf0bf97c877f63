/*
 * Process-wide tally of REST calls per service and method pair, held in one shared instance;
 * VlsiInvocation increments it, and getRestMap returns the live map.
 */
package com.solbevo.vdi.vlsi.rest.reflect.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.shibboleth.utilities.java.support.collection.Pair;

public class RestAPICounter {

   private static final RestAPICounter SINGLETON = new RestAPICounter();
   private final Map<Pair<String, String>, AtomicInteger> restMap = new ConcurrentHashMap<>();


   private RestAPICounter() {
   }


   public static RestAPICounter getInstance() {
      return SINGLETON;
   }


   public Map<Pair<String, String>, AtomicInteger> getRestMap() {
      return restMap;
   }


   @SuppressWarnings({ "rawtypes", "unchecked" })
   public final void incrementCounter(Pair serviceMethodPair) {
      // computeIfAbsent makes creating the counter atomic, so concurrent first calls for a pair
      // share one AtomicInteger.
      restMap.computeIfAbsent(serviceMethodPair, k -> new AtomicInteger()).incrementAndGet();
   }

}
