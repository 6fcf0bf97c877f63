package com.solbevo.vdi.vcsupport25;

import java.util.Map;
import java.util.TreeMap;

/**
 * The machine identity the broker hands to a VM's agent through the "machine.id" extra config
 * entry: named values such as "vdi.broker.itemDn" and "vdi.broker.brokers". Its text form is
 * "name=value" pairs joined by ';', with '\', ';' and '=' inside names and values escaped by '\'.
 */
public class MachineId {

   private final Map<String, String> values = new TreeMap<>();

   public MachineId() {
   }

   /**
    * Parses the text form; null or empty text gives an empty identity.
    */
   public MachineId(String text) {
      if (text == null || text.isEmpty()) {
         return;
      }
      StringBuilder name = new StringBuilder();
      StringBuilder value = new StringBuilder();
      StringBuilder current = name;
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c == '\\' && i + 1 < text.length()) {
            current.append(text.charAt(++i));
         } else if (c == '=' && current == name) {
            current = value;
         } else if (c == ';') {
            addPair(name, value);
            name = new StringBuilder();
            value = new StringBuilder();
            current = name;
         } else {
            current.append(c);
         }
      }
      addPair(name, value);
   }

   private void addPair(StringBuilder name, StringBuilder value) {
      if (name.length() > 0) {
         values.put(name.toString(), value.toString());
      }
   }

   public String get(String name) {
      return values.get(name);
   }

   public boolean getBool(String name) {
      return Boolean.parseBoolean(values.get(name));
   }

   public boolean containsKey(String name) {
      return values.containsKey(name);
   }

   /**
    * Sets the value; null stands for the empty text.
    */
   public void put(String name, String value) {
      values.put(name, value == null ? "" : value);
   }

   public void put(String name, boolean value) {
      put(name, Boolean.toString(value));
   }

   public void put(String name, int value) {
      put(name, Integer.toString(value));
   }

   public void put(String name, long value) {
      put(name, Long.toString(value));
   }

   /**
    * @return true when the other identity holds every value of this one, the same; it may hold
    *         more
    */
   public boolean equivalent(MachineId other) {
      if (other == null) {
         return false;
      }
      for (Map.Entry<String, String> e : values.entrySet()) {
         if (!e.getValue().equals(other.values.get(e.getKey()))) {
            return false;
         }
      }
      return true;
   }

   /**
    * @return a new identity with this one's values, overwritten by the other's where both have one
    */
   public MachineId merge(MachineId other) {
      MachineId result = new MachineId();
      result.values.putAll(values);
      if (other != null) {
         result.values.putAll(other.values);
      }
      return result;
   }

   private static String escape(String s) {
      return s.replace("\\", "\\\\").replace(";", "\\;").replace("=", "\\=");
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, String> e : values.entrySet()) {
         if (sb.length() > 0) {
            sb.append(';');
         }
         sb.append(escape(e.getKey())).append('=').append(escape(e.getValue()));
      }
      return sb.toString();
   }
}
