/*
 * Models a network label assignment made of a label name, a NIC name, an enabled flag and a VM
 * limit, and converts it to and from a name/value attribute string using the parse, escape and
 * append helpers of NameValuePairAttribute. The string constructor reads the keys nl, nic, enabled
 * and max and unescapes the text values. getADAMStringRepresentation writes them back escaped, so
 * a spec survives a round trip. The setters turn a null name into an empty string, which lets
 * equals, hashCode and compareTo call methods on the names without null checks.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class NetworkLabelSpec extends NameValuePairAttribute implements Comparable<NetworkLabelSpec> {
   /**
    * These short keys make up the attribute string format, so renaming one stops strings written
    * with the old key from parsing into that field.
    */
   private static final String LABEL_NAME_KEY = "nl";
   private static final String NIC_NAME_KEY = "nic";
   private static final String IS_ENABLED_KEY = "enabled";
   private static final String MAX_VM_KEY = "max";

   private String labelName = "";
   private String nicName = "";
   private boolean isEnabled = false;
   private int maxVM = 0;

   public NetworkLabelSpec() {
      setEnabled(false);
   }

   public NetworkLabelSpec(String labelName, String nicName, boolean isEnabled, int maxVM) {
      setLabelName(labelName);
      setNicName(nicName);
      setEnabled(isEnabled);
      setMaxVM(maxVM);
   }

   /**
    * Any key missing from the parsed string leaves that field at its default: empty names,
    * disabled, and a limit of 0.
    */
   public NetworkLabelSpec(String adamString) {
      HashMap<String, String> nameValueMap = parseAttributeValue(adamString);
      String labelName = nameValueMap.get(LABEL_NAME_KEY);
      if (labelName != null) {
         setLabelName(unescapeSpecial(labelName));
      }
      String nicName = nameValueMap.get(NIC_NAME_KEY);
      if (nicName != null) {
         setNicName(unescapeSpecial(nicName));
      }
      String enabled = nameValueMap.get(IS_ENABLED_KEY);
      if (enabled != null) {
         // Only the exact text 1 enables the label; 0, true or any other value leaves it disabled.
         setEnabled(enabled.equals("1"));
      }
      String maxVM = nameValueMap.get(MAX_VM_KEY);
      if (maxVM != null) {
         try {
            setMaxVM(Integer.parseInt(maxVM));
         }
         catch(Exception exp) {
            // keep the default when the value is not a number
         }
      }      
   }
   
   public String getLabelName() {
      return labelName;
   }
   
   public String getADAMNormalizedLabelName() {
      return escapeSpecial(labelName);
   }

   public void setLabelName(String labelName) {
      if( labelName == null ) {
         this.labelName = "";
      }
      else {
         this.labelName = labelName;
      }
   }
   
   public String getNicName() {
      return nicName;
   }
   
   public String getADAMNormalizedNicName() {
      return escapeSpecial(nicName);
   }

   public void setNicName(String nicName) {
      if( nicName == null ) {
         this.nicName = "";
      }
      else {
         this.nicName = nicName;
      }
   }
   
   public boolean isEnabled() {
      return this.isEnabled;
   }
   
   public void setEnabled(boolean isEnabled) {
      this.isEnabled = isEnabled;
   }

   public int getMaxVM() {
      return maxVM;
   }

   public void setMaxVM(int maxVM) {
      this.maxVM = maxVM;
   }
   
   /**
    * Text fields are written escaped, and the flag is written as 1 or 0.
    */
   public String getADAMStringRepresentation() {
      
      StringBuilder sb = new StringBuilder();
      if( getLabelName() != null ) {
         appendNVP(sb, LABEL_NAME_KEY, getADAMNormalizedLabelName());
      }
      appendNVP(sb, NIC_NAME_KEY, getADAMNormalizedNicName());
      appendNVP(sb, IS_ENABLED_KEY, isEnabled()?"1":"0");
      // A limit of 0 or below is left out, and the string constructor reads a missing max as 0, so
      // a limit of -5 comes back as 0 after a round trip.
      if( getMaxVM() > 0 ) {
         appendNVP(sb, MAX_VM_KEY, getMaxVM());
      }
      return sb.toString();
   }
   
   @Override
   public String toString() {
      return getADAMStringRepresentation();
   }

   @Override
   public int hashCode() {
      int hash = 7;
      hash *= 31 + (null == getLabelName() ? 0 : getLabelName().hashCode());
      hash *= 31 + (null == getNicName() ? 0 : getNicName().hashCode());
      hash *= 31 + (isEnabled() ? 1 : 0);
      hash *= 31 + getMaxVM();
      return hash;
   }
   
   @Override
   public boolean equals(Object o) {
      if (o == null || this.getClass() != o.getClass()) return false;
      NetworkLabelSpec spec2 = (NetworkLabelSpec)o;
      
      if(! StringUtils.equals(this.getLabelName(), spec2.getLabelName())) return false;
      if(! StringUtils.equals(this.getNicName(), spec2.getNicName())) return false;
      if(this.isEnabled() != spec2.isEnabled()) return false;
      if(this.getMaxVM() != spec2.getMaxVM()) return false;
      
      return true;
   } 
   
   @Override
   public int compareTo(NetworkLabelSpec spec2) {
      String spec2NicName = (spec2 == null?"":spec2.getNicName());
      String spec2LabelName = (spec2 == null?"":spec2.getLabelName());
      int nicResult = this.getNicName().compareTo(spec2NicName);
      return (nicResult == 0?this.getLabelName().compareTo(spec2LabelName):nicResult);
   }
}
