/*
 * Command-line tool that loads client SSL settings from LDAP, then passes the first argument to a
 * matching registered command and uses its result as the exit status. main initialises the console
 * and installs the LDAP thumbprint manager, then reads the SSL properties before any command runs.
 * The constructor registers each command under its own name in an insertion-ordered map and gives
 * it a back reference to this tool. go prints help for a missing or unknown command and hands the
 * remaining arguments to the matched one.
 */
package com.solbevo.vdi.horizondbchk;

import com.solbevo.vdi.commonutils.I18NUtils;
import com.solbevo.vdi.commonutils.RenderList;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.console.WSConsole;
import com.solbevo.vdi.desktopcontroller.LdapThumbprintManager;
import com.solbevo.vdi.horizondbchk.command.DisableDesktop;
import com.solbevo.vdi.horizondbchk.command.EnableDesktop;
import com.solbevo.vdi.horizondbchk.command.FindDesktop;
import com.solbevo.vdi.horizondbchk.command.FindMachine;
import com.solbevo.vdi.horizondbchk.command.HorizonDbCmd;
import com.solbevo.vdi.horizondbchk.command.HorizonDbHelp;
import com.solbevo.vdi.horizondbchk.command.RemoveMachine;
import com.solbevo.vdi.horizondbchk.command.ScanMachines;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.LogLevel;
import com.solbevo.vdi.logger.config.impl.LoggerConfigMgr;
import com.solbevo.vdi.ssl.ThumbprintManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

public class HorizonDbChk {
    private final static HorizonDbLog log = HorizonDbLog.getInstance();

    /**
     * LinkedHashMap keeps registration order for getCommands. Registering a duplicate name
     * replaces the earlier command but keeps its original position.
     */
    private HashMap<String, HorizonDbCmd> commandMap = new LinkedHashMap<String, HorizonDbCmd>();

    private static final String RDN_PROPERTIES = "ou=properties";
    /**
     * Resolves to the entry "cn=common,ou=global,ou=properties", relative to the LDAP context.
     */
    private static final String RDN_COMMON_GLOBAL_PROPERTIES = "cn=common,ou=global," + RDN_PROPERTIES;
    private static final String CLIENT_SECURE_PROTOCOLS = "pae-ClientSSLSecureProtocols";
    private static final String CLIENT_CIPHER_SUITES = "pae-ClientSSLCipherSuites";
    private static final String CERTIFICATE_SIGNATURE_ALGORITHM = "pae-SSLCertificateSignatureAlgorithm";
    private static final String THUMBPRINT_ALGORITHMS = "pae-SSLThumbprintAlgorithms";
	private static final String PREFERRED_THUMBPRINT_ALGORITHM = "pae-SSLPreferredThumbprintAlgorithm";
	private static final String CLIENT_SIGNATURE_SCHEMES = "pae-SSLClientSignatureSchemes";
    private static final String NAMED_GROUPS = "pae-SSLNamedGroups";
    
    static {
    	// Logging is configured to OFF when the class loads, before main runs.
    	LoggerConfigMgr.createBasicLoggerConfig(LogLevel.OFF);
    }

    public static void main(String[] argv) throws Exception {
        // Initialize the console
        WSConsole wsConsole = WSConsole.getInstance(true);
        wsConsole.init();
        
        // Set the LDAP thumbprint manager
		LdapThumbprintManager ltm = new LdapThumbprintManager();
		// The thumbprint manager is installed before fetchAndUpdateSSLConfiguration opens the LDAP
		// context.
		ThumbprintManager.setDefault(ltm);

        //store SSL config from LDAP
        fetchAndUpdateSSLConfiguration();

        HorizonDbChk viewDbChk = new HorizonDbChk();
        int status = viewDbChk.go(argv);
        // A zero status returns normally; any other status, such as -1 from an unknown command,
        // ends the process through System.exit.
        if (status != 0) {
            // for error scenarios we need to make sure we return the correct status
            // so we use system exit
            System.exit(status);
        }
    }

    /**
     * The order of registration here is the order getCommands returns.
     */
    public HorizonDbChk() {
        addCommand(new FindDesktop());
        addCommand(new EnableDesktop());
        addCommand(new DisableDesktop());
        addCommand(new FindMachine());
        addCommand(new RemoveMachine());
        addCommand(new ScanMachines());
        addCommand(new HorizonDbHelp());
    }

    public Collection<HorizonDbCmd> getCommands() {
        return commandMap.values();
    }

    public void addCommand(HorizonDbCmd command) {
        // The back reference is set before the command becomes reachable through the map.
        command.setHorizonDbChk(this);
        commandMap.put(command.getCommand(), command);
    }

    public HorizonDbCmd getCommand(String command) {
        return commandMap.get(command);
    }

