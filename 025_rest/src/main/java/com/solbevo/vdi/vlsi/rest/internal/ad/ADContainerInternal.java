/*
 * Declares a managed service interface, bound through vmodl annotations, for looking up containers
 * in a domain by name, by RDN, by RDN context or by id, or for fetching the domain's default
 * container. Each operation returns void and hands its result back through a trailing Future
 * parameter, so callers read the outcome from that Future rather than from a return value.
 */
package com.solbevo.vdi.vlsi.rest.internal.ad;

import com.solbevo.vdi.vlsi.binding.vdi.entity.ADContainerId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.ADContainer;
import com.vmware.vim.binding.vmodl.list;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

@managed
@wsdlName("ADContainerInternal")
public interface ADContainerInternal {
    
    @wsdlName("findContainersByDomain")
    public void findContainersByDomain(@name("domain")
    final ADDomainId domain, @name("containerName")
    final String containerName, @optional
    @list
    final Future<ADContainer.ADContainerInfo[]> containers)
            throws Exception;
    
    @wsdlName("findContainerRDNByDomain")
    public void findContainerRDNByDomain(@name("domain")
    final ADDomainId domain, @name("containerRDN")
    final String containerRDN, @optional
    @list
    final Future<ADContainer.ADContainerInfo[]> containers)
            throws Exception;
    
    @wsdlName("findContainersByRDNContext")
    public void findContainersByRDNContext(@name("domain")
    final ADDomainId domain, @name("containerRDN")
    final String containerRDN, @optional
    @list
    final Future<ADContainer.ADContainerInfo[]> containers)
            throws Exception;

    /**
     * Unlike the finder methods, this and getDefaultADContainer deliver a single ADContainerInfo
     * rather than an array.
     */
    @wsdlName("getContainerByDomain")
    public void getContainerByDomain(@name("domain")
    final ADDomainId domain, @name("containerId")
    final ADContainerId containerId, @optional
    final Future<ADContainer.ADContainerInfo> containers)
            throws Exception;
    
    @wsdlName("getDefaultADContainer")
    public void getDefaultADContainer(@name("domain")
    final ADDomainId domain, @optional
    final Future<ADContainer.ADContainerInfo> container)
            throws Exception;
}
