/*
 * Keeps a local scripts folder under the server install root in step with directory entries that
 * describe installer builds. Reconfigure events from the work-item notifier send add/modify
 * changes to a download path and deletes to a removal path. The download path reads the zip
 * location from the target entry's metadata and extracts the archive into a timestamped temporary
 * folder, either through java.net.URL or, for SMB locations, through a local message queue. It
 * then checks a SHA-256 digest against the archive's checksum file, replaces the scripts folder,
 * and records the digest on this server's directory entry. The install root is read from the
 * registry by running a PowerShell command on every call.
 */
package com.solbevo.vdi.servercommon.lcm;

import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Class to handler metadata scripts deployment
 */
public class LCMHandler implements IReconfigureNotification {
	private static final Logger LOGGER = Logger.getLogger(LCMHandler.class);
	/**
	 * Relative DN searched for installer entries. getServerDn expands it to the full DN that
	 * onReconfigure matches targets against, and resolves it again on every call.
	 */
	private static final String DN_BROKER_INSTALLERS_PROPERTIES = "OU=BrokerInstallers,OU=Properties";
	private static String getServerDn() {
		return LdapPartitionUtil.getInstance().getLocalLdapFullDNWithDcInLowercase(DN_BROKER_INSTALLERS_PROPERTIES, false);
	}
	public static final String DN_SERVER_PROPERTIES = "OU=Server,OU=Properties";
	/**
	 * Holds comma-separated metadata that is parsed with regexes for "version:x.y.z" and
	 * "file_url:...,". The URL pattern needs a comma after the value.
	 */
	private final static String ATTR_PAE_METADATA = "pae-Metadata";
	private final static String ATTR_PAE_DIGEST = "pae-Digest";
	private final static String SERVER_INSTALLER_SCRIPTS_FOLDER = "lcm";
	/**
	 * A "-yyyy-MM-dd-HHmmss" suffix is appended, so each download run extracts into its own
	 * folder.
	 */
	private final static String SERVER_INSTALLER_SCRIPTS_TEMP_FOLDER = "lcm-temp";
	/**
	 * This file is left out of the digest. Its content, with line breaks removed, is the expected
	 * hex digest.
	 */
	private final static String CHECKSUM_FILE = "checksum.txt";
	/**
	 * Queue that performs SMB downloads on behalf of this class.
	 */
	private final static String LOCAL_LCM_QUEUE = "[local]LifecycleManager";
	private static final String UNC_PATH = "UNCPath";
    private static final String TARGET_DIRECTORY = "TargetDirectory";
    private static final String TIME_OUT_MS = "TimeoutMs";
    /**
     * Sixty seconds, passed to the SMB handler as TimeoutMs.
     */
    private static final int TIME_OUT_MS_VALUE = 60_000;

	private volatile boolean running = true;
	private final Object syncObject = new Object();
    /**
     * Created when the class is initialised, so registration with the notifier happens then.
     * initialize() builds a new instance only if this field is null.
     */
    private static LCMHandler instance = new LCMHandler();
    
	private LCMHandler() {
		init();
	}

