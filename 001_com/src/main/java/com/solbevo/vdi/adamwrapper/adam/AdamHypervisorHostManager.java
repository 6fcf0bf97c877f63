/*
 * Maps hypervisor host records to and from directory entries of the pae-HypervisorHost object
 * class, which are kept under the context's VC base DN, through one eagerly created instance. The
 * inherited entity manager drives storage and lookup. This class supplies the object class, the
 * root, the attribute encoding and the entry id. It also adds a search for every host whose stored
 * VC DN equals a given VC's DN.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.HypervisorHost;
import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class AdamHypervisorHostManager extends AdamEntityManager<HypervisorHost> {

	private static final String hypervisorHostObjectClass = "pae-HypervisorHost";
	
	public static final String ATTR_VCDN = "pae-VCDN";
	private static final String ATTR_HOST_PATH = "pae-HostPath";
	private static final String ATTR_CBRC_REQUIRED_CACHE_SIZE = "pae-CBRCRequiredCacheSize";
	/**
	 * Created when the class loads, so getInstance never returns null and needs no locking.
	 */
	private static AdamHypervisorHostManager instance = new AdamHypervisorHostManager();
	
	private AdamHypervisorHostManager() {
		super();
	}
	
	public static AdamHypervisorHostManager getInstance() {
		return instance;
	}

	@Override
	protected HypervisorHost deserialize(Attributes attributes) throws ADAMServerException {
		String id = getAttribute(attributes, "CN");
		String vcDN = getAttribute(attributes, ATTR_VCDN);
		String hostPath = getAttribute(attributes, ATTR_HOST_PATH);
		// The cache size is read as an int and written back through addAttribute in serialize, so
		// the same attribute name must be used in both directions.
		int cbrcRequiredCacheSize = getIntAttr(attributes, ATTR_CBRC_REQUIRED_CACHE_SIZE);
		return new HypervisorHost(id, vcDN, hostPath, cbrcRequiredCacheSize);
	}

	@Override
	protected Attributes serialize(HypervisorHost hypervisorHost) {
		Attributes attributes = new BasicAttributes(true);
		addAttribute(attributes, ATTR_VCDN, hypervisorHost.getVcDN());
		addAttribute(attributes, ATTR_HOST_PATH, hypervisorHost.getHostPath());
		addAttribute(attributes, ATTR_CBRC_REQUIRED_CACHE_SIZE, hypervisorHost.getCBRCRequiredCacheSize());
		return attributes;
	}

	/**
	 * Builds the entry id from the host id plus the first RDN of its VC DN. For example, id
	 * "host1" with VC DN "CN=vc1,OU=VCs" gives pos 6 and the id "host1,CN=vc1". A VC DN with no
	 * comma, or one that starts with a comma, leaves the id unchanged. The VC DN must not be null.
	 */
	@Override
	protected String getEntityId(HypervisorHost hypervisorHost) {
		String id = hypervisorHost.getId();
		String vcDN = hypervisorHost.getVcDN();
		int pos = vcDN.indexOf(",");
		if (pos > 0) {
			id += "," + vcDN.substring(0, pos);
		}
		return id;
	}

	@Override
	protected List<String> getObjectClass() {
		return Utility.makeStringList(hypervisorHostObjectClass);
	}

	@Override
	protected String getRootDir(VDIContext ctx) {
		return ctx.getVCBaseDN();
	}
	
	/**
	 * Resolves the VC id to its DN first, then runs a subtree search for entries whose VC DN
	 * attribute equals that DN, e.g. "(&(pae-VCDN=CN=vc1,OU=VCs))".
	 */
	public List<HypervisorHost> getByVcId(VDIContext ctx, String vcId) throws ADAMServerException {
		// get vc dn from id
		String vcDN = AdamVCManager.getInstance().getDN(ctx, vcId);
		StringBuilder sb = new StringBuilder();
		sb.append("(&").append("(").append(ATTR_VCDN).append("=").append(vcDN).append("))");
		return searchAdam(ctx, null, sb.toString(), Utility.getSubtreeSearchContol(), null);
	}
}
