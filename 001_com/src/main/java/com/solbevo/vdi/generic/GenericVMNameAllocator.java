package com.solbevo.vdi.generic;

import com.solbevo.vdi.adamwrapper.adam.AdamVMManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.commonutils.vmnameparser.ExpansionObject;
import com.solbevo.vdi.commonutils.vmnameparser.VmNameTemplateException;
import com.solbevo.vdi.commonutils.vmnameparser.VmNameTemplateParser;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Picks names for new pool VMs from the pool's name template, refilling unused indexes below the
 * highest one or continuing past it.
 */
public class GenericVMNameAllocator {

  private static final Logger log = Logger.getLogger(GenericVMNameAllocator.class);
  // Cloning starts with index of 1
  private static final int VM_INDEX_START = 1;
  private static final String VM_NAMING_ERROR = "VMNames limit reached. Cannot create ";
  // Option key for fixed-length number expansion.
  private static final String FIXED_VM_NAME_PREFIX = "fixed";
  /**
   * vmNames and maxVmIndex are refreshed by every allocateVmName call and shared with its helpers.
   */
  private VmNameTemplateParser vntp;
  private List<ExpansionObject> expansionObjects = null;
  private final PoolInformation poolInfo;
  private int maxVmIndex;
  private Set<String> vmNames;
  private GenericController controller;
  
  public GenericVMNameAllocator(GenericController controller, PoolInformation poolInfo) throws VmNameTemplateException{
    this.controller = controller;
    this.poolInfo = poolInfo;
    try {
      vntp = new VmNameTemplateParser();
      this.expansionObjects = vntp.parse(poolInfo.getVmNamePrefix());
    } catch (VmNameTemplateException ex) {
      // The pool is marked with a config error before the parse exception is rethrown, so the
      // caller still sees the failure.
      poolInfo.setError("config");
      poolInfo.onCloneError(ex, "VMNames parsing error. " + ex.getMessage());
      throw ex;
    }
  }
  
  /**
   * Returns exactly vmCount names, or an empty list when the read lock is unavailable. Example:
   * names with suffixes 1, 2 and 4, reuse on, vmCount 2: index 3 is reused if its path is free,
   * then 5 is new.
   */
  public List<String> allocateVmName(String vmPathPrefix, int vmCount) throws Exception {
    List<String> virtualMachineNames = new ArrayList<>(vmCount);
    if (!poolInfo.lockForRead()) {
      // VM name generation is internal work, We should just retry later.
      log.debug("Failed to lock pool {} for read. Retry later.", poolInfo.getName());
      return virtualMachineNames;
    }
    vmNames = poolInfo.getVmNames();
    // The lock is released right after reading the names; the steps below run without it.
    poolInfo.releaseReadLock();    
    log.trace("Read {} VMs from pool {}", vmNames.size(), poolInfo.getName());
    maxVmIndex = readPoolState();
    
    // Unused indexes can exist only when there are fewer names than the highest index, such as 3
    // names with max 4.
    if (poolInfo.isVmNameReuseAllowed() && vmNames.size() < maxVmIndex) {
      virtualMachineNames = getMissingMachineNames(vmPathPrefix, vmCount);
      log.debug("Reuse VM name is enabled for pool {}. Reused name for {} missing VMs.",
          poolInfo.getName(), virtualMachineNames.size());
    }
    while (virtualMachineNames.size() < vmCount) {
      // We went through the whole pool and found that we still have few VMs required.
      // Generate new names for them.
      String vmName = generateVmName(++maxVmIndex, this.expansionObjects);
      virtualMachineNames.add(vmName);
      log.trace("Allocate VM name in pool {} using max index {}", poolInfo.getName(), maxVmIndex);
    }
    return virtualMachineNames;
  }
  
  private int readPoolState() {
    int serverSuffix = 0;
    // Find the highest index used by the existing VM names.
    Pattern vmPrefixPattern = getVmPrefixPattern();
    if (vmPrefixPattern != null) {
      for (String vmName : vmNames) {
        int testServerSuffix = 0;
        Matcher matcher = vmPrefixPattern.matcher(vmName);
        if (matcher.find()) {
          try {
            // Only the first number group is read; names that don't match count as 0.
            testServerSuffix = Integer.parseInt(matcher.group(1));
          } catch (NumberFormatException ex) {
            log.debug("Failed to parse number from group: {}", matcher.group(1));
          }
        }
        serverSuffix = Math.max(testServerSuffix, serverSuffix);
      }
    }
    return serverSuffix;
  }
  
  /**
   * Builds a regex matching names from the template. Example: "web-", a number, then "-x" gives
   * web-(\d+)-x\b; fixed=3 gives (\d{3}). A second plain number part becomes a back reference, so
   * it must repeat the same digits.
   */
  public Pattern getVmPrefixPattern() {
    StringBuilder patternBuilder = new StringBuilder();
    boolean nFound = false;
    int count = 0;
    int backReference = 0;
    
    for (ExpansionObject expansionObject : this.expansionObjects) {
      ExpansionObject.ExpansionType expansionType = expansionObject.getExpansionType();
      Map<String, String> arguments = expansionObject.getArguments();
      if (expansionType == ExpansionObject.ExpansionType.Number) {
        // Handling fixed length expansion with {fixed=<length>} option
        boolean isFixedLength = arguments.containsKey(FIXED_VM_NAME_PREFIX);
        if (isFixedLength) {
          try {
            int length = Integer.parseInt(arguments.get(FIXED_VM_NAME_PREFIX));
            patternBuilder.append("(\\d{").append(length).append("})");
            // Fixed groups are counted so the back-reference number stays correct.
            count++;
            continue;
          } catch (NumberFormatException e) {
            // Skip an invalid fixed length
            continue;
          }
        }
        // Multiple (n) ExpansionObjects are considered as identical.
        if (nFound) { // Back reference to previous group
          patternBuilder.append("(\\").append(backReference).append(")");
        } else { // Capturing group for any digits
          patternBuilder.append("(\\d+)");
          nFound = true;
          // Example: a fixed group followed by a plain number makes the plain number group 2.
          backReference = count + 1; // Group numbers start from 1
        }
        count++;
      } else if (expansionType == ExpansionObject.ExpansionType.String) {
        // Constant string puts in the Pattern text by default
        arguments.values().forEach(patternBuilder::append);
      }
    }
    // Word boundary. Ensures it matches the whole interpolated string
    patternBuilder.append("\\b");
    // Case-insensitive, and used with find() without a start anchor, so a match may begin anywhere
    // in the name.
    return Pattern.compile(patternBuilder.toString(), Pattern.CASE_INSENSITIVE);
  }
  
