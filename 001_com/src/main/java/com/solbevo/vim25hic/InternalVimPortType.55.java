package com.solbevo.vim25hic;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Web service operations of the InternalVimPortType interface, including the
 * guest operations: credential handling, file and directory management, file
 * transfers, and guest process control and environment variable reads.
 */
@WebService(targetNamespace = "urn:internalvim25", name = "InternalVimPortType")
@XmlSeeAlso({ObjectFactory.class})
public interface InternalVimPortType {


    // Every operation in this interface carries the same action string, which becomes the
    // SOAPAction header of the request. Changing it on one method changes only that operation's
    // header. The @WebParam names are the XML element names on the wire. Renaming a Java parameter
    // is harmless, but renaming a @WebParam name changes the request format. No @WebResult is
    // declared, so success is an empty response. Failure surfaces only as one of the listed fault
    // exceptions or as an unchecked runtime exception. This operation declares no
    // FileFaultFaultMsg.
    @WebMethod(operationName = "ValidateCredentialsInGuest", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ValidateCredentialsInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateCredentialsInGuestRequestType")
    @ResponseWrapper(localName = "ValidateCredentialsInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ValidateCredentialsInGuestResponse")
    public void validateCredentialsInGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
            GuestAuthentication auth
    )
            throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;


