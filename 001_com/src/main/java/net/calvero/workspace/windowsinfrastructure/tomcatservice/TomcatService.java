package net.calvero.workspace.windowsinfrastructure.tomcatservice;

import com.solbevo.vdi.commonutils.PulseTimer;
import com.solbevo.vdi.logger.LogLevel;
import com.solbevo.vdi.logger.config.impl.LoggerConfigMgr;
import com.solbevo.vdi.mfwj.IService;
import com.solbevo.vdi.mfwj.LifeCycle;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.WorkItem;

import java.lang.reflect.Method;
import java.net.URL;

/*
 * TomcatService - service wrapper that starts and stops Tomcat through its Bootstrap class.
 */
public class TomcatService implements Runnable, IService, Thread.UncaughtExceptionHandler {
	public static final String WINDOWS_SERVICE_NAME = "wstomcat";
	private Thread me;
	public static boolean isPaused = false;
	private PulseTimer pulseTimer = new PulseTimer(WINDOWS_SERVICE_NAME, 1000);

	/*
	 * FindMethod - finds the first public method with the given name in a class
	 */
	private static Method findMethod(Class theClass, String p_methodName)
			throws Exception  {
		Method theMethods[] = {};

		// extract methods from class
		theMethods = theClass.getMethods();

		// looking for specific method
		for (int cnt = 0; cnt < theMethods.length; cnt++) {
			if (theMethods[cnt].getName().equals(p_methodName)) {
				return theMethods[cnt];
			}
		}

		// Null when no public method has this name; overloads are not told apart.
		return null;
	}

	/*
	 * run - thread entry point - starts Tomcat
	 */
	public void run() {
		URL url = TomcatService.class.getResource("/log4j2.xml");
		if (url == null) {
			System.out.println("Using log4j2 BasicConfigurator");
			LoggerConfigMgr.createBasicLoggerConfig(LogLevel.INFO);
		}
		// Readiness is reported before Tomcat is loaded, so a later start failure is only printed.
		LifeCycle.serviceReady(WINDOWS_SERVICE_NAME);
		try {
			Class tomcatMainClass = Class.forName("org.apache.catalina.startup.Bootstrap");
			Method mainMethod = findMethod(tomcatMainClass, "main");
			String[] args = {"start"};
			// The cast passes args as the single String[] argument instead of letting invoke
			// spread it as varargs.
			mainMethod.invoke(null, (Object)args);
			// Reached only after Bootstrap.main returns, and then ends the whole process.
			System.exit(0);
		} catch (Exception E) {
			System.out.println (E.getMessage());
		}
	}

	public void ChannelCallback() {

	}

	// on pause
	public void Pause() {
		isPaused = true;
		TomcatWorkItem.notifyClasses("PAUSE", new PropertyBag());
	}

	// on continue
	public void Continue() {
		isPaused = false;
		TomcatWorkItem.notifyClasses("CONTINUE", new PropertyBag());
	}

	public WorkItem CreateWorkItem() {
		return null;
	}

	// on service exit
	public boolean Exit() {
		// Stop runs on its own thread so Exit returns without waiting for Tomcat to shut down.
		Runnable worker = new Runnable() {
			public void run() {
				try {
					Class tomcatMainClass = Class.forName("org.apache.catalina.startup.Bootstrap");
					Method mainMethod = findMethod(tomcatMainClass, "main");
					String[] args = {"stop"};
					mainMethod.invoke(null, (Object)args);
				} catch (Exception E) {
					System.out.println (E.getMessage());
				}
			}
		};
		(new Thread(worker, "ws_tomcatservice_exit")).start();
		pulseTimer.Stop(false);
		return false;
	}

	// on service init
	public boolean Init(String p_strName) {
		me = new Thread(this, "ws_tomcatservice_init");
		// Set before start so it covers anything escaping run.
		me.setUncaughtExceptionHandler(this);
		// wait before starting the Tomcat thread
		try {
			// An interrupt is swallowed; the Tomcat thread still starts after the sleep.
			Thread.sleep(4000);
		} catch (Exception E) {
			// do nothing
		}
		me.start();
		
		pulseTimer.Start();
		return true;
	}

	/*
	 * uncaughtException - uncaught exceptions of the init thread are ignored
	 */
	public void uncaughtException(Thread t, Throwable e) {

	}

}
