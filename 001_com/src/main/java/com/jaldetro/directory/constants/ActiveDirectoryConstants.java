/*
 * Gathers the string and int constants used to work with Active Directory: attribute and
 * objectClass names, bits for group types, account control and certificate templates, well-known
 * container GUIDs, relative DNs of the public key services containers, SID pieces, LDAP
 * matching-rule OIDs and the markers found in deleted or conflicting names. The class holds no
 * state, and its only runtime work is building the two BUILTIN_SID strings during class
 * initialization. Apart from CT_FLAGS_UNSUPPORTED, each int flag is a single bit, so flags combine
 * with | and are tested with &.
 */
package com.jaldetro.directory.constants;

/**
 * A collection of the constants that are Windows/ActiveDirectory related.
 */
public class ActiveDirectoryConstants {

    //
    // Attributes in ActiveDirectory that can be fetched and updated programmatically
    //
    public static final String ACCT_EXPIRES_ATTR = "accountExpires";
    public static final String ALLOWED_CHILD_CLASSES_EFFECTIVE_ATTR = "allowedChildClassesEffective";
    public static final String ALT_SEC_IDS_ATTR = "altSecurityIdentities";
    public static final String BASE_CRL_ATTR = "certificateRevocationList";
    public static final String CA_CERTIFICATE_ATTR = "cACertificate";
    public static final String CERTIFICATE_TEMPLATES_ATTR = "certificateTemplates";
    public static final String CN_ATTR = "cn";
    /**
     * CONFIG_NC_ATTR, CURRENT_TIME_ATTR, DEFAULT_NC_ATTR and ROOT_DOMAIN_NC_ATTR are attributes of
     * the root DSE, the server's top entry, so they are read from it and not from a user, group or
     * computer object.
     */
    public static final String CONFIG_NC_ATTR = "configurationNamingContext";
    public static final String CURRENT_TIME_ATTR = "currentTime";
    public static final String DEFAULT_NC_ATTR = "defaultNamingContext";
    public static final String DELTA_CRL_ATTR = "deltaRevocationList";
    public static final String DN_ATTR = "distinguishedName";
    public static final String DNS_HOST_NAME_ATTR = "dnsHostName";
    public static final String DNS_ROOT_ATTR = "dnsRoot";
    public static final String FLAGS_ATTR = "flags";
    public static final String GROUP_TYPE_ATTR = "groupType";
    public static final String IS_DELETED_ATTR = "isDeleted";
    public static final String LAST_KNOWN_PARENT_ATTR = "lastKnownParent";
    public static final String LOGON_HOURS_ATTR = "logonHours";
    public static final String MSDS_FOREST_TRUST_INFO = "msDS-TrustForestTrustInfo";
    public static final String MSDS_PRINCIPAL_NAME_ATTR = "msDS-PrincipalName";
    /**
     * A constructed attribute: the directory computes it on each read and returns it only when it
     * is named in the requested attribute list. It reports the current state of the ADS_UF_LOCKOUT
     * and ADS_UF_PASSWORD_EXPIRED bits below, which userAccountControl itself does not keep up to
     * date.
     */
    public static final String MSDS_USER_ACCT_CTL_COMPUTED_ATTR = "msDS-User-Account-Control-Computed";
    public static final String MSDS_USER_PWD_EXPIRY_TIME_COMPUTED_ATTR = "msDS-UserPasswordExpiryTimeComputed";
    public static final String MSPKI_CERT_NAME_FLAG_ATTR = "msPKI-Certificate-Name-Flag";
    public static final String MSPKI_ENROLLMENT_FLAG_ATTR = "msPKI-Enrollment-Flag";
    /**
     * Despite the MSPKI_ prefix on the constant, this value and the next two start with pKI and
     * not msPKI-, so attribute names here can't be derived from the constant names.
     */
    public static final String MSPKI_EXPIRATION_PERIOD_ATTR = "pKIExpirationPeriod";
    public static final String MSPKI_EXTENDED_KEY_USAGE_ATTR = "pKIExtendedKeyUsage";
    public static final String MSPKI_KEY_USAGE_ATTR = "pKIKeyUsage";
    public static final String MSPKI_MINIMAL_KEY_SIZE_ATTR = "msPKI-Minimal-Key-Size";
    public static final String MSPKI_CERT_TEMPLATE_OID_ATTR = "msPKI-Cert-Template-OID";
    public static final String MSPKI_PRIVATE_KEY_FLAG_ATTR = "msPKI-Private-Key-Flag";
    public static final String MSPKI_RA_APP_POLICIES_ATTR = "msPKI-RA-Application-Policies";
    public static final String MSPKI_RA_POLICIES_ATTR = "msPKI-RA-Policies";
    public static final String MSPKI_RA_SIGNATURE_ATTR = "msPKI-RA-Signature";
    public static final String MSPKI_TEMPLATE_SCHEMA_VERSION_ATTR = "msPKI-Template-Schema-Version";
    public static final String NAME_ATTR = "name";
    public static final String NC_NAME_ATTR = "nCName";
    public static final String NETBIOS_NAME_ATTR = "nETBIOSName";
    public static final String NETLOGON_ATTR = "netlogon";
    public static final String NT_SECURITY_DESCRIPTOR = "nTSecurityDescriptor";
    public static final String OBJECT_CLASS_ATTR = "objectClass";
    public static final String OBJECT_GUID_ATTR = "objectGUID";
    public static final String OBJECT_SID_ATTR = "objectSid";
    public static final String OU_ATTR = "ou";
    public static final String PWD_LAST_SET_ATTR = "pwdLastSet";
    public static final String ROOT_DOMAIN_NC_ATTR = "rootDomainNamingContext";
    public static final String SAM_ACCOUNT_NAME_ATTR = "sAMAccountName";
    /**
     * tokenGroups is constructed per object, and the directory returns it only for a base-scope
     * read of a single entry, not for a subtree search.
     */
    public static final String TOKEN_GROUPS_ATTR = "tokenGroups";
    public static final String UNICODE_PWD_ATTR = "unicodePwd";
    public static final String UPN_SUFFIXES_ATTR = "uPNSuffixes";
    public static final String USER_ACCOUNT_CONTROL_ATTR = "userAccountControl";
    public static final String USER_PRINCIPAL_NAME_ATTR = "userPrincipalName";
    public static final String USN_CHANGED_ATTR = "uSNChanged";
    /**
     * Each value is a DN-binary string of the form B:32:<32 hex digits>:<DN>, where the hex digits
     * are one of the GUID_*_CONTAINER_W constants below, so a container can be found by GUID even
     * if it has been renamed.
     */
    public static final String WELL_KNOWN_OBJECTS_ATTR = "wellKnownObjects";

