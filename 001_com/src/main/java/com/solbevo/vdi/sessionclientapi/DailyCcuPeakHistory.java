/*
 * Immutable record of daily peak concurrent counts from a start date; the array is copied on the
 * way in and on the way out, so no caller can change the stored counts.
 */
package com.solbevo.vdi.sessionclientapi;

import java.time.LocalDate;

public final class DailyCcuPeakHistory {

   private static final int[] EMPTY_COUNTS = {};

   private final LocalDate startDate;
   private final int[] counts;

   public DailyCcuPeakHistory(LocalDate startDate, int[] counts) {
      super();
      this.startDate = startDate;
      // Null counts become the shared empty array; cloning it is harmless because it has no
      // elements.
      this.counts = counts == null ? EMPTY_COUNTS : counts.clone();
   }

   public static DailyCcuPeakHistory empty() {
      return new DailyCcuPeakHistory(null, EMPTY_COUNTS);
   }

   public LocalDate getStartDate() {
      return startDate;
   }

   public int[] getCounts() {
      return counts.clone();
   }
}
