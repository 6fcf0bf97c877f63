/*
 * Holds one vSAN storage policy as a name plus four integer settings, made either from the values
 * directly or by parsing the name=value string kept in LDAP. getADAMStringRepresentation writes
 * the same five keys that the parsing constructor reads. toRules hands the four numbers, but not
 * the name, to a storage policy profile as strings. equals, hashCode and toString cover all five
 * values, and no field changes after construction.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A vSAN storage policy the broker uses for one kind of VM file, as LDAP stores it:
 * "name=...;stripeWidth=...;hostFailuresToTolerate=...;proportionalCapacity=...;cacheReservation=...".
 */
public class VsanPolicySpec extends NameValuePairAttribute {

   private static final String NAME = "name";
   private static final String STRIPE_WIDTH = "stripeWidth";
   private static final String FAILURES_TO_TOLERATE = "hostFailuresToTolerate";
   private static final String PROPORTIONAL_CAPACITY = "proportionalCapacity";
   private static final String CACHE_RESERVATION = "cacheReservation";

   private final String name;
   private final int stripeWidth;
   private final int hostFailuresToTolerate;
   private final int proportionalCapacity;
   private final int cacheReservation;

   /**
    * Takes the values as given, with no check of range or of the name.
    */
   public VsanPolicySpec(String name, int stripeWidth, int hostFailuresToTolerate, int proportionalCapacity,
         int cacheReservation) {
      this.name = name;
      this.stripeWidth = stripeWidth;
      this.hostFailuresToTolerate = hostFailuresToTolerate;
      this.proportionalCapacity = proportionalCapacity;
      this.cacheReservation = cacheReservation;
   }

   /**
    * Parses the LDAP form; a missing number counts as 0.
    *
    * @throws IllegalArgumentException when the name is missing or a number is not one
    */
   public VsanPolicySpec(String ldapString) {
      HashMap<String, String> pairs = parseAttributeValue(ldapString);
      String n = pairs.get(NAME);
      // The name is the only required key: an empty name is rejected just like a missing one,
      // while every number may be left out.
      if (n == null || n.isEmpty()) {
         throw new IllegalArgumentException("vSAN policy without name: " + ldapString);
      }
      this.name = unescapeSpecial(n);
      this.stripeWidth = number(pairs, STRIPE_WIDTH);
      this.hostFailuresToTolerate = number(pairs, FAILURES_TO_TOLERATE);
      this.proportionalCapacity = number(pairs, PROPORTIONAL_CAPACITY);
      this.cacheReservation = number(pairs, CACHE_RESERVATION);
   }

   private static int number(Map<String, String> pairs, String key) {
      String v = pairs.get(key);
      // The value is trimmed before parsing, so "stripeWidth= 2" gives 2, but "two" throws
      // NumberFormatException, which is the IllegalArgumentException the constructor documents.
      return v == null || v.isEmpty() ? 0 : Integer.parseInt(v.trim());
   }

   public String getName() {
      return name;
   }

   public int getStripeWidth() {
      return stripeWidth;
   }

   public int getHostFailuresToTolerate() {
      return hostFailuresToTolerate;
   }

   public int getProportionalCapacity() {
      return proportionalCapacity;
   }

   public int getCacheReservation() {
      return cacheReservation;
   }

   /**
    * @return the policy's rules, as a storage policy profile takes them
    */
   public Map<String, String> toRules() {
      // LinkedHashMap keeps the rules in this fixed key order for the profile.
      Map<String, String> rules = new LinkedHashMap<>();
      rules.put(STRIPE_WIDTH, Integer.toString(stripeWidth));
      rules.put(FAILURES_TO_TOLERATE, Integer.toString(hostFailuresToTolerate));
      rules.put(PROPORTIONAL_CAPACITY, Integer.toString(proportionalCapacity));
      rules.put(CACHE_RESERVATION, Integer.toString(cacheReservation));
      return rules;
   }

   public String getADAMStringRepresentation() {
      StringBuilder sb = new StringBuilder();
      // Only the name goes through escapeSpecial; the numbers are written as they are. The parser
      // looks each key up by name, so the order written here does not matter for reading back.
      appendNVP(sb, NAME, escapeSpecial(name));
      appendNVP(sb, STRIPE_WIDTH, stripeWidth);
      appendNVP(sb, FAILURES_TO_TOLERATE, hostFailuresToTolerate);
      appendNVP(sb, PROPORTIONAL_CAPACITY, proportionalCapacity);
      appendNVP(sb, CACHE_RESERVATION, cacheReservation);
      return sb.toString();
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof VsanPolicySpec)) {
         return false;
      }
      VsanPolicySpec s = (VsanPolicySpec) o;
      return name.equals(s.name) && stripeWidth == s.stripeWidth && hostFailuresToTolerate == s.hostFailuresToTolerate
            && proportionalCapacity == s.proportionalCapacity && cacheReservation == s.cacheReservation;
   }

   @Override
   public int hashCode() {
      // Hashes the same five fields that equals compares, so equal specs always get equal hash
      // codes.
      return Objects.hash(name, stripeWidth, hostFailuresToTolerate, proportionalCapacity, cacheReservation);
   }

   @Override
   public String toString() {
      // Logs and messages therefore show the same string that LDAP stores.
      return getADAMStringRepresentation();
   }
}