    //
    // ObjectClasses in ActiveDirectory that can be fetched and updated programmatically
    //
    public static final String OBJECT_CLASS_CA = "certificationAuthority";
    public static final String OBJECT_CLASS_CDP = "cRLDistributionPoint";
    public static final String OBJECT_CLASS_COMPUTER = "computer";
    public static final String OBJECT_CLASS_ENROLLMENT_SERVICE = "pKIEnrollmentService";
    public static final String OBJECT_CLASS_FSP = "foreignSecurityPrincipal";
    public static final String OBJECT_CLASS_GROUP = "group";
    public static final String OBJECT_CLASS_ORG_PERSON = "organizationalPerson";
    public static final String OBJECT_CLASS_ORG_UNIT = "organizationalUnit";
    /**
     * objectClass is multi-valued and lists the whole class chain, so a user object also carries
     * top, person and organizationalPerson, and a computer object carries user as well; a filter
     * on objectClass=person therefore matches both users and computers.
     */
    public static final String OBJECT_CLASS_PERSON = "person";
    public static final String OBJECT_CLASS_USER = "user";
    public static final String OBJECT_CLASS_TEMPLATE = "pKICertificateTemplate";
    public static final String OBJECT_CLASS_TOP = "top";

    //
    // Group Types for AD groups
    //
    public static final int GROUP_TYPE_BUILTIN = 1;
    public static final int GROUP_TYPE_GLOBAL = 2;
    public static final int GROUP_TYPE_LOCAL = 4;
    public static final int GROUP_TYPE_UNIVERSAL = 8;
    /**
     * 0x80000000 is the sign bit of an int, so this constant is Integer.MIN_VALUE. A global
     * security group has GROUP_TYPE_SECURITY | GROUP_TYPE_GLOBAL = -2147483646, while a group with
     * this bit clear has a non-negative groupType.
     */
    public static final int GROUP_TYPE_SECURITY = 0x80000000;

