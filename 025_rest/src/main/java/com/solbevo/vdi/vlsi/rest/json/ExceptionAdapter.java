/*
 * Serializes exceptions to a JSON object with message, name and category, followed by each
 * non-constant field the exception's own class declares. A ViewServiceFaultException is replaced
 * by its cause and tagged SERVICE_EXCEPTION; anything else is SYSTEM_EXCEPTION. Field values that
 * are themselves exceptions go through this same adapter, so nested exceptions keep the same
 * shape.
 */
package com.solbevo.vdi.vlsi.rest.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.solbevo.vdi.vlsi.binding.vdi.fault.UnexpectedFault;
import com.solbevo.vdi.vlsi.rest.exceptions.ViewServiceFaultException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExceptionAdapter implements JsonSerializer<Exception> {
    
    /**
     * Fields skipped during serialization: those declared by Exception itself, plus
     * causeStackTrace of UnexpectedFault.
     */
    private static List<Field> excludeFields = new ArrayList<Field>(
            Arrays.asList(Exception.class.getDeclaredFields()));
    
    static {
        // If causeStackTrace cannot be found, the failure is ignored and only Exception's own
        // fields are excluded.
        try {
            excludeFields.add(UnexpectedFault.class.getDeclaredField("causeStackTrace"));
        } catch (Exception e) {
        }
    }
    
    /**
     * A field is skipped only when it is both static and final; a static field that is not final
     * is still written.
     */
    private boolean isFinalStatic(Field field) {
        if (!Modifier.isStatic(field.getModifiers())) {
            return false;
        }
        if (!Modifier.isFinal(field.getModifiers())) {
            return false;
        }
        return true;
    }
    
    public static final int SERVICE_EXCEPTION = 1;
    public static final int SYSTEM_EXCEPTION = 2;
    
    private int category = SYSTEM_EXCEPTION;
    
    @Override
    public JsonElement serialize(Exception exception, Type type, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        int category = SYSTEM_EXCEPTION;
        // Hide the VL default RuntimeException for the External interfaces
        if (exception instanceof ViewServiceFaultException) {
            category = SERVICE_EXCEPTION;
            if (exception.getCause() != null) {
                exception = (Exception) exception.getCause();
            }
        }
        
        // To avoid unexpected null pointer exception when display the exception
        String errorMessage = exception.getMessage() != null ? exception.getMessage() : "";
        jsonObject.add("message",
                new JsonPrimitive(errorMessage));
        // name holds the fully qualified class name of the exception actually written, after any
        // unwrapping.
        jsonObject.add("name",
                new JsonPrimitive(exception.getClass().getName()));
        jsonObject.add("category", new JsonPrimitive(category));
        GsonBuilder gsonBuilder = new GsonBuilder().registerTypeHierarchyAdapter(Exception.class,
                this);
        
        Gson gson = gsonBuilder.create();
        // getDeclaredFields covers only fields of the runtime class itself, not those of its
        // superclasses.
        Field[] fields = exception.getClass().getDeclaredFields();
        try {
            for (Field field : fields) {
                if (isFinalStatic(field)) {
                    continue;
                }
                if (excludeFields.contains(field)) {
                    continue;
                }
                // setAccessible lets private fields of the exception be read.
                field.setAccessible(true);
                Object fieldValue = null;
                fieldValue = field.get(exception);
                
                // todo: how about an array of exceptions??
                if (fieldValue instanceof Exception) {
                    jsonObject.add(field.getName(), gson.toJsonTree(fieldValue));
                } else {
                    jsonObject.add(field.getName(), context.serialize(fieldValue));
                }
            }
            return jsonObject;
        } catch (Exception e) {
            return jsonObject;
        }
    }
}