    /**
     * Returns -1 when no command or an unknown command is given, after printing help if a help
     * command is registered. An exception from execute is printed and -1 is returned.
     */
    public int go(String tokens[]) throws Exception {
        if (tokens.length == 0) {
            log.printMessage(Messages.MsgNoCommandSpecified);
            log.println("");
            // Help is looked up by its localized name from the message bundle, so it is found only
            // if the help command registered under that same string; otherwise no help is printed.
            HorizonDbCmd command = commandMap.get(I18NUtils.getString(Constants.MESSAGE_BUNDLE, Messages.CmdHelp));
            if (command != null) {
                command.printAllCommandHelp();
            }
            return -1;
        }

        // command is in the first bucket
        String commandStr = tokens[0];
        HorizonDbCmd command = commandMap.get(commandStr);

        // validate command
        if (command == null) {
            log.printMessage(Messages.ErrUnknownCommand, commandStr);
            log.println("");
            command = commandMap.get(I18NUtils.getString(Constants.MESSAGE_BUNDLE, Messages.CmdHelp));
            if (command != null) {
                command.printAllCommandHelp();
            }
            return -1;
        }

        // hand the remaining arguments to the command
        int result = 0;
        try {
            // Drops the command name, e.g. tokens {cmd, a, b} become {a, b}; a lone command gives
            // an empty array.
            String[] argArray = new String[tokens.length - 1];
            System.arraycopy(tokens, 1, argArray, 0, tokens.length - 1);
            result = command.execute(argArray);
        } catch (Throwable t) {
            // Print the underlying cause when there is one
            if (t.getCause() != null) {
                t = t.getCause();
            }

            t.printStackTrace();
            result = -1;
        }

        return result;
    }

    /**
     * Fetch SSL configuration from LDAP
     */
    private static void fetchAndUpdateSSLConfiguration() {
        // Declared outside the try so that the finally block can close it.
        LdapContext ldapContext = null;
        try {
            // Fetch attributes from LDAP
            ldapContext = LdapContextManager.getInstance().getLdapContext();
            // All seven attributes are requested in one read of the common global properties
            // entry.
            final Attributes attrs =
                    ldapContext.getAttributes(
                            RDN_COMMON_GLOBAL_PROPERTIES,
                            new String[] {
                                    CLIENT_SECURE_PROTOCOLS,
                                    CLIENT_CIPHER_SUITES,
                                    CERTIFICATE_SIGNATURE_ALGORITHM,
                                    THUMBPRINT_ALGORITHMS,
                            		PREFERRED_THUMBPRINT_ALGORITHM,
                            		NAMED_GROUPS,
                            		CLIENT_SIGNATURE_SCHEMES});

            // Update the configuration
            updateClientSSLProtocols(attrs);

            updateClientSSLCipherSuites(attrs);
            
            SslUtils.setCertificateSignatureAlgorithm(Util.processStringAttr(attrs, null, CERTIFICATE_SIGNATURE_ALGORITHM, false));
            
            SslUtils.setThumbprintAlgorithms(Util.processStringAttrAsList(attrs, null, THUMBPRINT_ALGORITHMS, false));
            
            SslUtils.setPreferredThumbprintAlgorithm(Util.processStringAttr(attrs, null, PREFERRED_THUMBPRINT_ALGORITHM, false));

            SslUtils.setSignatureSchemes(SslUtils.sslRole.CLIENT, Util.processStringAttrAsList(attrs, null, CLIENT_SIGNATURE_SCHEMES, false));
            
            SslUtils.setNamedGroups(Util.processStringAttrAsList(attrs, null, NAMED_GROUPS, false));
            
        } catch (NamingException e) {
            // The NamingException is reported but not rethrown, so settings applied before the
            // failure stay in place and the command still runs.
            log.printMessage(Messages.ErrMsgADAMError, e.getLocalizedMessage());
            log.println("");
        } finally {
            // The context is closed on both success and failure.
            Util.closeContext(ldapContext, true);
        }
    }

    /**
     * Update client SSL protocols
     *
     * @param attrs
     *            LDAP attributes
     */
    private static void updateClientSSLProtocols(Attributes attrs) {
        // Client
        final List<String> secureProtocols =
            Util.processStringAttrAsList(attrs, null, CLIENT_SECURE_PROTOCOLS, false);

        final String[] protocols = RenderList.stringListToArray(secureProtocols);

        // When no array results, client protocol settings are left unchanged. Otherwise the whole
        // list becomes the secure set, e.g. [TLSv1.3, TLSv1.2] prefers TLSv1.3.
        if (null != protocols) {
            log.printMessage(Messages.MsgConfigClientSSLProtocols, Arrays.toString(protocols));
            log.println("");

            SslUtils.setSecureProtocols(SslUtils.sslRole.CLIENT, protocols);
            // The first in the list of SSL protocols is the preferred protocol.
            SslUtils.setPreferredProtocol(SslUtils.sslRole.CLIENT, protocols[0]);
        }
    }

    private static void updateClientSSLCipherSuites(Attributes attrs) {
        final List<String> cipherSuites =
            Util.processStringAttrAsList(attrs, null, CLIENT_CIPHER_SUITES, false);

        final String[] ciphers = RenderList.stringListToArray(cipherSuites);

        // When no array results, client cipher suites are left unchanged; otherwise the full list
        // replaces them.
        if (null != ciphers) {
            log.printMessage(Messages.MsgConfigClientCipherSuites, Arrays.toString(ciphers));
            log.println("");

            SslUtils.setCipherSuites(SslUtils.sslRole.CLIENT, ciphers);
        }
    }
}
