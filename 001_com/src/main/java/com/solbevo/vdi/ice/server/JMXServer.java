/*
 * Starts the tunnel process. main redirects console output when asked and configures logging. It
 * then runs the tunnel initializer and loads the local server config to find WinAuth libraries.
 * Finally it creates a JMX MBeanServer, registers the Ice MBean by class name and invokes its
 * startServer operation with the log directory. A failure while loading config or setting up the
 * MBean ends the JVM with exit status 1.
 */
package com.solbevo.vdi.ice.server;

import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.logger.LogLevel;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.config.ConfigAttributes;
import com.solbevo.vdi.logger.config.ConfigType;
import com.solbevo.vdi.logger.config.ConfigurationException;
import com.solbevo.vdi.logger.config.impl.LoggerConfigMgr;
import com.solbevo.vdi.ob.tunnelservice.ExceptionFormatter;
import com.solbevo.vdi.ob.tunnelservice.TunnelInitializer;
import com.solbevo.vdi.ob.tunnelservice.VersionInfo;
import com.sun.jdmk.TraceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public class JMXServer {
	
	static Logger log = Logger.getLogger(JMXServer.class);
	
    public static final String winAuthDllDir = "winauthDLLDir";	
	
    
    
    /**
     * Environment variables that control File Logging of System Out and System Err
     */
    private static final String systemOutFileName = "tunnel-system_out.txt";
    private static final String systemErrFileName = "tunnel-system_err.txt";
    /**
     * Both values are read from the environment once, at class load; logDir is also the argument
     * passed to startServer.
     */
    private static final String logDir = System.getenv("VDM_LOG_DIR");
    private static final String systemOutLogging = System.getenv("VDM_SYSTEM_OUT_LOGGING");

    /**
     * Check if system out and system error redirect is enabled and redirect if enabled
     */
    private static void redirectSystemOutput()
    {
        // Redirection happens only when VDM_SYSTEM_OUT_LOGGING is exactly 1; any other value
        // leaves the console streams alone.
        if (systemOutLogging != null && "1".equals(systemOutLogging)) {
            log.debug("Redirecting standard output to: " + logDir + systemOutFileName);
            log.debug("Redirecting standard error to: " + logDir + systemErrFileName);
            try {
                // Directory and file name are joined with no separator, so VDM_LOG_DIR must end
                // with one: C:\logs\ gives C:\logs\tunnel-system_out.txt. FileOutputStream
                // truncates an existing file on each start.
                PrintStream so = new PrintStream( new FileOutputStream(logDir + systemOutFileName) );
                PrintStream se = new PrintStream( new FileOutputStream(logDir + systemErrFileName) );                
                System.setOut(so);
                System.setErr(se);                
            } catch (FileNotFoundException e) {
               // System.setOut and System.setErr run only after both files open, so on failure
               // both original streams are kept and startup continues.
               log.error("Could not create system out/error file: " + e.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("Could not create system out/error file: " + e.getMessage(), e);
                }
            }
        }
    }
    /**
	 * Entry point of the Tunnel application: initializes the JMX agent,
	 * instantiates the Ice Server MBean and starts it.
	 * 
	 * @param args
	 */
	@SuppressWarnings("deprecation")
	public static void main(String[] args) 
	{
            //Logger Init
            redirectSystemOutput();
	 // log4j.cfg is looked up relative to the working directory. Without it, a basic INFO
	 // configuration is used; a file that fails to load is only logged.
	 File log4jcfg = new File("log4j.cfg");	
	    if (log4jcfg.exists())
	    {
	    	System.out.println("Using log4j configuration from: " + log4jcfg.getPath());
    		try {
    			Map<ConfigAttributes, String> cfg = new HashMap<ConfigAttributes, String>();
    			cfg.put(ConfigAttributes.CONFIG_FILE, log4jcfg.getPath());
    			LoggerConfigMgr.configure(ConfigType.CONFIG_FILE, cfg);
    		} catch (ConfigurationException ex) {
    			log.error(ex);
    		}
	    } else {
	    	System.out.println("Using log4j BasicConfigurator");
	    	LoggerConfigMgr.createBasicLoggerConfig(LogLevel.INFO);
	    }
	    
	    	log.debug("Secure Tunnel Server version: " +  VersionInfo.version);
		
		// Display Java version, sometimes helpful to quickly see which Java 
		// version was used to run the Tunnel server.
		log.debug("Java version: '" + System.getProperty("java.version") + "'");
		
		// Runs after logging is configured and before the local config is loaded.
		TunnelInitializer.initialize();
		
		// If debugging is set, output the system properties
		if(log.isDebugEnabled())
		{
			try
			{
				Properties props = System.getProperties();
				
				// Keys are cast to String, so a non-String key throws; the warning below reports
				// it and the listing stops without ending startup.
				Iterator propsIterator = props.keySet().iterator();
				
				String key = "";
				String value = "";
				
				while(propsIterator.hasNext())
				{
					key = (String)propsIterator.next();
					value = props.getProperty(key);
					
					log.debug("System property: " + key + "=" + value);
				}
			}
			catch(Exception e)
			{
				log.warn("Failed to render the system properties: " + ExceptionFormatter.format(e), e); 
			}
		}
		
        try {
           // A failure to read trace options is logged and startup continues.
           TraceManager.parseTraceProperties();
        } catch (IOException e) {
           log.error( "Setting trace options", e);
        }

    // Preload configuration so we can determine the location of the winauth DLLs
	log.trace("Loading local config...");
	
	ServerConfig config = null;
	try
	{
        // A failure here stops the process. The return after System.exit is there because the
        // compiler does not know that exit never returns.
        config = Ice.loadLocalConfig();
	}
	catch(IOException ioe)
	{
    	log.error("Could not preload properties for winauth config: "+ioe , ioe);
    	System.exit(1);
    	return;
	}

    log.trace("Check local config for winauth dll...");

	if(config != null)
	{
		// When winauthDLLDir is set, WinAuth is initialised from that directory before the MBean
		// server exists.
		String winau = config.getProperty(winAuthDllDir);
		if(winau != null){
			log.warn("Explicitly loading WinAuth: "+winau);
			WinAuthUtils.initiateStandaloneWinAuth(winau);
		}
	}
	
	// Create the JMX agent.
	log.trace("Creating MBeanServer...");
	
	MBeanServer mbeanServer = null;
	try
	{
		// The argument becomes the server's default domain, which the object name below is built
		// from.
		mbeanServer = MBeanServerFactory.createMBeanServer("IceServer");
	}
	catch(Exception e)
	{
		log.fatal("Could not create the MBeanServer", e);
		System.exit(1);
	}
	
	// Covers a null result as well as the thrown exception handled above.
	if(mbeanServer == null)
	{
		log.fatal("Could not create the MBeanServer");
		System.exit(1);
		return;
	}
	
	// Build the Ice Server MBean object name (entity identifier) based on
	// the default domain of the current MBean server.
	log.trace("Building object name...");
	
	ObjectName mbeanName = null;
	try
	{
		// With the default domain IceServer, this gives IceServer:name=service.
		mbeanName = new ObjectName(mbeanServer.getDefaultDomain() + ":name=service");
	}
	catch(Exception e)
	{
		log.fatal("Could not build Ice Server MBean object name", e);
		System.exit(1);
	}
	
	// Instantiate the Ice Server MBean.
	log.trace("Instantiating Ice Server MBean...");
	
	String className = "com.solbevo.vdi.ice.server.Ice";
	try
	{
		// The MBean server loads and constructs the named class itself, so the class must be on
		// the classpath with a public constructor taking no arguments.
		mbeanServer.createMBean(className, mbeanName);
	}
	catch(Exception e)
	{
		log.fatal("Could not instantiate the Ice Server MBean", e);
		System.exit(1);
	}
		
	log.trace("Starting Ice Server...");
	
	// params and signature must match startServer(String logDirectory) in IceMBean; logDir is null
	// when VDM_LOG_DIR is unset.
	Object[] params = new Object[1];
	params[0] = logDir;
	String[] signature = new String[1];
	signature[0] = "java.lang.String"; 
	
	try
	{
		mbeanServer.invoke(mbeanName, "startServer", params, signature);
	}
	catch(Exception e)
	{
		log.fatal("Could not start the Ice Server MBean", e);
		System.exit(1);
	}
	
	log.trace("Ice Server started.");
}
}