    //
    // User account control values for AD user objects.
    //
    public static final int ADS_UF_ACCOUNTDISABLE = 0x0002; 	                    // account disabled
    public static final int ADS_UF_INTERDOMAIN_TRUST_ACCOUNT = 0x0800;					// interdomain trust account   2048
    public static final int ADS_UF_LOCKOUT = 0x0010; 				                // account locked out  16
    public static final int ADS_UF_PASSWORD_EXPIRED = 0x800000;						// password expired   8388608

    //
    // GUIDs of well known containers in Active Directory (Windows format)
    //
    public static final String GUID_COMPUTERS_CONTAINER_W = "AA312825768811D1ADED00C04FD8D5CD";
    /**
     * Each GUID is 32 uppercase hex digits with no dashes, four characters shorter than
     * DASHED_FORMAT_UUID_LENGTH, so a 36-character dashed UUID string needs its dashes removed
     * before it is compared with these.
     */
    public static final String GUID_DELETED_OBJECTS_CONTAINER_W = "18E2EA80684F11D2B9AA00C04F79F805";
    public static final String GUID_DOMAIN_CONTROLLERS_CONTAINER_W = "A361B2FFFFD211D1AA4B00C04FD7D83A";
    public static final String GUID_FOREIGNSECURITYPRINCIPALS_CONTAINER_W = "22B70C67D56E4EFB91E9300FCA3DC1AA";
    public static final String GUID_INFRASTRUCTURE_CONTAINER_W = "2FBAC1870ADE11D297C400C04FD8D5CD";
    public static final String GUID_LOSTANDFOUND_CONTAINER_W = "AB8153B7768811D1ADED00C04FD8D5CD";
    public static final String GUID_MICROSOFT_PROGRAM_DATA_CONTAINER_W = "F4BE92A4C777485E878E9421D53087DB";
    public static final String GUID_NTDS_QUOTAS_CONTAINER_W = "6227F0AF1FC2410D8E3BB10615BB5B0F";
    public static final String GUID_PROGRAM_DATA_CONTAINER_W = "09460C08AE1E4A4EA0F64AEE7DAA1E5A";
    public static final String GUID_SYSTEMS_CONTAINER_W = "AB1D30F3768811D1ADED00C04FD8D5CD";
    public static final String GUID_USERS_CONTAINER_W = "A9D1CA15768811D1ADED00C04FD8D5CD";

    //
    // Default container RDNs
    //
    public static final String DEFAULT_COMPUTERS_CONTAINER_RDN = "CN=Computers";

    //
    // PKI Services container
    //
    public static final String AIA_CERTIFICATES_CN = "AIA";
    public static final String CA_CERTIFICATES_CN = "Certification Authorities";
    public static final String CDP_CN = "CDP";
    public static final String CERTIFICATE_TEMPLATES_CN = "Certificate Templates";
    public static final String ENROLLMENT_SERVICES_CN = "Enrollment Services";
    public static final String NTAUTH_CERTIFICATES_CN = "NTAuthCertificates";

