package com.solbevo.vdi.vlsi.rest.json;

import com.google.gson.GsonBuilder;
import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vim.binding.vmodl.Binary;

import java.util.Calendar;

/**
 * Builds the Gson set-up shared by REST requests and answers: entity ids as their id strings,
 * calendars as milliseconds, binaries as byte arrays and exceptions as fault objects.
 */
public class GsonBuilderFactory {

   /**
    * A new builder on each call, so callers may add their own adapters. The entity id
    * implementation adapter is registered after the interface one and so wins for
    * implementation classes.
    */
   public static GsonBuilder getCommonGsonBuilder() {
      return new GsonBuilder()
            .registerTypeHierarchyAdapter(EntityId.class, new EntityIdAdapter())
            .registerTypeHierarchyAdapter(EntityIdImpl.class, new EntityIdImplAdapter())
            .registerTypeHierarchyAdapter(Calendar.class, new CalendarAdapter())
            .registerTypeHierarchyAdapter(Binary.class, new BinaryAdapter())
            .registerTypeHierarchyAdapter(Exception.class, new ExceptionAdapter());
   }
}
