/*
 * Resolves and caches the names of the local and global LDAP application partitions, in both their
 * original and lowercase forms, and builds full DNs by appending those names to RDNs. The names
 * come from the "ldap-dn" system property when it is set. Otherwise they come from a reply to an
 * "AdamPartitionManager" message, which reports an old or hzn type for each partition. The
 * singleton constructor retries the fetch until the lowercase local name is set, and
 * refreshPartitionCache repeats the fetch under the write lock. The name fields are volatile, so
 * getters read the latest values without locking.
 */
package com.solbevo.vdi.ldapcontextpool;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A class for helping get information of LDAP application and global partitions and to transform DNs in order to deal with the OLD vs HZN ldap partitions.
 */
public class LdapPartitionUtil {

	private static final Logger log = Logger.getLogger(LdapPartitionUtil.class);

    private static final LdapPartitionUtil INSTANCE = new LdapPartitionUtil();

    /**
     * Only refreshPartitionCache takes this lock, so concurrent refreshes run one at a time while
     * getters go straight to the volatile fields.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

	// RDN of the common global properties, relative to the application partition.
    public static final String RDN_COMMON_GLOBAL_PROPERTIES_LOWER_CASE = "cn=common,ou=global,ou=properties";
    public static final String RDN_COMMON_GLOBAL_PROPERTIES = "CN=Common,OU=Global,OU=Properties";

	/**
	 * All four names stay null until a fetch succeeds; the lowercase local name doubles as the
	 * "initialised" flag checked by the constructor.
	 */
	private volatile String applicationPartitionLowerCase;
	private volatile String globalApplicationPartitionLowerCase;
	private volatile String applicationPartition;
	private volatile String globalApplicationPartition;

    // local partition type - can be old or hzn
	private volatile PartitionType localApplicationPartitionType;

	/**
	 * The codes match the integer LocalPartitionType and GlobalPartitionType values in the
	 * partition manager reply; -1 is also used as the default when a key is absent.
	 */
	private enum PartitionType
	{
		OLD_PARTITION(0),
		HZN_PARTITION(1),
		INVALID_PARTITION(-1);

		private final int value;

		PartitionType(int i)
		{
			this.value = i;
		}

		int getValue()
		{
			return this.value;
		}
	};