	private void init() {
		// Registers this object so that onReconfigure receives reconfigure events.
		TomcatWorkItem.AddClient(this);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.info("LCMHandler started.");
		}
	}

	public static LCMHandler getInstance() {
        return instance;
    }

	public static void initialize() {
        if (instance == null) {
            instance = new LCMHandler();
        }
    }

	@Override
	public void onReconfigure(String eventName, PropertyBag parameters) {
		String category = parameters.get("Category", "");
		String target = Util.normaliseDN(parameters.get("Target", ""));
		String type = parameters.get("Type", "");
        if ("BrokerInstallers".equalsIgnoreCase(category) || StringUtils.containsIgnoreCase(target, getServerDn())) {
			if ("ADDModify".equalsIgnoreCase(type)) {
				downloadScripts(target);
			} else if ("Delete".equalsIgnoreCase(type)) {
				deleteScripts();
			}
		}
	}

   /**
    * Computes one timestamp and passes it to every later step, so extraction, checksum, move and
    * cleanup all use the same temporary folder name.
    */
   private void downloadScripts(String targetDn) {
		String serverInstallationPath = getServerInstallationPath();
        Date currentDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
        String timestamp = "-" + dateFormat.format(currentDate);
        // With no install path (neither registry key present), nothing is downloaded.
        if(serverInstallationPath != null) {
			String zipFileUrl = retrieveScriptsZipUrl(targetDn);
            if (zipFileUrl != null) {
                String scriptsFolderPath = serverInstallationPath + File.separator + SERVER_INSTALLER_SCRIPTS_FOLDER;
                File scriptsFolder = new File(scriptsFolderPath);
                // With no local scripts folder, the archive is fetched whatever the version.
                // Otherwise it is fetched only when checkScriptsVersion says the target is newest.
                if (!scriptsFolder.exists() || !scriptsFolder.isDirectory()) {
                    downloadScriptsAndValidateChecksum(zipFileUrl, serverInstallationPath, timestamp);
                } else {
                    boolean needDownload = checkScriptsVersion(targetDn);
                    // if the target holds the single highest version then download and replace the scripts
                    if (needDownload) {
                        downloadScriptsAndValidateChecksum(zipFileUrl, serverInstallationPath, timestamp);
                    }
                }
            }
        }
    }

    /**
     * Removes the local scripts folder and writes a null digest only when the search returns no
     * installer entries at all. If any entry remains, nothing changes. Deletion I/O errors become
     * unchecked exceptions.
     */
    private void deleteScripts() {
		NamingEnumeration<SearchResult> ne = null;
		try {
			ne = searchLdapForResults();
			if (!ne.hasMore()) {
				String destinationFolder = getServerInstallationPath();
				String scriptsFolderPath = destinationFolder + File.separator + SERVER_INSTALLER_SCRIPTS_FOLDER;
				File scriptsFolder = new File(scriptsFolderPath);
				if (scriptsFolder.exists() && scriptsFolder.isDirectory()) {
					org.apache.commons.io.FileUtils.deleteDirectory(scriptsFolder);
				}
				updateDigestInLDAP(null);
			}
		} catch (NamingException e) {
			LOGGER.error("Error while getting ldap context :{}", e.getMessage());
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			closeEnumeration(ne);
		}
    }

	/**
	 * Walks all installer entries and tracks the highest version seen. The result is true only if
	 * the entry that last raised the highest version is the target, and any later tie resets it to
	 * false. Example order A 8.17.0, target 8.18.0, C 8.18.0: the target sets true, then C ties
	 * and the result is false.
	 */
	private boolean checkScriptsVersion(String targetDn) {
        String targetCN = "CN=" + Util.nameFromDn(targetDn);
		String highestVersion = "0";
		boolean needDownload = false;
		NamingEnumeration<SearchResult> ne = searchLdapForResults();
		try {
		while (ne.hasMoreElements()) {
			SearchResult res = ne.nextElement();
			String resultName = res.getName();
			if (targetCN != null) {
				Attributes attr = res.getAttributes();
				// Entries without metadata, or without a three-part numeric version, take no part
				// in the comparison.
				if (attr.get(ATTR_PAE_METADATA) == null) {
					continue;
				}
				String metadatastring = attr.get(ATTR_PAE_METADATA).toString();
				String version = getValueFromMetadata(metadatastring, "version:(\\d+\\.\\d+\\.\\d+)");
				if (version == null) {
					continue;
				}
				// Starting from "0", the first versioned entry always raises the maximum unless it
				// is 0.0.0.
				if (compareVersions(version, highestVersion) > 0) {
					highestVersion = version;
					needDownload = targetCN.equalsIgnoreCase(resultName);
				} else if (version.equals(highestVersion)) {
					needDownload = false;
				}
			} else {
				LOGGER.debug("Missing CN : {}", getServerDn());
			}
		}
		} finally {
			closeEnumeration(ne);
		}
		return needDownload;
    }
  
	/**
	 * Returns early when extraction left no temporary folder, for example after a failed download
	 * that deleted it. Only top-level .ps1, .json and .txt files are hashed, but
	 * moveScriptsToDestinationFolder later moves everything in the folder.
	 */
	private void downloadScriptsAndValidateChecksum(String sourceFileUrl, String serverInstallationPath, String timestamp) {
		String content = null;
		downloadScriptsFromZipUrl(sourceFileUrl, serverInstallationPath, timestamp);
		String tempFolder = serverInstallationPath + File.separator + SERVER_INSTALLER_SCRIPTS_TEMP_FOLDER + timestamp;
		if (!new File(tempFolder).isDirectory()) {
			return;
		}
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
			List<Path> files = new ArrayList<>();
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(tempFolder), "*.{ps1,json,txt}")) {
				for (Path path : stream) {
					if (!Files.isDirectory(path)) {
						if (path.getFileName().toString().equals(CHECKSUM_FILE)) {
							// Line breaks are stripped so a trailing newline in the checksum file
							// does not break the comparison.
							content = Files.readString(path).replaceAll("\\R", "");
						} else {
							files.add(path);
						}
					}
				}
			}
			// sort the file to calculate consistent checksum
			files.sort(Comparator.comparing(p -> p.getFileName().toString()));
			for (Path path : files) {
				byte[] byteArray = Files.readAllBytes(path);
				digest.update(byteArray);
			}
			byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Each byte becomes two lowercase hex digits, for example 0x0a becomes "0a" and -1
                // becomes "ff", giving 64 characters in all.
                sb.append(String.format("%02x", b));
            }
            String hash = sb.toString();
			// The comparison is case-sensitive, so the checksum file must hold lowercase hex. On a
			// mismatch or a missing checksum file, the temporary folder is deleted and the
			// existing scripts stay as they were.
			if (content != null && content.equals(hash)) {
				moveScriptsToDestinationFolder(serverInstallationPath, timestamp);
				updateDigestInLDAP(hash);
			} else {
				deleteTempScriptsFolder(timestamp);
				LOGGER.error("Failed to verify checksum for server installer scripts from url : {}, hence script download failed" +
						"The checksum does not match the expected value.", sourceFileUrl);
			}
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new RuntimeException(e);
        }
    }

	/**
	 * Re-reads the install path through PowerShell instead of taking it from the caller. A
	 * deletion failure is only logged.
	 */
	private void deleteTempScriptsFolder(String timestamp) {
		String destinationFolder = getServerInstallationPath();
		String tempScriptsFolderPath = destinationFolder + File.separator + SERVER_INSTALLER_SCRIPTS_TEMP_FOLDER + timestamp;
		File scriptsFolder = new File(tempScriptsFolderPath);
		if (scriptsFolder.exists() && scriptsFolder.isDirectory()) {
			try {
				org.apache.commons.io.FileUtils.deleteDirectory(scriptsFolder);
			} catch (IOException e) {
				LOGGER.error("Failed to delete temp scripts folder: {}", e.getMessage());
			}
		}
	}

	/**
	 * Creates or empties the destination first, so no files from the previous version survive. An
	 * I/O failure is logged and rethrown as unchecked before the digest is written.
	 */
	private void moveScriptsToDestinationFolder(String serverInstallationPath, String timestamp) {
		File sourceDir = new File(serverInstallationPath + File.separator + SERVER_INSTALLER_SCRIPTS_TEMP_FOLDER + timestamp);
		File destinationDir = new File(serverInstallationPath + File.separator + SERVER_INSTALLER_SCRIPTS_FOLDER);
		try {
			if (!destinationDir.exists()) {
				FileUtils.forceMkdir(destinationDir);
			} else {
				FileUtils.cleanDirectory(destinationDir);
			}
			File[] files = sourceDir.listFiles();
			if (files != null) {
				for (File file : files) {
					FileUtils.moveFileToDirectory(file, destinationDir, false);
				}
			}
			FileUtils.deleteDirectory(sourceDir);
		} catch (IOException e) {
			LOGGER.error("Downloading scripts failed : {}", e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * The SMB branch hands the UNC path, target folder and timeout to the queue handler. A nonzero
	 * result deletes the temporary folder and logs the formatted error. Other URLs are streamed
	 * and unzipped here.
	 */
	private void downloadScriptsFromZipUrl(String zipFileUrl, String scriptsFolderPath, String timestamp) {
        // Define the destination folder to store the scripts
		String destinationFolder = scriptsFolderPath + File.separator + SERVER_INSTALLER_SCRIPTS_TEMP_FOLDER + timestamp;
		if(isSmbUrl(zipFileUrl)) {
			// Convert the SMB URL to a UNC path
			String uncPath = convertSmbUrlToUnc(zipFileUrl);

			// Prepare the request parameters
			PropertyBag requestParams = new PropertyBag();
			PropertyBag response = new PropertyBag();

			// Add parameters to the request
			requestParams.add(UNC_PATH, uncPath);
			requestParams.add(TARGET_DIRECTORY, destinationFolder);
			requestParams.addInt(TIME_OUT_MS, TIME_OUT_MS_VALUE);

			// Send the message to the appropriate handler
			int result = MessageHandler.SendMsg(LOCAL_LCM_QUEUE, "downloadAndProcessFileFromSMB", requestParams, response);

			// Check the result of the operation
			if (result != 0) {
				String errorMessage = response.formatError(result);
				handleDownloadFailure(destinationFolder, errorMessage);
			}
		} else {
			try {
				// Create a URL object from the ZIP file URL
				URL url = new URL(zipFileUrl);

				// Open a connection to the URL and retrieve the input stream
				try (InputStream inputStream = url.openStream();
					 ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream))) {

					// Get the first object or file within the ZIP file
					ZipEntry entry = zipInputStream.getNextEntry();
					// An empty archive goes to the catch below, which removes the temporary
					// folder.
					if (entry == null) {
						throw new IOException("ZIP file is empty or not accessible.");
					}

					Path destinationPath = new File(destinationFolder).getCanonicalFile().toPath();

					// Iterate through the entries in the ZIP file
					while (entry != null) {
						if (!entry.isDirectory()) {
							// Extract the file name from the entry's full path
							String fileName = entry.getName();
							// Drops everything up to the first '/', so "lcm/sub/a.ps1" becomes
							// "sub/a.ps1". A name without '/' is kept whole because indexOf
							// returns -1.
							File outputFile = new File(destinationFolder, fileName.substring(fileName.indexOf('/') + 1));
							// Canonical paths reject entries that resolve outside the temporary
							// folder, such as "x/../../a.ps1".
							if (!outputFile.getCanonicalFile().toPath().startsWith(destinationPath)) {
								throw new IOException("ZIP entry is outside of the target directory: " + fileName);
							}

							// Ensure the parent directory exists
							File parentDir = outputFile.getParentFile();
							if (parentDir != null && !parentDir.exists()) {
								parentDir.mkdirs();
							}

							// Replace the file if it already exists
							Files.copy(zipInputStream, outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
						// Move to the next entry
						entry = zipInputStream.getNextEntry();
					}
				}
				LOGGER.info("Extraction complete.");
			} catch (IOException e) {
				LOGGER.error("Extraction failed : {}", e.getMessage());
				// Removing the partial folder makes the caller's isDirectory check return early,
				// so the checksum step is skipped.
				FileUtils.deleteQuietly(new File(destinationFolder));
			}
		}
    }

	/**
	 * Replaces pae-Digest on "cn=<NetBIOS name>,OU=Server,OU=Properties" for this machine. Naming
	 * failures are only logged.
	 */
	private void updateDigestInLDAP(String hash) {
		String computerName = WinAuthUtils.getNetBIOSComputerName();
		LdapContext ldapContext = null;
		try {
			ldapContext = LdapContextManager.getInstance().getLdapContext();
			ModificationItem modifications = new ModificationItem(
					DirContext.REPLACE_ATTRIBUTE,
					new BasicAttribute(ATTR_PAE_DIGEST, hash)
			);
            assert ldapContext != null;
			String serverDN = "cn=" + computerName + "," + LCMHandler.DN_SERVER_PROPERTIES;
			ldapContext.modifyAttributes(serverDN, new ModificationItem[]{modifications});
		} catch(NamingException e) {
			LOGGER.error("Error writing digest value: {}", e.getMessage());
		} finally {
			Util.closeContext(ldapContext, true);
		}
	}

	/**
	 * With default SearchControls the search is one level below the installer container. The
	 * filter leaves out entries with pae-VDMSecurityServer=1 or pae-VDMGateway=1. Naming errors
	 * become unchecked exceptions.
	 */
	private NamingEnumeration<SearchResult> searchLdapForResults() {
		LdapContext ldapContext = null;
		try {
			ldapContext = LdapContextManager.getInstance().getLdapContext();
			SearchControls controls = new SearchControls();
			return ldapContext.search(DN_BROKER_INSTALLERS_PROPERTIES,
					"(&(objectclass=*)(&(!(pae-VDMSecurityServer=1))(!(pae-VDMGateway=1))))", controls);
		} catch (NamingException e) {
			throw new RuntimeException(e);
		} finally {
			Util.closeContext(ldapContext, false);
		}
	}

	private static void closeEnumeration(NamingEnumeration<?> ne) {
		if (ne != null) {
			try {
				ne.close();
			} catch (NamingException e) {
				LOGGER.debug("Failed to close search results: {}", e.getMessage());
			}
		}
	}

	/**
	 * Returns capture group 1 of the first match, or null when nothing matches. The pattern is
	 * compiled on every call.
	 */
	private String getValueFromMetadata(String metadatastring, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(metadatastring);
		String version = null;
		if(matcher.find()) {
			version = matcher.group(1);
		}
		return version;
	}

	/**
	 * Checks two registry keys in turn and returns the first line the command prints. When neither
	 * key exists, nothing is printed and readLine yields null. The output is read before waitFor,
	 * so the call blocks until the process finishes.
	 */
	public String getServerInstallationPath() {
        StringBuilder builder = new StringBuilder();
            builder.append("powershell.exe -Command \"")
                .append("if (Test-Path -Path 'HKLM:\\SOFTWARE\\Solbevo\\Horizon') { ")
                .append("$ServerInstallPath = (Get-ItemProperty -Path 'HKLM:\\SOFTWARE\\Solbevo\\Horizon' -Name ServerInstallPath -ErrorAction Stop).ServerInstallPath; Write-Output $ServerInstallPath; ")
                .append("} elseif (Test-Path -Path 'HKLM:\\SOFTWARE\\VMware, Inc.\\VMware VDM\\') { ")
                .append("$ServerInstallPath = (Get-ItemProperty -Path 'HKLM:\\SOFTWARE\\VMware, Inc.\\VMware VDM\\' -Name ServerInstallPath -ErrorAction Stop).ServerInstallPath; Write-Output $ServerInstallPath ")
                .append("} ");
		String command = builder.toString();
		try {
			Process process = Runtime.getRuntime().exec(command);
			String serverInstallPath;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				serverInstallPath = reader.readLine();
			}
			process.waitFor();
			return serverInstallPath;
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
    }

	/**
	 * The first entry whose name equals the target CN decides the result. Any other entry is
	 * skipped, and no match returns null.
	 */
	private String retrieveScriptsZipUrl(String targetDn) {
		String targetCN = "CN=" + Util.nameFromDn(targetDn);
		String fileUrl;
        try {
            NamingEnumeration<SearchResult> ne = searchLdapForResults();
            try {
            while (ne.hasMoreElements()) {
                SearchResult res = ne.nextElement();
                if (!targetCN.equalsIgnoreCase(res.getName())) {
                    continue;
                }
                // A matching entry without metadata throws here, ends in the catch below and
                // returns null.
                String metadatastring = res.getAttributes().get(ATTR_PAE_METADATA).toString();
                fileUrl = getValueFromMetadata(metadatastring, "file_url:(.+?),");
                String buildVersion = getValueFromMetadata(metadatastring, "version:(\\d+\\.\\d+\\.\\d+)");

                if (fileUrl != null) {
                    int lastSlash = fileUrl.lastIndexOf('/');
                    String baseUrl = fileUrl.substring(0, lastSlash + 1);
                    String fileName = fileUrl.substring(lastSlash + 1);
                    // if brokerVersion is less than 8.18.0 lcm.zip is present in downloads folder
                    if (buildVersion != null && compareVersions(buildVersion, "8.18.0") >= 0) {
                        Pattern pattern = Pattern.compile("Solbevo-Horizon-Connection-Server-x86_64-(.+)\\.exe");
                        Matcher matcher = pattern.matcher(fileName);
                        if (matcher.find()) {
                            String version = matcher.group(1);
                            return baseUrl + "Solbevo-Horizon-Lcm-" + version + ".zip";
                        }
                    }
                    return baseUrl + "lcm.zip";
                }
                return null;
            }
            } finally {
                closeEnumeration(ne);
            }
        } catch (Exception e) {
            LOGGER.error("Error while getting ldap context : {}", e.getMessage());
            return null;
        }
        return null;
    }

	public static boolean isSmbUrl(String url) {
		// The prefix check ignores case, and null gives false.
		return url != null && url.toLowerCase().startsWith("smb://");
	}

	public static String convertSmbUrlToUnc(String smbUrl) {
		// Remove "smb://" or "SMB://" prefix and convert to UNC path
		String uncPath = smbUrl.replaceAll("(?i)smb://", "");
		uncPath = uncPath.replace("/", "\\");
		uncPath = "\\\\" + uncPath;
		return uncPath;
	}

	/**
	 * A failure to delete the partial folder throws before the download error is logged.
	 */
	private void handleDownloadFailure(String tempFolderPath, String errorMessage) {
		File scriptsFolder = new File(tempFolderPath);
		if (scriptsFolder.exists() && scriptsFolder.isDirectory()) {
			try {
				org.apache.commons.io.FileUtils.deleteDirectory(scriptsFolder);
			} catch (IOException e) {
				LOGGER.error("Failed to delete scripts folder: " + tempFolderPath, e);
				throw new RuntimeException("Failed to delete scripts folder", e);
			}
		}
		LOGGER.error("Failed to download and process file from SMB: " + errorMessage);
	}

	/**
	 * Compares parts numerically, counting missing parts as 0. "8.18" equals "8.18.0", and "8.9.0"
	 * against "8.18.0" gives 9-18 = -9, unlike a string comparison. Non-numeric parts throw
	 * NumberFormatException.
	 */
	private int compareVersions(String v1, String v2) {
		String[] parts1 = v1.split("\\.");
		String[] parts2 = v2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			int n1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
			int n2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
			if (n1 != n2) return n1 - n2;
		}
		return 0;
	}

}
