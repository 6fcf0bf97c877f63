/*
 * Maps compute profiles to and from directory entries of class pae-ComputeConfiguration, which are
 * stored under the capacity server base DN and keyed by CN. serialize packs the CPU, core, GPU
 * profile, RAM and vTPM settings into one semicolon-separated pae-ComputeProfile string, and
 * deserialize splits that string back apart. The linked desktop DNs are read from
 * pae-ComputeConfigurationDNOf, but serialize never writes them. A shared instance comes from
 * getInstance.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.ComputeProfile;
import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class ADAMComputeProfileManager extends AdamEntityManager<ComputeProfile> {

    private String ATTR_DISPLAY_NAME                    = "pae-DisplayName";
    private String ATTR_COMPUTE_CONFIGURATION_DN_OF     = "pae-ComputeConfigurationDNOf";
    private String ATTR_PAE_COMPUTE_PROFILE             = "pae-ComputeProfile";
    private static ADAMComputeProfileManager instance = new ADAMComputeProfileManager();

    public static ADAMComputeProfileManager getInstance() {
        return instance;
    }

    @Override
    protected Attributes serialize(ComputeProfile computeProfile) {
        Attributes attributes = new BasicAttributes(true);
        addAttribute(attributes, ATTR_DISPLAY_NAME, computeProfile.getName());

        StringBuilder values = new StringBuilder();
        // A profile with 2 CPUs, 1 core per socket, no GPU profile, 8 GB RAM and vTPM off becomes
        // numCpus=2;numCoresPerSocket=1;gpuProfile=null;ramInGb=8;addVtpm=false, because string
        // concatenation writes a null GPU profile as the text null.
        values.append("numCpus=" + computeProfile.getNumberOfCpus())
              .append(";numCoresPerSocket="+computeProfile.getNumCoresPerSocket())
              .append(";gpuProfile="+computeProfile.getGpuProfile())
              .append(";ramInGb="+computeProfile.getRamInGb())
              .append(";addVtpm="+computeProfile.getAddVtpm());

        addAttribute(attributes, ATTR_PAE_COMPUTE_PROFILE, values.toString());
        return attributes;
    }

    @Override
    protected ComputeProfile deserialize(Attributes attributes) throws ADAMServerException {
        ComputeProfile computeProfile = new ComputeProfile();
        String objectGUID = Utility.getObjectGUID(attributes);
        computeProfile.setObjectGUID(objectGUID);
        computeProfile.setCn(getAttribute(attributes, "CN"));
        computeProfile.setDn(getAttribute(attributes, "DistinguishedName"));
        computeProfile.setName(getAttribute(attributes, ATTR_DISPLAY_NAME));

        String input = getAttribute(attributes, ATTR_PAE_COMPUTE_PROFILE);

        // Each pair is split at its first = only, so a value may itself contain =. The attribute
        // must be present, every pair must contain =, and no key may repeat, because toMap throws
        // on a duplicate key.
        Map<String, String> configValueMap = Arrays.stream(input.split(";"))
        .map(pair -> pair.split("=", 2))
        .collect(Collectors.toMap(pair -> pair[0], pair -> pair[1]));

        // Integer.valueOf throws NumberFormatException when a numeric key is missing or not a
        // number, and that aborts the whole deserialize.
        computeProfile.setNumberOfCpus(Integer.valueOf(configValueMap.get("numCpus")));
        computeProfile.setNumCoresPerSocket(Integer.valueOf(configValueMap.get("numCoresPerSocket")));
        String gpuProfile = configValueMap.get("gpuProfile");
        // Reverses the null-to-text conversion done in serialize.
        computeProfile.setGpuProfile("null".equals(gpuProfile) ? null : gpuProfile);
        computeProfile.setRamInGb(Integer.valueOf(configValueMap.get("ramInGb")));
        // Boolean.valueOf gives false for anything other than true in any case, including a
        // missing key.
        computeProfile.setAddVtpm(Boolean.valueOf(configValueMap.get("addVtpm")));

        Set<String> poolDNS = getSetAttr(attributes, ATTR_COMPUTE_CONFIGURATION_DN_OF);
        computeProfile.setAssociatedDesktopDNs(poolDNS);

        return computeProfile;

    }

    @Override
    protected String getRootDir(VDIContext ctx) {
        return ctx.getCapacityServerBaseDN();
    }

    @Override
    protected List<String> getObjectClass() {
        return Utility.makeStringList("pae-ComputeConfiguration");
    }

    @Override
    protected String getEntityId(ComputeProfile entity) {
        return entity.getCn();
    }

    /**
     * Loads every profile and returns the first one whose GUID matches, or null when none does, so
     * the cost grows with the number of profiles.
     */
    public ComputeProfile getByObjectGuid(VDIContext ctx, String objectGuid) throws ADAMServerException {
        return super.getAll(ctx).stream().filter(cs -> cs.getObjectGUID().equals(objectGuid)).findFirst().orElse(null);
    }
}