	private LdapPartitionUtil()
	{

		// The loop allows up to 60 attempts, and each attempt, even a successful one, is followed
		// by a one second sleep, so construction can block for about a minute.
		int ldapRetries = 60;
		while(ldapRetries > 0 && null == applicationPartitionLowerCase)
		{
			fetchLdapApplicationPartition();
			--ldapRetries;
			// sleep a second
			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException e)
			{
				// Restores the interrupt flag and gives up retrying, leaving the names possibly
				// null.
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	public static LdapPartitionUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Refresh the current cached values of LDAP partitions
	 */
	public void refreshPartitionCache()
	{
		rwLock.writeLock().lock();
		try
		{
			fetchLdapApplicationPartition();
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	public String getLowercaseApplicationPartition()
	{
		return applicationPartitionLowerCase;
	}

	public String appendApplicationPartition(String prefix)
	{
		// The prefix is joined with no separator, so the caller supplies the trailing comma; for
		// example, "ou=x," gives "ou=x," followed by the lowercase partition.
		return prefix + applicationPartitionLowerCase;
	}

	public String getLowercaseGlobalApplicationPartition()
	{
		return globalApplicationPartitionLowerCase;
	}

	public String appendGlobalApplicationPartition(String prefix)
	{
		return prefix + globalApplicationPartitionLowerCase;
	}

	public boolean isHznLocalPartition()
	{
		// This returns false while the type is still null, which happens when the names came from
		// the system property.
		return(localApplicationPartitionType == PartitionType.HZN_PARTITION);
	}

	/**
	 * The lowercase common RDN is paired with the lowercase partition so the result is uniformly
	 * lowercase before any normalisation.
	 */
	public String getCommonGlobalDNWithDcInLowercase(boolean normalise)
	{
		String partition = applicationPartitionLowerCase;
		if(normalise)
		{
			return Util.normaliseDN(String.format("%s,%s",
					RDN_COMMON_GLOBAL_PROPERTIES_LOWER_CASE,
					partition));
		}
		else
		{
			return String.format("%s,%s",
					RDN_COMMON_GLOBAL_PROPERTIES_LOWER_CASE,
					partition);
		}
	}

	public String getLocalLdapFullDNWithDcInLowercase(String rdn, boolean normalise)
	{
		String partition = applicationPartitionLowerCase;
		if(normalise)
		{
			return Util.normaliseDN(String.format("%s,%s",
					rdn,
					partition));
		}
		else
		{
			return String.format("%s,%s",
					rdn,
					partition);
		}
	}

	public String getGlobalLdapFullDNWithDcInLowercase(String rdn, boolean normalise)
	{
		String partition = globalApplicationPartitionLowerCase;
		if(normalise)
		{
			return Util.normaliseDN(String.format("%s,%s",
					rdn,
					partition));
		}
		else
		{
			return String.format("%s,%s",
					rdn,
					partition);
		}
	}

	public String getApplicationPartition()
	{
		return applicationPartition;
	}

	public String getGlobalApplicationPartition()
	{
		return globalApplicationPartition;
	}

	public String getCommonGlobalDN()
	{
		return String.format("%s,%s",
				RDN_COMMON_GLOBAL_PROPERTIES,
				applicationPartition);
	}

	public String getLocalLdapFullDN(String rdn)
	{
		return String.format("%s,%s",
				rdn,
				applicationPartition);
	}

	public String getGlobalLdapFullDN(String rdn)
	{
		return String.format("%s,%s",
				rdn,
				globalApplicationPartition);
	}

	private void fetchLdapApplicationPartition()
	{
		log.trace("fetching ldap application partition");
		PropertyBag params = new PropertyBag();
		PropertyBag responseLdapPartitionInfo = new PropertyBag();

        // Check for a Ldap DN in system properties first
		String ldapDn = System.getProperty("ldap-dn");

		if(ldapDn != null && !ldapDn.isEmpty())
		{
			// The "|" is escaped because split takes a regex. For example, "dc=a|dc=b" sets the
			// local name to "dc=a" and the global name to "dc=b"; a value with no "|" sets nothing
			// yet still skips the partition manager.
			String[] ldapDns = ldapDn.split("\\|");
			if(ldapDns.length > 1)
			{
				applicationPartitionLowerCase = ldapDns[0];
				globalApplicationPartitionLowerCase = ldapDns[1];
				applicationPartition = ldapDns[0];
				globalApplicationPartition = ldapDns[1];
			}
			log.trace("Ldap DN from System Property: {}", ldapDn);
			return;
		}

		// A result of 0 means success; any other code leaves the cached names unchanged.
		int result = MessageHandler.SendMsg("AdamPartitionManager", "getApplicationPartitionsInfo", params, responseLdapPartitionInfo);
		if(result == 0)
		{
            parseAndSetPartitions(responseLdapPartitionInfo);
		}
		else
		{
			log.warn("Failed to determine the ldap application partition: {}", responseLdapPartitionInfo.formatError(result));
		}
	}

	private void parseAndSetPartitions(PropertyBag info)
	{
		// Check if we are in old or hzn mode and get the local partition
		PartitionType localType = getPartitionType(info.getInt("LocalPartitionType", -1));

		if(localType == PartitionType.INVALID_PARTITION)
		{
			log.warn("Failed to determine the ldap local application partition type");
			return;
		}
		// The type is stored before the local name is known to be non-empty.
		localApplicationPartitionType = localType;
		String localPartition = getApplicationPart(info, localType, true);

		// Now get the global partition. If its type is reported as INVALID_PARTITION (-1),
		// the name is synthesized from the local partition type.
		PartitionType globalType = getPartitionType(info.getInt("GlobalPartitionType", -1));
		String globalPartition;
		if(globalType != PartitionType.INVALID_PARTITION)
		{
			globalPartition = getApplicationPart(info, globalType, false);
		}
		else
		{
			// When the global type is invalid, the global name is read from the key for the local
			// type; the presence flag is only logged.
			globalPartition = getApplicationPart(info, localType, false); // missing global partition, synthesize
			String presentAttr =  (localType == PartitionType.OLD_PARTITION
					? "OldGlobalPartitionPresent"
					: "HznGlobalPartitionPresent");
			boolean partitionPresent = info.getBool(presentAttr, false);
			log.warn("Global partition is synthesized, name: {}, present: {}", globalPartition, partitionPresent);
		}

		// An empty local name leaves every cached name at its previous value, so a failed refresh
		// keeps the last good data.
		if(!localPartition.isEmpty())
		{
			applicationPartition = localPartition;
			applicationPartitionLowerCase = localPartition.toLowerCase();
			globalApplicationPartition = globalPartition;
			globalApplicationPartitionLowerCase = globalPartition.toLowerCase();
		}
	}

	private PartitionType getPartitionType(int code)
	{
		for (PartitionType type : PartitionType.values())
		{
			if (type.getValue() == code)
			{
				return type;
			}
		}
		return PartitionType.INVALID_PARTITION;
	}

	private String getApplicationPart(PropertyBag info, PartitionType type, boolean isLocal)
	{
		String key;
		if (type == PartitionType.OLD_PARTITION)
		{
			key = isLocal ? "OldLocalPartitionName" : "OldGlobalPartitionName";
		}
		else
		{
			key = isLocal ? "HznLocalPartitionName" : "HznGlobalPartitionName";
		}
		// An absent key yields "" rather than null, which keeps the isEmpty and toLowerCase calls
		// in parseAndSetPartitions null-free.
		return info.get(key, "");
	}
}