    /**
     * These RDN chains end at CN=Services and have no DC= part, so each is a relative path that
     * becomes a full DN only after a comma and a naming-context DN are appended.
     */
    public static final String PKI_SERVICES_RDN = "CN=Public Key Services,CN=Services"; // servicesNC/pkiServicesRdn
    public static final String AIA_CERTIFICATES_RDN = "CN=AIA,CN=Public Key Services,CN=Services"; // servicesNc/(pkiServiceRdn)/aiaRdn
    /**
     * Each *_RDN repeats its *_CN value and the PKI_SERVICES_RDN text as literals instead of
     * concatenating them, so changing one of those means editing the matching RDN too; for
     * example, CDP_RDN equals "CN=" + CDP_CN + "," + PKI_SERVICES_RDN.
     */
    public static final String CA_CERTIFICATES_RDN = "CN=Certification Authorities,CN=Public Key Services,CN=Services";
    public static final String CDP_RDN = "CN=CDP,CN=Public Key Services,CN=Services";
    public static final String CERTIFICATE_TEMPLATES_RDN = "CN=Certificate Templates,CN=Public Key Services,CN=Services";
    public static final String ENROLLMENT_SERVICES_RDN = "CN=Enrollment Services,CN=Public Key Services,CN=Services";
    public static final String NTAUTH_CERTIFICATES_RDN = "CN=NTAuthCertificates,CN=Public Key Services,CN=Services";

    public static final String OU_RDN_PREFIX = "OU=";

    //
    // Well Known SIDs
    //
    public static final String SECURITY_BUILTIN_DOMAIN_RID = "S-1-5-32";
    /**
     * The RIDs are Integer objects, not int, so each BUILTIN_SID_ string is not a compile-time
     * constant and is built during class initialization. Each RID must stay declared above the SID
     * that uses it. BUILTIN_SID_ADMINS evaluates to S-1-5-32-544, and BUILTIN_SID_USERS to
     * S-1-5-32-545.
     */
    public static final Integer DOMAIN_ALIAS_RID_ADMINS = 544;
    public static final String BUILTIN_SID_ADMINS = SECURITY_BUILTIN_DOMAIN_RID + "-" + DOMAIN_ALIAS_RID_ADMINS.toString();
    public static final Integer DOMAIN_ALIAS_RID_USERS = 545;
    public static final String BUILTIN_SID_USERS = SECURITY_BUILTIN_DOMAIN_RID + "-" + DOMAIN_ALIAS_RID_USERS.toString();
    /**
     * 500, 512 and 513 are bare relative IDs: a full SID is a domain SID followed by "-" and the
     * RID, built like the BUILTIN_SID_ strings above but with the domain's own SID in place of
     * SECURITY_BUILTIN_DOMAIN_RID.
     */
    public static final Integer DOMAIN_USER_RID_ADMIN = 500;
    public static final Integer DOMAIN_GROUP_RID_ADMINS = 512;
    public static final Integer DOMAIN_GROUP_RID_USERS = 513;

    //
    // LDAP filtering rules
    //
    public static final String LDAP_MATCHING_RULE_BIT_AND = "1.2.840.113556.1.4.803"; // LDAP_MATCHING_RULE_BIT_AND
    /**
     * Both OIDs go in an LDAP extensible-match filter such as
     * (userAccountControl:1.2.840.113556.1.4.803:=2). With the AND rule it matches when all bits
     * of the decimal value are set, and with the OR rule when any of them is; the 2 in that
     * example is ADS_UF_ACCOUNTDISABLE.
     */
    public static final String LDAP_MATCHING_RULE_BIT_OR = "1.2.840.113556.1.4.804"; // LDAP_MATCHING_RULE_BIT_OR

    //
    // Windows UUID Format
    //
    public static final int DASHED_FORMAT_UUID_LENGTH = 36;

    //
    // Deleted or duplicate objects in Directory
    //
    public static final String TOMBSTONE_MARKER = "\\0ADEL:";
    /**
     * The Java double backslash leaves one literal backslash character, so both markers match the
     * escaped text form that appears inside an RDN: a name containing the ADEL marker belongs to a
     * deleted object, and one containing the CNF marker to a name-conflict duplicate.
     */
    public static final String CONFLICT_MARKER = "\\0ACNF:";

