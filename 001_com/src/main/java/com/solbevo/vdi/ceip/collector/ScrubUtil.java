package com.solbevo.vdi.ceip.collector;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scrubbers that make values safe to send in CEIP records, and helpers to fill record bodies.
 * A scrubber maps null to null; the hash and path scrubbers scrub each element of a map,
 * collection or array in turn.
 */
public final class ScrubUtil
{
   private ScrubUtil()
   {
   }

   /**
    * Turns a value into the form that may be sent.
    */
   public interface IScrubber
   {
      Object scrub(Object value);
   }

   /** Sends the value as it is. */
   private static final IScrubber NULL_SCRUBBER = new IScrubber()
   {
      @Override
      public Object scrub(final Object value)
      {
         return value;
      }
   };

   /** Sends only the one-way hash of the value's text. */
   private static final IScrubber HASH_SCRUBBER = new ContainerScrubber()
   {
      @Override
      Object scrubOne(final Object value)
      {
         return hash(value.toString());
      }
   };

   /** Keeps a path's shape and file extension, and hashes every name in it. */
   private static final IScrubber PATH_SCRUBBER = new ContainerScrubber()
   {
      @Override
      Object scrubOne(final Object value)
      {
         return scrubPath(value.toString());
      }
   };

   /**
    * Scrubber that goes into maps, collections and arrays and scrubs each leaf value.
    */
   private abstract static class ContainerScrubber implements IScrubber
   {
      abstract Object scrubOne(Object value);

      @Override
      public Object scrub(final Object value)
      {
         if (value == null)
         {
            return null;
         }
         if (value instanceof Map)
         {
            final Map<Object, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet())
            {
               result.put(entry.getKey(), scrub(entry.getValue()));
            }
            return result;
         }
         if (value instanceof Collection)
         {
            final List<Object> result = new ArrayList<>();
            for (Object item : (Collection<?>)value)
            {
               result.add(scrub(item));
            }
            return result;
         }
         if (value.getClass().isArray())
         {
            final List<Object> result = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++)
            {
               result.add(scrub(Array.get(value, i)));
            }
            return result;
         }
         return scrubOne(value);
      }
   }

   public static IScrubber getNullScrubber()
   {
      return NULL_SCRUBBER;
   }

   public static IScrubber getHashScrubber()
   {
      return HASH_SCRUBBER;
   }

   public static IScrubber getPathScrubber()
   {
      return PATH_SCRUBBER;
   }

   /**
    * @return the SHA-256 hash of the text as lower-case hex; null for null
    */
   public static String hash(final String text)
   {
      if (text == null)
      {
         return null;
      }
      try
      {
         final byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
         final StringBuilder sb = new StringBuilder(digest.length * 2);
         for (byte b : digest)
         {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
         }
         return sb.toString();
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new IllegalStateException("SHA-256 not available", e);
      }
   }

   /**
    * Hashes each name of the path, keeping the separators, a drive prefix such as "C:" and the
    * extension of the last name: "C:\Users\bob\a.txt" keeps the form "C:\h1\h2\h3.txt".
    */
   static String scrubPath(final String path)
   {
      final StringBuilder sb = new StringBuilder();
      final StringBuilder name = new StringBuilder();
      int start = 0;
      if (path.length() >= 2 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0)))
      {
         sb.append(path, 0, 2);
         start = 2;
      }
      for (int i = start; i < path.length(); i++)
      {
         final char c = path.charAt(i);
         if (c == '/' || c == '\\')
         {
            sb.append(scrubName(name.toString(), false)).append(c);
            name.setLength(0);
         }
         else
         {
            name.append(c);
         }
      }
      return sb.append(scrubName(name.toString(), true)).toString();
   }

   private static String scrubName(final String name, final boolean last)
   {
      if (name.isEmpty())
      {
         return name;
      }
      final int dot = last ? name.lastIndexOf('.') : -1;
      if (dot > 0)
      {
         return hash(name.substring(0, dot)) + name.substring(dot);
      }
      return hash(name);
   }

   /**
    * Puts the scrubbed value under name. A null value, or one that scrubs to null, is left out.
    */
   public static void addProp(final Map<String, Object> props, final Object value, final String name, final IScrubber scrubber)
   {
      if (value == null)
      {
         return;
      }
      final Object scrubbed = scrubber.scrub(value);
      if (scrubbed != null)
      {
         props.put(name, scrubbed);
      }
   }

   /**
    * Splits a stored attribute value of the form "name1=value1;name2=value2" into its pairs. A
    * pair without '=' is skipped; null or empty text gives an empty map.
    */
   public static Map<String, Object> parseAttributeValue(final String value)
   {
      final Map<String, Object> pairs = new LinkedHashMap<>();
      if (value == null || value.isEmpty())
      {
         return pairs;
      }
      for (String pair : value.split(";"))
      {
         final int eq = pair.indexOf('=');
         if (eq > 0)
         {
            pairs.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
         }
      }
      return pairs;
   }
}
