/*
 * Binds a remote object that lists directory containers and returns them asynchronously. Each list
 * call fills its Future with an ADContainerInfo array. One call takes a domain id. The deprecated
 * call takes a View Composer administrator id. ADContainerInfo is a plain data object: it pairs a
 * container id with its rdn string and offers getters, setters and a multi-line toString.
 */
package com.solbevo.vdi.vlsi.binding.vdi.utils;

import com.solbevo.vdi.vlsi.binding.vdi.entity.ADContainerId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ViewComposerDomainAdministratorId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.list;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.binding.vmodl.propertyOrder;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * \<AD\> container.
 */
@managed
@fullyQualifiedVmodlName(value = "vdi.utils.ADContainer")
@wsdlName("ADContainer")
@versionClass(version1.class) 
public interface ADContainer extends ManagedObject {
  
    /**
     * List \<AD\> <i>containers</i> (OUs) in the given \<AD\> domain.
     * 
     * <p> 
     * @param domain
     * the \<AD\> domain whose containers are to be listed.
     * 
     * @return
     * a list of containers in the given domain.
     * 
     */
    @wsdlName("ADContainer_ListByDomain")
    @versionClass(version1.class) 
    @list
    void listByDomain(
        @versionClass(version1.class) 
        @name("domain")
        ADDomainId domain,
        @optional
        @list
        Future<ADContainerInfo[]> future
        );
  
    /**
     * List \<AD\> <i>containers</i> (OUs) in the given \<AD\> domain.
     * 
     * <p> 
     * @param domainAdministrator
     * the \<AD\> domain administrator used to retrieve AD containers.
     * 
     * @return
     * a list of containers in the given domain.
     */
    @Deprecated
    @wsdlName("ADContainer_ListByViewComposerDomainAdministrator")
    @versionClass(version1.class) 
    @list
    void listByViewComposerDomainAdministrator(
        @versionClass(version1.class) 
        @name("domainAdministrator")
        ViewComposerDomainAdministratorId domainAdministrator,
        @optional
        @list
        Future<ADContainerInfo[]> future
        );

    /**
     * The property order id, rdn matches the field order and the order that toString prints them.
     */
    @wsdlName("ADContainerInfo")
    @versionClass(version1.class) 
    @data 
    @propertyOrder(value = {"id", "rdn"}) 
    public static class ADContainerInfo extends DynamicDataImpl {
        // Fixed serial version identifier, so serialized instances stay compatible while the class
        // shape is unchanged.
        private static final long serialVersionUID = 1L;

        // Public and mutable, so it can be set directly as well as through setId; it may be null,
        // and toString handles that case.
        public 				ADContainerId 		id 			;

        // May be null; toString then prints the word "null" for it.
        public 				String 				rdn 		;


        // Leaves both fields null, to be filled later through the setters or the public fields.
        public ADContainerInfo() {
        }
        
        // Stores the arguments as given, with no null check or validation.
        public ADContainerInfo(
            ADContainerId id, 
            String rdn
            )  {
            this.id 		= id     	;
            this.rdn 		= rdn    	;
        }

        // Each accessor carries version1, the same as the data type itself.
        @versionClass(version1.class) 
        public ADContainerId getId() {
            return this.id;
        }

        @versionClass(version1.class) 
        public void setId(ADContainerId id)  {
            this.id = id;
        }

        @versionClass(version1.class) 
        public String getRdn() {
            return this.rdn;
        }

        @versionClass(version1.class) 
        public void setRdn(String rdn)  {
            this.rdn = rdn;
        }

        // Builds a nested, indented listing: the type tag first, then dynamicType,
        // dynamicProperty, id and rdn, one per line inside braces.
        @Override
        public String toString() {
            // 160 is only a starting capacity; the builder grows if the text is longer.
            final StringBuilder result = new StringBuilder(160);
            result.append("(vdi.utils.ADContainerInfo) {\n");             
            result.append("   ").append("dynamicType = ").append(getDynamicType()).append(",\n");             
            result.append("   ").append("dynamicProperty = ");
                // A null dynamic-property array prints "null" instead of an empty bracketed list.
                if(getDynamicProperty() == null) 
                {
                    result.append("null");
                }
                else 
                {
                    result.append("(vmodl.DynamicProperty) [\n");
                    // With two properties, each prints on its own line, and only the first is
                    // followed by a comma, so the list has no trailing comma.
                    for (int i = 0;i < getDynamicProperty().length; i++) {
                        result.append("      ");
                        // Concatenating with "" turns a null element into "null" before
                        // StringUtil.indent is applied.
                        result.append(StringUtil.indent("" + getDynamicProperty()[i], true));
                        if (i < getDynamicProperty().length - 1) {
                            result.append(",");
                        }
                        result.append("\n");
                    }
                    result.append("   ").append("]");
                }
            result.append(",\n");             
            result.append("   ").append("id = ");
                // The null check keeps StringUtil.indent from being called on a missing id.
                if(getId() == null) 
                {
                    result.append("null");
                }
                else 
                {
                    result.append(StringUtil.indent("" + getId(), false));
                }
            result.append(",\n");             
            // No null branch is needed here, because StringBuilder.append writes "null" for a null
            // String.
            result.append("   ").append("rdn = ").append(getRdn()).append("\n");             
            result.append("}");
            return result.toString();
        }
  } ;
}