    //
    // Certificate templates misc
    //
    public static final int SUBJECT_NAME_ENROLLEE_SUPPLIES = (1);
    /**
     * 0x80000000 is negative as an int, as with GROUP_TYPE_SECURITY, so testing this bit needs
     * (flags & SUBJECT_NAME_REQUIRE_DIRECTORY_PATH) != 0; a test of > 0 would miss it.
     */
    public static final int SUBJECT_NAME_REQUIRE_DIRECTORY_PATH = (0x80000000);
    public static final int SUBJECT_NAME_REQUIRE_COMMON_NAME = (0x40000000);
    public static final int SUBJECT_NAME_REQUIRE_EMAIL = (0x20000000);
    public static final int SUBJECT_NAME_REQUIRE_DNS = (0x10000000);
    public static final int SUBJECT_NAME_AND_ALTERNATIVE_NAME_OLD_CERT_SUPPLIES = 0x8;
    /**
     * This bit is separate from SUBJECT_NAME_ENROLLEE_SUPPLIES, so a template that lets the
     * enrollee supply both the subject and the alternative names has 0x00010000 | 1 = 0x00010001.
     */
    public static final int SUBJECT_ALTERNATIVE_NAME_ENROLLEESUPPLIES = 0x00010000;
    public static final int SUBJECT_ALTERNATIVE_NAME_REQUIRE_DIRECTORY_GUID = 0x01000000;
    public static final int SUBJECT_ALTERNATIVE_NAME_REQUIRE_UPN = 0x02000000;
    public static final int SUBJECT_ALTERNATIVE_NAME_REQUIRE_EMAIL = 0x04000000;
    public static final int SUBJECT_ALTERNATIVE_NAME_REQUIRE_SPN = 0x00800000;
    public static final int SUBJECT_ALTERNATIVE_NAME_REQUIRE_DNS = 0x08000000;
    public static final int SUBJECT_ALTERNATIVE_NAME_REQUIRE_DOMAINDNS = 0x00400000;

    /**
     * These are bits of the first byte of the X.509 key usage value, in its bit-string order:
     * digital signature plus key encipherment gives 0x80 | 0x20 = 0xA0.
     */
    public static final int XCN_CERT_DIGITAL_SIGNATURE_KEY_USAGE = 0x80;
    public static final int XCN_CERT_NON_REPUDIATION_KEY_USAGE = 0x40;
    public static final int XCN_CERT_KEY_ENCIPHERMENT_KEY_USAGE = 0x20;
    public static final int XCN_CERT_DATA_ENCIPHERMENT_KEY_USAGE = 0x10;
    public static final int XCN_CERT_KEY_AGREEMENT_KEY_USAGE = 0x08;
    public static final int XCN_CERT_KEY_CERT_SIGN_KEY_USAGE = 0x04;
    public static final int XCN_CERT_OFFLINE_CRL_SIGN_KEY_USAGE = 0x02;
    /**
     * Has the same value, 0x02, as XCN_CERT_OFFLINE_CRL_SIGN_KEY_USAGE, so a bit test gives the
     * same answer for both names.
     */
    public static final int XCN_CERT_CRL_SIGN_KEY_USAGE = 0x02;
    public static final int XCN_CERT_ENCIPHER_ONLY_KEY_USAGE = 0x01;

