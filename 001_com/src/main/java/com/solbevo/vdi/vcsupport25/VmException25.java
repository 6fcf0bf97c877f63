/*
 * Turns faults from the com.solbevo.vim25hic web-service layer into a checked exception hierarchy
 * and readable messages. getMethodFault pulls a MethodFault out of a thrown exception, either by
 * calling getFaultInfo on a *FaultMsg exception or by unmarshalling a SOAP fault's detail with a
 * shared JAXB context. fromFault then picks an exception subtype by the fault's class and builds
 * its message. getMethodFaultMessage joins the exception text with the fault's localized messages.
 * The JAXB context is a static field set up when the class loads and retried lazily if that
 * failed.
 */
package com.solbevo.vdi.vcsupport25;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vim25hic.CustomizationFault;
import com.solbevo.vim25hic.DuplicateName;
import com.solbevo.vim25hic.FileLocked;
import com.solbevo.vim25hic.FileNotFound;
import com.solbevo.vim25hic.InsufficientGraphicsResourcesFault;
import com.solbevo.vim25hic.InsufficientResourcesFault;
import com.solbevo.vim25hic.InvalidArgument;
import com.solbevo.vim25hic.InvalidCollectorVersion;
import com.solbevo.vim25hic.InvalidLogin;
import com.solbevo.vim25hic.InvalidPowerState;
import com.solbevo.vim25hic.InvalidState;
import com.solbevo.vim25hic.LocalizableMessage;
import com.solbevo.vim25hic.LocalizedMethodFault;
import com.solbevo.vim25hic.ManagedObjectNotFound;
import com.solbevo.vim25hic.MethodAlreadyDisabledFault;
import com.solbevo.vim25hic.MethodFault;
import com.solbevo.vim25hic.MethodFaultFaultMsg;
import com.solbevo.vim25hic.NoDiskSpace;
import com.solbevo.vim25hic.RequestCanceled;
import com.solbevo.vim25hic.SystemError;
import com.solbevo.vim25hic.TaskInProgress;
import com.solbevo.vim25hic.VmConfigFault;

import java.lang.reflect.Method;
import java.util.List;
import java.util.StringJoiner;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.ws.soap.SOAPFaultException;

/**
 * Wraps a MethodFault from com.solbevo.vim25hic, so callers can branch on the exception subtype or
 * the is* checks. Without a fault (vcFault null), every is* check returns false.
 */
public class VmException25 extends Exception {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(VmException25.class);
	
    public static final String SNAPSHOT_HIERARCHY_TOO_DEEP = "Snapshot hierarchy is too deep.";

    /**
     * Null for exceptions built from a message alone, such as NotFound.
     */
    protected final MethodFault vcFault;
    
    /**
     * Shared by every unmarshal. It stays null if creation fails, and each later SOAP fault
     * unmarshal tries to create it again.
     */
    public static JAXBContext jaxbContext = null;
    
    static {
        createJAXBContextIfRequired();
    }
    
    /**
     * Returns true once a context exists. On failure it logs at debug level and returns false,
     * leaving jaxbContext null so the next call retries.
     */
    private static boolean createJAXBContextIfRequired() {
    	try {
            if (null == jaxbContext) {
                jaxbContext = JAXBContext.newInstance("com.solbevo.vim25hic");
            }
            return true;
        } catch (JAXBException jaxbEx) {
            log.debug("JAXBException in creating JAXB context for com.solbevo.vim25hic", jaxbEx);
            return false;
        } catch (Throwable t) {
            log.debug("Unexpected error in creating JAXB context for com.solbevo.vim25hic", t);
            return false;
        }
    }

    public VmException25(String msg) {
        super(msg);
        vcFault = null;
    }

    public VmException25(String msg, MethodFault fault) {
        super(msg);
        vcFault = fault;
    }

    public MethodFault getVCFault() {
        return this.vcFault;
    }

    public static class NotFound extends VmException25 {

		private static final long serialVersionUID = 1L;

		public NotFound(String msg) {
            super(msg);
        }
    }

    /**
     * A null result from getMethodFault still yields a plain VmException25 with vcFault null.
     */
    public static VmException25 fromFault(String msgPrefix, Exception ex, String msg) {
        MethodFault mF = getMethodFault(ex);
        return fromFault(msgPrefix, mF, msg);
    }