  private String generateVmName(int serverSuffix, List<ExpansionObject> expansionObjects)
        throws Exception {
    StringBuilder vmName = new StringBuilder();
    for (ExpansionObject expansionObject : expansionObjects) {
      // If expansionType is a string then arguments are handled as singular objects.
      // Argument names can be anything.
      // Therefore vmName will be a concatenation of values of arguments.
      ExpansionObject.ExpansionType expansionType = expansionObject.getExpansionType();
      Map<String, String> arguments = expansionObject.getArguments();
      switch (expansionType) {
        case Number:
          // Handling fixed length expansion with {fixed=<length>} option
          boolean isFixedLength = arguments.containsKey(FIXED_VM_NAME_PREFIX);
          if (isFixedLength) {
            // Validate the integer pattern
            int length = Integer.parseInt(arguments.get(FIXED_VM_NAME_PREFIX));
            // Example: length 3 and index 7 give "007"; index 1000 gives "1000", longer than 3, so
            // the exception below is thrown.
            String suffixString = String.format("%0" + length + "d", serverSuffix);
            // Exception will cover cases where serverSuffix length exceeds expected length.
            if (suffixString.length() > length) {
              throw createCloningException(vmName, serverSuffix, expansionObjects);
            } else {
              vmName.append(suffixString);
            }
          } else { // The argument is simple the current specified index
            // A plain number part is not padded.
            vmName.append(serverSuffix);
          }
          break;
        case String:
          for (String value : arguments.values()) {
            vmName.append(value);
          }
          break;
        default:
          throw new IllegalArgumentException("Unexpected value: " + expansionType);
      }
    }
    return vmName.toString();
  }
  
  private Exception createCloningException(StringBuilder vmName, int serverSuffix,
      List<ExpansionObject> remainingExpansionObjects) {
    // The message holds the partial name, the overflowing index, then the argument values of every
    // template part.
    StringBuilder errorDetails =
        new StringBuilder(VM_NAMING_ERROR).append(vmName).append(serverSuffix);
    for (ExpansionObject trailingObject : remainingExpansionObjects) {
      trailingObject.getArguments().values().forEach(errorDetails::append);
    }
    return new Exception(errorDetails.toString());
  }
  
  private List<String> getMissingMachineNames(String pathPrefix, int vmsRequired)
      throws Exception {
    List<String> virtualMachineNames = new ArrayList<>(vmsRequired);
    log.trace("Searching missing VM in the pool {}", poolInfo.getName());
    // Scans indexes from 1 upward, so the lowest free indexes are reused first; it stops once
    // vmsRequired names are found.
    for (int index = VM_INDEX_START; index <= maxVmIndex; ++index) {
      String vmName = generateVmName(index, this.expansionObjects);
      log.trace("Checking name conflicts for VM {}", vmName);

      if (!vmNames.contains(vmName)) {
        // VM name is not in the pool, check if path already exists
        String vmPath = pathPrefix + vmName;
        // A name with an in-flight operation or an existing LDAP entry is never reused.
        if (doesVmPathExist(vmPath)) {
          // Let the observer sync the machine under this path to the pool.
          log.debug("Skip missing VM {}. VM path exists in LDAP.", vmName);
          continue;
        }
        log.debug("Reusing {} missing/deleted VM name in pool {}",
            vmName, poolInfo.getName());

        virtualMachineNames.add(vmName);
        if (virtualMachineNames.size() == vmsRequired) {
          break;
        }
      }
    }
    log.trace("Found {} missing/deleted Vms in pool {}", virtualMachineNames.size(),
        poolInfo.getName());
    return virtualMachineNames;
  }
  
  private boolean doesVmPathExist(String vmPath) throws ADAMServerException {
    // Pending operations are checked first; they cover VMs that may not have an LDAP entry yet and
    // avoid the lookup.
    if (controller.getPendingOperationSet().isInSet(vmPath)) {
      log.trace("Pending operation found for VM. vmPath {} exists.", vmPath);
      return true;
    }
    VDIContext defaultCtx = null;
    try {
      defaultCtx = VDIContextFactory.defaultVDIContext();
      List<VM> vms = AdamVMManager.getInstance().getVMsByPath(defaultCtx, vmPath);
      if (vms == null || vms.isEmpty()) {
        return false;
      }
      log.trace("LDAP record found. vmPath {} exists.", vmPath);
      return true;
    } catch (Exception ex) {
      log.error("Error checking VM path existence for {}: {}", vmPath, ex.getMessage());
      throw ex;
    } finally {
      // The context is released on every path, including the rethrow.
      VDIContext.release(defaultCtx);
      defaultCtx = null;
    }
  }
}