    public static final int ENROLLMENT_INCLUDE_SYMMETRIC_ALGORITHMS = 0x00000001;
    public static final int ENROLLMENT_PEND_ALL_REQUESTS = 0x00000002;
    public static final int ENROLLMENT_PUBLISH_TO_KRA_CONTAINER = 0x00000004;
    public static final int ENROLLMENT_PUBLISH_TO_DS = 0x00000008;
    public static final int ENROLLMENT_AUTO_ENROLLMENT_CHECK_USER_DS_CERTIFICATE = 0x00000010;
    public static final int ENROLLMENT_AUTO_ENROLLMENT = 0x00000020;
    public static final int ENROLLMENT_DOMAIN_AUTHENTICATION_NOT_REQUIRED = 0x00000080;
    public static final int ENROLLMENT_PREVIOUS_APPROVAL_VALIDATE_REENROLLMENT = 0x00000040;
    public static final int ENROLLMENT_USER_INTERACTION_REQUIRED = 0x00000100;
    public static final int ENROLLMENT_ADD_TEMPLATE_NAME = 0x00000200;
    public static final int ENROLLMENT_REMOVE_INVALID_CERTIFICATE_FROM_PERSONAL_STORE = 0x00000400;
    /**
     * Written with seven hex digits, but it equals 0x00000800 (2048), one bit like its neighbours.
     */
    public static final int ENROLLMENT_ALLOW_ENROLL_ON_BEHALF_OF = 0x0000800;
    public static final int ENROLLMENT_ADD_OCSP_NO_CHECK = 0x00001000;
    public static final int ENROLLMENT_REUSE_KEY_ON_FULL_SMART_CARD = 0x00002000;
    public static final int ENROLLMENT_NO_REVOCATION_INFO_IN_CERTS = 0x00004000;
    public static final int ENROLLMENT_INCLUDE_BASIC_CONSTRAINTS_FOR_EE_CERTS = 0x00008000;
    public static final int ENROLLMENT_PREVIOUS_APPROVAL_KEY_BASED_VALIDATE_REENROLLMENT = 0x00010000;
    public static final int ENROLLMENT_CERTIFICATE_ISSUANCE_POLICIES_FROM_REQUEST = 0x00020000;
    public static final int ENROLLMENT_SKIP_AUTO_RENEWAL = 0x00040000;

    /**
     * These are also single bits, so a value with GENERAL_CA and GENERAL_MODIFIED set is 0x80 |
     * 0x20000 = 0x20080.
     */
    public static final int GENERAL_MACHINE_TYPE = 0x00000040;
    public static final int GENERAL_CA = 0x00000080;
    public static final int GENERAL_CROSS_CA = 0x00000800;
    public static final int GENERAL_DEFAULT = 0x00010000;
    public static final int GENERAL_MODIFIED = 0x00020000;
    public static final int GENERAL_DONOT_PERSIST = 0x00001000;

    public static final int CT_FLAG_USE_LEGACY_PROVIDER = 0x100;
    public static final int CT_FLAG_EK_TRUST_ON_USE = 0x200;
    public static final int CT_FLAG_EK_VALIDATE_CERT = 0x400;
    public static final int CT_FLAG_EK_VALIDATE_KEY = 0x800;
    public static final int CT_FLAG_ATTEST_REQUIRED = 0x2000;
    public static final int CT_FLAG_ATTESTATION_WITHOUT_POLICY = 0x4000;
    /**
     * Equals the union of CT_FLAG_EK_TRUST_ON_USE, CT_FLAG_EK_VALIDATE_CERT,
     * CT_FLAG_EK_VALIDATE_KEY, CT_FLAG_ATTEST_REQUIRED and CT_FLAG_ATTESTATION_WITHOUT_POLICY:
     * 0x200 + 0x400 + 0x800 + 0x2000 + 0x4000 = 0x6E00. CT_FLAG_USE_LEGACY_PROVIDER (0x100) lies
     * outside it, so (flags & CT_FLAGS_UNSUPPORTED) != 0 holds for any of the five but not for the
     * legacy-provider bit alone. This literal is not derived from those constants, so it must be
     * updated by hand whenever the set changes.
     */
    public static final int CT_FLAGS_UNSUPPORTED = 0x6E00;

    public static final String MSPKI_RA_APP_POLICY_TYPE_DWORD = "DWORD";
    public static final String MSPKI_RA_APP_POLICY_TYPE_STR = "PZPWSTR";
    /**
     * Unlike the attribute constants above, this name and the next carry no _ATTR suffix, although
     * their values have the msPKI- form of the template attributes.
     */
    public static final String MSPKI_ASYMMETRIC_ALGORITHM = "msPKI-Asymmetric-Algorithm";
    public static final String MSPKI_HASH_ALGORITHM = "msPKI-Hash-Algorithm";
}
