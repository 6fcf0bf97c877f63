/*
 * Serves certificate logon requests over a Unix domain socket whose directory is limited to its
 * owner. start() prepares the directory, removes any leftover socket file, binds the server
 * channel and starts a thread running run(). That thread accepts connections while running is set
 * and hands each one to a new CertMsgHandler. stop() shares this object's lock with the
 * registration step in run(), so a connection accepted during shutdown is closed rather than
 * registered. stop() then stops every handler, interrupts the thread, closes the channel and
 * deletes the socket file.
 */
package com.solbevo.vdi.agent.standalone.certLogon;

import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CertLogonHandler implements Runnable {
    private static Logger log = Logger.getLogger(CertLogonHandler.class);

    /**
     * Binding fails if a file already exists at this path, which is why start() and stop() delete
     * it.
     */
    private static String SocketDirPath = "/var/run/solbevo/viewagent";
    private static String SocketFilePath = SocketDirPath + "/certlogon_socket";

    /**
     * Cleared by stop() or by a failed start(), which ends the accept loop; a second start() while
     * set returns without binding again.
     */
    private boolean running = false;
    private String platform;
    private Thread certLogonThread;

    /**
     * Added to only under this object's lock, and emptied by stop() once each handler has been
     * stopped.
     */
    List<CertMsgHandler> certMsgHandlerList = new ArrayList();

    public CertLogonHandler(String platform) {
        this.platform = platform;
        if (log.isDebugEnabled()) {
            log.debug("Create CertLogonHanlder for " + this.platform);
        }
    }

    /**
     * Null until start() binds it, and set back to null by stop() or by a failed start().
     */
    private ServerSocketChannel socketSrv;

    public void start() throws IllegalArgumentException, Exception {
        if (running) {
            log.info("The true SSO handler is running now");
            return;
        }
        // Set before setup so that the IOException path below can clear it again.
        running = true;
        try {
            if (!Files.isDirectory(Paths.get(SocketDirPath))) {
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwx------");
                FileAttribute<Set<PosixFilePermission>> fileAttributes = PosixFilePermissions.asFileAttribute(perms);
                Files.createDirectories(Paths.get(SocketDirPath), fileAttributes);
            } else {
                UserPrincipalLookupService lookupService = FileSystems.getDefault().getUserPrincipalLookupService();
                UserPrincipal owner = lookupService.lookupPrincipalByName("root");
                Files.setOwner(Paths.get(SocketDirPath), owner);
                Files.setPosixFilePermissions(Paths.get(SocketDirPath),
                        PosixFilePermissions.fromString("rwx------"));
            }
            Files.deleteIfExists(Paths.get(SocketFilePath));

            UnixDomainSocketAddress address = UnixDomainSocketAddress.of(SocketFilePath);
            socketSrv = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            socketSrv.bind(address);
        } catch (IOException e) {
            log.error("Failed to prepare the socket file for cert SSO: " + Utils.printExceptionStack(e));
            if (socketSrv != null) {
                try {
                    socketSrv.close();
                } catch (IOException ce) {
                    log.error("Failed to close certlogon socket: " + Utils.printExceptionStack(ce));
                }
                socketSrv = null;
            }
            running = false;
            return;
        }

        certLogonThread = new Thread(this, "CertLogonThread");
        certLogonThread.start();
    }

    public void run() {
        try {
            while (running) {
                // Blocks until a client connects; when stop() closes the channel, this call throws
                // and the loop exits through the catch.
                SocketChannel pSocket = socketSrv.accept();
                CertMsgHandler certMsgHandler = new CertMsgHandler("Linux");
                synchronized (this) {
                    // Checked again under the lock because stop() may have run while accept was
                    // blocked.
                    if (!running) {
                        pSocket.close();
                        break;
                    }
                    certMsgHandlerList.add(certMsgHandler);
                    certMsgHandler.start(pSocket);
                }
            }
        } catch (Exception e) {
            log.error("Cert message error: " + Utils.printExceptionStack(e));
            return;
        } finally {
            // Tears everything down however the loop ends; it returns at once if stop() already
            // ran.
            stop();
        }
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        try {
            for (int i = 0; i < certMsgHandlerList.size(); i++) {
                certMsgHandlerList.get(i).stop();
            }
            if (certMsgHandlerList != null) {
                certMsgHandlerList.clear();
            }

            if (certLogonThread != null) {
                certLogonThread.interrupt();
            }
        } finally {
            // The channel is closed and the socket file deleted even if stopping a handler throws.
            try {
                if (socketSrv != null) {
                    socketSrv.close();
                    socketSrv = null;
                }

                Files.deleteIfExists(Paths.get(SocketFilePath));
            } catch (IOException e) {
                log.error("Failed to destroy certlogon socket file: " + Utils.printExceptionStack(e));
            }
        }
    }
}
