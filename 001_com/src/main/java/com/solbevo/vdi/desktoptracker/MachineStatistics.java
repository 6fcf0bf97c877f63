/*
 * Tallies machines handed to process one at a time into counters, which toString renders as one
 * summary line and reset zeroes for a fresh pass. Every machine adds to the total, and aliveness
 * is counted apart from the VM buckets. A VM lands in at most one bucket, the first that matches
 * in a fixed order of checks.
 */
package com.solbevo.vdi.desktoptracker;

public class MachineStatistics 
{
   private int totalMachineCount = 0;
   private int aliveMachinesCount = 0;
   private int vmsBeingClonedCount = 0;
   private int vmsInCloningErrorCount = 0;
   private int vmsAvailableCount = 0;
   private int vmsSuspendedCount = 0;
   private int vmsInuseCount = 0;
   private int vmsBeingdeletedCount = 0;
   private int vmsMissingCount = 0;
   private int vmsInErrorCount = 0;
   
   /**
    * The if-else order decides the bucket, so a VM that is both available and has active sessions
    * counts only as available. A VM that matches no check adds to no VM bucket, so the bucket
    * counts can sum to less than the total. A machine that is not a VM adds only to the total and,
    * if alive, to the alive count.
    */
   void process(final MachineInformation mi)
   {
      ++totalMachineCount;
      if (mi.isAlive())
      {
         ++aliveMachinesCount;
      }
      if (mi instanceof VmInformation)
      {
         final VmInformation vi = (VmInformation) mi;
         if (vi.isBeingCloned())
         {
            ++vmsBeingClonedCount;
         }
         else if (vi.isCloningError())
         {
            ++vmsInCloningErrorCount;
         }
         else if (vi.isAvailable())
         {
            ++vmsAvailableCount;
         }
         else if (vi.isSuspended())
         {
            ++vmsSuspendedCount;
         }
         else if (vi.getActiveSessions() > 0)
         {
            ++vmsInuseCount;
         }
         else if (vi.isDeleting())
         {
            ++vmsBeingdeletedCount;
         }
         else if (vi.isMissing())
         {
            ++vmsMissingCount;
         }
         else if (vi.isInError() || vi.isArchiveError())
         {
            ++vmsInErrorCount;
         }
      }
   }
   
   /**
    * Call this before processing the full set of machines again; without it the counts from the
    * earlier pass add to the new ones.
    */
   void reset()
   {
      totalMachineCount = 0;
      aliveMachinesCount = 0;
      vmsBeingClonedCount = 0;
      vmsInCloningErrorCount = 0;
      vmsAvailableCount = 0;
      vmsSuspendedCount = 0;
      vmsInuseCount = 0;
      vmsBeingdeletedCount = 0;
      vmsMissingCount = 0;
      vmsInErrorCount = 0;
   }
   
   /**
    * Each counter appears as a label and value pair, comma separated, in field order.
    */
   @Override
   public String toString()
   {
      final StringBuilder sb = new StringBuilder();
      sb.append("TOTAL MACHINES: ")
         .append(totalMachineCount)
         .append(", MACHINES ALIVE: ")
         .append(aliveMachinesCount)
         .append(", VMS BEING CLONED: ")
         .append(vmsBeingClonedCount)
         .append(", VMS IN CLONING ERROR: ")
         .append(vmsInCloningErrorCount)
         .append(", VMS AVAILABE: ")
         .append(vmsAvailableCount)
         .append(", VMS SUSPENDED: ")
         .append(vmsSuspendedCount)
         .append(", VMS IN-USE: ")
         .append(vmsInuseCount)
         .append(", VMS DELETING: ")
         .append(vmsBeingdeletedCount)
         .append(", VMS MISSING: ")
         .append(vmsMissingCount)
         .append(", VMS IN ERROR: ")
         .append(vmsInErrorCount);
      return sb.toString();
   }
}