    /**
     * When msg is null, the first fault message's text is used, or "No msg provided." if there is
     * none; a null prefix becomes empty. Example: prefix "Clone: ", a VmConfigFault and msg "bad
     * disk" give a VmConfigException25 with "Clone: Configuration failure: bad disk".
     */
    public static VmException25 fromFault(String msgPrefix, MethodFault fault, String msg) {
        if (msg == null) {
            msg = fault != null && fault.getFaultMessage() != null && !fault.getFaultMessage().isEmpty()
                    ? fault.getFaultMessage().get(0).getMessage() : "No msg provided.";
        }
        if (msgPrefix == null) {
            msgPrefix = "";
        }
        if (fault instanceof VmConfigFault) {
            return new VmConfigException25(msgPrefix + "Configuration failure: " + msg, fault);
        } else if (fault instanceof CustomizationFault) {
            return new VmConfigException25(msgPrefix + "Customization failure: " + msg, fault);
        } else if (fault instanceof NoDiskSpace) {
            return new VmDiskException25(msgPrefix + "No disk space: " + msg, fault);
        } else if (fault instanceof InsufficientGraphicsResourcesFault) {
            return new VmGraphicsResourceException25(msgPrefix + "Insufficient graphics resources: " + msg, fault);
        } else if (fault instanceof InsufficientResourcesFault) {
            return new VmResourceException25(msgPrefix + "Insufficient resources: " + msg, fault);
        } else if (fault instanceof FileLocked) {
            return new VmFileLockedException25(msgPrefix + "File locked: " + msg, fault);
        } else if (fault instanceof InvalidPowerState) {
            return new VmInvalidPowerStateException25(msgPrefix + "Invalid powerstate: " + msg, fault);
        } else if (fault instanceof FileNotFound) {
            return new VmFileNotFoundException25(msgPrefix + "File Not Found: " + msg, fault);
        } else if (fault instanceof InvalidState) {
            return new VmInvalidStateException25(msgPrefix + "InvalidState: " + msg, fault);
        } else {
            // Any other fault, or a null one, yields a plain VmException25 with no label added to
            // the message.
            if (log.isTraceEnabled()) {
                log.trace("VmException - not trapped: " + (null != fault ? fault.getClass() : "fault is null"));
            }
            return new VmException25(msgPrefix + msg, fault);
        }
    }

    /**
     * Uses the fault's localized message as msg. If that is null, the three-argument path falls
     * back to the fault's own first message.
     */
    public static VmException25 fromFault(String msgPrefix, LocalizedMethodFault lmfault) {
        return fromFault(msgPrefix, lmfault.getFault(), lmfault.getLocalizedMessage());
    }

    /**
     * Returns null when nothing matches or extraction throws. A null t also ends here, since
     * getClass throws inside the try.
     */
    public static MethodFault getMethodFault(Throwable t) {
        try {
            MethodFault myMf = null;
            // Generated fault exceptions are matched by class-name suffix and read reflectively,
            // so any such type works without an import. A getFaultInfo result that is not a
            // MethodFault causes a ClassCastException, which is caught below.
            if (t.getClass().getName().endsWith("FaultMsg")) {
                Method faultInfoMtd = t.getClass().getMethod("getFaultInfo", (Class[])null);
                myMf = (MethodFault)faultInfoMtd.invoke(t, (Object[])null);
            } else if (t instanceof SOAPFaultException) {
                myMf = getMethodFault((SOAPFaultException)t);
            } else if (t instanceof MethodFaultFaultMsg) {
                myMf = ((MethodFaultFaultMsg)t).getFaultInfo();
            }

            return myMf;
        } catch (Exception ex) {
            log.error("Cannot fetch MethodInfo from exception.");
            log.debug("Cannot fetch MethodInfo from exception ", ex);
            return null;
        }
    }

