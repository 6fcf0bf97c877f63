/*
 * Maps customization specifications to and from directory entries of class
 * pae-CustomizationSpecification under the capacity server base DN, keyed by CN. serialize stores
 * the display name in its own attribute and the other settings as key/value pairs in
 * pae-NameValuePair. deserialize reads the same keys back and derives the auto logon flag from the
 * attempt count. The associated desktop DNs are only read, from
 * pae-CustomizationSpecificationDNOf, and getByObjectGuid searches every loaded specification.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.CustomizationSpecification;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

import org.apache.commons.lang3.StringUtils;

public class ADAMCustomizationSpecificationManager extends AdamEntityManager<CustomizationSpecification> {
    private static final Logger LOGGER = Logger.getLogger(ADAMCustomizationSpecificationManager.class);

    private String ATTR_DISPLAY_NAME      = "pae-DisplayName";

    private String ATTR_CUSTOMIZATION_SPECIFICATION_DN_OF = "pae-CustomizationSpecificationDNOf";
    /**
     * Joins the commands on write and splits them on read, so a command that itself contains ;
     * comes back as two commands.
     */
    private static final String DELIMITER = ";";

    private static ADAMCustomizationSpecificationManager instance = new ADAMCustomizationSpecificationManager();

    public static ADAMCustomizationSpecificationManager getInstance() {
        return instance;
    }

    @Override
    protected Attributes serialize(CustomizationSpecification customizationSpec) {
        Attributes attributes = new BasicAttributes(true);
        addAttribute(attributes, ATTR_DISPLAY_NAME, customizationSpec.getName());
        HashMap<String, String> configValues = new HashMap<String, String>();
        configValues.put("description", customizationSpec.getDescription());
        configValues.put("ownerName", customizationSpec.getOwnerName());
        configValues.put("ownerOrg", customizationSpec.getOwnerOrg());
        // The password is stored as the cipher string the specification already holds, and no
        // encryption happens here.
        configValues.put("localAdminPassword", customizationSpec.getPasswordCipherString());
        configValues.put("timezone", customizationSpec.getTimeZone());
        // This key is always written because String.valueOf turns the count into text, so 3
        // becomes "3".
        configValues.put("autoLogonAttempts", String.valueOf(customizationSpec.getAutoLogonAttempts()));

        List<String> commands = customizationSpec.getCommands();
	    // The commands key is left out when the list is null or empty, so reading such an entry
	    // leaves commands unset.
	    if (commands != null && commands.size() > 0) {
		    String cmds = String.join(DELIMITER, commands);
            configValues.put("commands", cmds);
        }

        addAttribute(attributes, "pae-NameValuePair", configValues);
        return attributes;
    }

    @Override
    protected CustomizationSpecification deserialize(Attributes attributes) throws ADAMServerException {
        CustomizationSpecification customizationSpecification = new CustomizationSpecification();
        Map<String, String> configuredValues = getNvpAttr(attributes, "pae-NameValuePair");
	    String objectGUID = Utility.getObjectGUID(attributes);
        customizationSpecification.setObjectGUID(objectGUID);
        customizationSpecification.setCn(getAttribute(attributes, "CN"));
        customizationSpecification.setName(getAttribute(attributes, ATTR_DISPLAY_NAME));
        customizationSpecification.setDescription(configuredValues.get("description"));
        customizationSpecification.setOwnerName(configuredValues.get("ownerName"));
        customizationSpecification.setOwnerOrg(configuredValues.get("ownerOrg"));
        customizationSpecification.setTimeZone(configuredValues.get("timezone"));
        customizationSpecification.setPasswordCipherString(configuredValues.get("localAdminPassword"));

        // Only a present count sets these fields: 3 gives autoLogon true and 0 gives false. A
        // value that is not a whole number throws NumberFormatException.
        if(configuredValues.get("autoLogonAttempts") != null) {
            Integer autoLogonAttempts = Integer.valueOf(configuredValues.get("autoLogonAttempts"));
            customizationSpecification.setAutoLogonAttempts(autoLogonAttempts);
            customizationSpecification.setAutoLogon(autoLogonAttempts > 0 ? true : false);
        }

        String commands = configuredValues.get("commands");
        if (!StringUtils.isBlank(commands)) {
            // Wrapped in an ArrayList so the list can be changed, since Arrays.asList alone is
            // fixed-size. split drops trailing empty parts, so both a;b and a;b; give [a, b].
            customizationSpecification.setCommands(new ArrayList<>(Arrays.asList(commands.split(DELIMITER))));
        }

        Set<String> poolDNS = getSetAttr(attributes, ATTR_CUSTOMIZATION_SPECIFICATION_DN_OF);
        customizationSpecification.setAssociatedDesktopDNs(poolDNS);
        return customizationSpecification;
    }

    @Override
    protected String getRootDir(VDIContext ctx) {
        return ctx.getCapacityServerBaseDN();
    }

    @Override
    protected List<String> getObjectClass() {
        return Utility.makeStringList("pae-CustomizationSpecification");
    }

    @Override
    protected String getEntityId(CustomizationSpecification entity) {
        return entity.getCn();
    }

    /**
     * Loads every specification and returns the first one whose GUID matches, or null when none
     * does.
     */
    public CustomizationSpecification getByObjectGuid(VDIContext ctx, String objectGuid) throws ADAMServerException {
        return super.getAll(ctx).stream().filter(cs -> cs.getObjectGUID().equals(objectGuid)).findFirst().orElse(null);
    }
}