    // sessionID is a boxed Long, so null omits the element from the request. The result has the
    // same GuestAuthentication type as the auth parameter of every other operation here, so it can
    // be passed straight into them. ReleaseCredentialsInGuest takes that same type back.
    @WebMethod(operationName = "AcquireCredentialsInGuest", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "AcquireCredentialsInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireCredentialsInGuestRequestType")
    @ResponseWrapper(localName = "AcquireCredentialsInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.AcquireCredentialsInGuestResponse")
    public GuestAuthentication acquireCredentialsInGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "requestedAuth", targetNamespace = "urn:internalvim25")
            GuestAuthentication requestedAuth,
            @WebParam(name = "sessionID", targetNamespace = "urn:internalvim25")
            Long sessionID
    )
            throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;


    // Takes the same GuestAuthentication type that AcquireCredentialsInGuest returns. Returns
    // nothing, so success is an empty response.
    @WebMethod(operationName = "ReleaseCredentialsInGuest", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ReleaseCredentialsInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReleaseCredentialsInGuestRequestType")
    @ResponseWrapper(localName = "ReleaseCredentialsInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReleaseCredentialsInGuestResponse")
    public void releaseCredentialsInGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
            GuestAuthentication auth
    )
            throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;


    // createParentDirectories is a primitive boolean, so false is always sent rather than left
    // out.
    @WebMethod(operationName = "MakeDirectoryInGuest", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "MakeDirectoryInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MakeDirectoryInGuestRequestType")
    @ResponseWrapper(localName = "MakeDirectoryInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MakeDirectoryInGuestResponse")
    public void makeDirectoryInGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
            GuestAuthentication auth,
            @WebParam(name = "directoryPath", targetNamespace = "urn:internalvim25")
            String directoryPath,
            @WebParam(name = "createParentDirectories", targetNamespace = "urn:internalvim25")
            boolean createParentDirectories
    )
            throws FileFaultFaultMsg, GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;


    // Declares FileFaultFaultMsg in addition to the faults shared by every operation in this
    // interface.
    @WebMethod(operationName = "DeleteFileInGuest", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DeleteFileInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteFileInGuestRequestType")
    @ResponseWrapper(localName = "DeleteFileInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteFileInGuestResponse")
    public void deleteFileInGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
            GuestAuthentication auth,
            @WebParam(name = "filePath", targetNamespace = "urn:internalvim25")
            String filePath
    )
            throws FileFaultFaultMsg, GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;


    // recursive is a primitive boolean and is always written to the request, even when false.
    @WebMethod(operationName = "DeleteDirectoryInGuest", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "DeleteDirectoryInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteDirectoryInGuestRequestType")
    @ResponseWrapper(localName = "DeleteDirectoryInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.DeleteDirectoryInGuestResponse")
    public void deleteDirectoryInGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
            GuestAuthentication auth,
            @WebParam(name = "directoryPath", targetNamespace = "urn:internalvim25")
            String directoryPath,
            @WebParam(name = "recursive", targetNamespace = "urn:internalvim25")
            boolean recursive
    )
            throws FileFaultFaultMsg, GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;


    // Takes separate source and destination paths and has no overwrite flag, unlike
    // MoveFileInGuest.
    @WebMethod(operationName = "MoveDirectoryInGuest", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "MoveDirectoryInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveDirectoryInGuestRequestType")
    @ResponseWrapper(localName = "MoveDirectoryInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveDirectoryInGuestResponse")
    public void moveDirectoryInGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
            GuestAuthentication auth,
            @WebParam(name = "srcDirectoryPath", targetNamespace = "urn:internalvim25")
            String srcDirectoryPath,
            @WebParam(name = "dstDirectoryPath", targetNamespace = "urn:internalvim25")
            String dstDirectoryPath
    )
            throws FileFaultFaultMsg, GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;


    // overwrite is a primitive boolean and is always sent. The directory form,
    // MoveDirectoryInGuest, has no such parameter.
    @WebMethod(operationName = "MoveFileInGuest", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "MoveFileInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveFileInGuestRequestType")
    @ResponseWrapper(localName = "MoveFileInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.MoveFileInGuestResponse")
    public void moveFileInGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
            GuestAuthentication auth,
            @WebParam(name = "srcFilePath", targetNamespace = "urn:internalvim25")
            String srcFilePath,
            @WebParam(name = "dstFilePath", targetNamespace = "urn:internalvim25")
            String dstFilePath,
            @WebParam(name = "overwrite", targetNamespace = "urn:internalvim25")
            boolean overwrite
    )
            throws FileFaultFaultMsg, GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;


    // Returns a String taken from the returnval element. prefix, suffix and directoryPath are all
    // plain Strings, so each may be null, in which case the element is left out of the request.
    @WebMethod(operationName = "CreateTemporaryFileInGuest", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateTemporaryFileInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateTemporaryFileInGuestRequestType")
    @ResponseWrapper(localName = "CreateTemporaryFileInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateTemporaryFileInGuestResponse")
    public String createTemporaryFileInGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
            GuestAuthentication auth,
            @WebParam(name = "prefix", targetNamespace = "urn:internalvim25")
            String prefix,
            @WebParam(name = "suffix", targetNamespace = "urn:internalvim25")
            String suffix,
            @WebParam(name = "directoryPath", targetNamespace = "urn:internalvim25")
            String directoryPath
    )
            throws FileFaultFaultMsg, GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;


    // This signature matches CreateTemporaryFileInGuest parameter for parameter. The two differ
    // only in operationName, both wrapper localNames and both wrapper classNames. When copying one
    // into the other, all five names must change together, or requests are sent under the wrong
    // element.
    @WebMethod(operationName = "CreateTemporaryDirectoryInGuest", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "CreateTemporaryDirectoryInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateTemporaryDirectoryInGuestRequestType")
    @ResponseWrapper(localName = "CreateTemporaryDirectoryInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.CreateTemporaryDirectoryInGuestResponse")
    public String createTemporaryDirectoryInGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
            GuestAuthentication auth,
            @WebParam(name = "prefix", targetNamespace = "urn:internalvim25")
            String prefix,
            @WebParam(name = "suffix", targetNamespace = "urn:internalvim25")
            String suffix,
            @WebParam(name = "directoryPath", targetNamespace = "urn:internalvim25")
            String directoryPath
    )
            throws FileFaultFaultMsg, GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;


    // The index and maxResults parameters are Integer rather than int, so a caller can pass null.
    // JAXB then leaves the element out of the request instead of sending 0. matchPattern may be
    // null in the same way. The result is a single GuestListFileInfo object, not a list.
    @WebMethod(operationName = "ListFilesInGuest", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ListFilesInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListFilesInGuestRequestType")
    @ResponseWrapper(localName = "ListFilesInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListFilesInGuestResponse")
    public GuestListFileInfo listFilesInGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
            GuestAuthentication auth,
            @WebParam(name = "filePath", targetNamespace = "urn:internalvim25")
            String filePath,
            @WebParam(name = "index", targetNamespace = "urn:internalvim25")
            Integer index,
            @WebParam(name = "maxResults", targetNamespace = "urn:internalvim25")
            Integer maxResults,
            @WebParam(name = "matchPattern", targetNamespace = "urn:internalvim25")
            String matchPattern
    )
            throws FileFaultFaultMsg, GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;


    // guestFilePath and fileAttributes are both reference types, so either may be null, which
    // omits its element from the request.
    @WebMethod(operationName = "ChangeFileAttributesInGuest", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "ChangeFileAttributesInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ChangeFileAttributesInGuestRequestType")
    @ResponseWrapper(localName = "ChangeFileAttributesInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ChangeFileAttributesInGuestResponse")
    public void changeFileAttributesInGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
            GuestAuthentication auth,
            @WebParam(name = "guestFilePath", targetNamespace = "urn:internalvim25")
            String guestFilePath,
            @WebParam(name = "fileAttributes", targetNamespace = "urn:internalvim25")
            GuestFileAttributes fileAttributes
    )
            throws FileFaultFaultMsg, GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;


    // This is the only operation here that returns FileTransferInformation. The opposite
    // direction, InitiateFileTransferToGuest, returns a String.
    @WebMethod(operationName = "InitiateFileTransferFromGuest", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "InitiateFileTransferFromGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InitiateFileTransferFromGuestRequestType")
    @ResponseWrapper(localName = "InitiateFileTransferFromGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InitiateFileTransferFromGuestResponse")
    public FileTransferInformation initiateFileTransferFromGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
            GuestAuthentication auth,
            @WebParam(name = "guestFilePath", targetNamespace = "urn:internalvim25")
            String guestFilePath
    )
            throws FileFaultFaultMsg, GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;


    // fileSize and overwrite are primitives, so they are always written to the request. A default
    // of 0 or false is sent explicitly, never omitted. Unlike InitiateFileTransferFromGuest, this
    // returns a plain String. fileAttributes has the same GuestFileAttributes type that
    // ChangeFileAttributesInGuest takes.
    @WebMethod(operationName = "InitiateFileTransferToGuest", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "InitiateFileTransferToGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InitiateFileTransferToGuestRequestType")
    @ResponseWrapper(localName = "InitiateFileTransferToGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.InitiateFileTransferToGuestResponse")
    public String initiateFileTransferToGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
            GuestAuthentication auth,
            @WebParam(name = "guestFilePath", targetNamespace = "urn:internalvim25")
            String guestFilePath,
            @WebParam(name = "fileAttributes", targetNamespace = "urn:internalvim25")
            GuestFileAttributes fileAttributes,
            @WebParam(name = "fileSize", targetNamespace = "urn:internalvim25")
            long fileSize,
            @WebParam(name = "overwrite", targetNamespace = "urn:internalvim25")
            boolean overwrite
    )
            throws FileFaultFaultMsg, GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;


    // Returns a primitive long, so this signature can never hand back null. The pids of
    // ListProcessesInGuest and the pid of TerminateProcessInGuest use the same long type. Unlike
    // those two, this operation also declares FileFaultFaultMsg, so callers must catch it here.
    @WebMethod(operationName = "StartProgramInGuest", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "StartProgramInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StartProgramInGuestRequestType")
    @ResponseWrapper(localName = "StartProgramInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.StartProgramInGuestResponse")
    public long startProgramInGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
            GuestAuthentication auth,
            @WebParam(name = "spec", targetNamespace = "urn:internalvim25")
            GuestProgramSpec spec
    )
            throws FileFaultFaultMsg, GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;


    // If pids is null or empty, no pids elements are written to the request. The List return is
    // bound to the repeated returnval elements of the response wrapper, not to a single element.
    // Unlike StartProgramInGuest, this operation declares no FileFaultFaultMsg.
    @WebMethod(operationName = "ListProcessesInGuest", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ListProcessesInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListProcessesInGuestRequestType")
    @ResponseWrapper(localName = "ListProcessesInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ListProcessesInGuestResponse")
    public List<GuestProcessInfo> listProcessesInGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
            GuestAuthentication auth,
            @WebParam(name = "pids", targetNamespace = "urn:internalvim25")
            List<Long> pids
    )
            throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;


    // pid is a primitive long and is always sent. Success returns an empty response, and no
    // FileFaultFaultMsg is declared.
    @WebMethod(operationName = "TerminateProcessInGuest", action = "urn:internalvim25/7.0.2.0")
    @RequestWrapper(localName = "TerminateProcessInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.TerminateProcessInGuestRequestType")
    @ResponseWrapper(localName = "TerminateProcessInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.TerminateProcessInGuestResponse")
    public void terminateProcessInGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
            GuestAuthentication auth,
            @WebParam(name = "pid", targetNamespace = "urn:internalvim25")
            long pid
    )
            throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;


    // Follows the same pattern as ListProcessesInGuest: a null or empty names list writes no names
    // elements, and the result comes from repeated returnval elements. No FileFaultFaultMsg is
    // declared.
    @WebMethod(operationName = "ReadEnvironmentVariableInGuest", action = "urn:internalvim25/7.0.2.0")
    @WebResult(name = "returnval", targetNamespace = "urn:internalvim25")
    @RequestWrapper(localName = "ReadEnvironmentVariableInGuest", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReadEnvironmentVariableInGuestRequestType")
    @ResponseWrapper(localName = "ReadEnvironmentVariableInGuestResponse", targetNamespace = "urn:internalvim25", className = "com.solbevo.vim25hic.ReadEnvironmentVariableInGuestResponse")
    public List<String> readEnvironmentVariableInGuest(
            @WebParam(name = "_this", targetNamespace = "urn:internalvim25")
            ManagedObjectReference _this,
            @WebParam(name = "vm", targetNamespace = "urn:internalvim25")
            ManagedObjectReference vm,
            @WebParam(name = "auth", targetNamespace = "urn:internalvim25")
            GuestAuthentication auth,
            @WebParam(name = "names", targetNamespace = "urn:internalvim25")
            List<String> names
    )
            throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg
    ;

}