    /**
     * Returns null only if there is no JAXB context or unmarshalling fails. Otherwise the detail's
     * first child is decoded, and when it is absent or not a MethodFault, a bare MethodFault is
     * built whose one message carries the SOAP fault string.
     */
    public static MethodFault getMethodFault(SOAPFaultException sfEx) {
        Object obj = null;
        MethodFault result = null;

        try {
            Unmarshaller unMarshaller = null;
            if (!createJAXBContextIfRequired()) {
                log.error("Could not initialize JAXBContext for unmarshalling the fault - " + sfEx.getFault().getFaultString(), sfEx);
                return result;
            }

            if (sfEx.getFault() != null && sfEx.getFault().getDetail() != null) {
                unMarshaller = jaxbContext.createUnmarshaller();
                // Only the first child of the detail is read; any further children are ignored.
                JAXBElement<?> elem = (JAXBElement)unMarshaller.unmarshal(sfEx.getFault().getDetail().getFirstChild());
                obj = elem.getValue();
            }
        } catch (JAXBException e) {
        	log.debug("Failed to unmarshall method fault from SOAPFaultException ", sfEx);
            return result;
        }

        if (obj instanceof MethodFault) {
            result = (MethodFault)obj;
        } else {
            LocalizableMessage msg = new LocalizableMessage();
            msg.setMessage("No MethodFault found in SOAPFaultException. Fault msg: " + sfEx.getFault().getFaultString());
            result = new MethodFault();
            result.getFaultMessage().add(msg);
        }
        return result;
    }
    
    /**
     * Generates the error message from the throwable.
     * Message is obtained from the MethodFault object if available else
     * default message from the throwable is returned.
     */
    public static String getMethodFaultMessage(Throwable t) {
        if (t == null) {
            return "t is null";
        }
        MethodFault taskMf = getMethodFault(t);
        if (taskMf == null) {
            return t.getMessage();
        } else {
            return getMethodFaultMessage(taskMf, t);
        }
    }
    
    /**
     * Generates the error message from the method fault and throwable.
     */
    public static String getMethodFaultMessage(MethodFault fault, Throwable t) {
        if (fault == null && t == null) {
            return "fault and t are null";
        }
        // Example: t message "Task failed" and fault messages "A" and "B" give "Task failed A,B".
        // With an empty or null t message the result is "A,B"; with no fault messages it is t's
        // message, which may be null.
        String faultString = (t == null) ? null : t.getMessage();
        List<LocalizableMessage> messages = null != fault ? fault.getFaultMessage() : null;
        
        if (messages != null && !messages.isEmpty()) {
            StringJoiner sj = new StringJoiner(",");
            for (LocalizableMessage message : messages) {
                sj.add(message.getMessage());
            }
            faultString = (faultString == null || faultString.isEmpty()) ? sj.toString() : faultString + " " + sj.toString();
        }
        return faultString;
    }

    /**
     * instanceof matches subclasses of each fault type as well, and whichever exception subtype
     * carries the fault, these checks look only at vcFault.
     */
    public boolean isMoNotFound() {
        return this.vcFault instanceof ManagedObjectNotFound;
    }

    public boolean isMethodAlreadyDisabled() {
        return this.vcFault instanceof MethodAlreadyDisabledFault;
    }

    public boolean isInvalidState() {
        return this.vcFault instanceof InvalidState;
    }

    public boolean isInvalidPowerState() {
        return this.vcFault instanceof InvalidPowerState;
    }

    public boolean isDuplicateName() {
        return this.vcFault instanceof DuplicateName;
    }

    public boolean isInvalidLogin() {
        return this.vcFault instanceof InvalidLogin;
    }

    public boolean isFileNotFound() {
        return this.vcFault instanceof FileNotFound;
    }

    public boolean isVmConfigFault() {
        return this.vcFault instanceof VmConfigFault;
    }

    public boolean isInvalidCollectorVersion() {
        return this.vcFault instanceof InvalidCollectorVersion;
    }

    public boolean isRequestCanceledFault() {
        return this.vcFault instanceof RequestCanceled;
    }

    public boolean isInsufficientGraphicsResourceFault() {
        return this.vcFault instanceof InsufficientGraphicsResourcesFault;
    }

    public boolean isTaskInProgressFault() {
        return this.vcFault instanceof TaskInProgress;
    }

    public boolean isSystemErrorFault() {
        return this.vcFault instanceof SystemError;
    }

    public boolean isInvalidArgumentFault() {
        return this.vcFault instanceof InvalidArgument;
    } 
}
