package com.solbevo.vdi.events.server.forwarders.syslog;

import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.server.exception.ForwardingException;
import com.solbevo.vdi.logger.Logger;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Writes events to the local event files, one syslog line per event, in the folder named by the
 * system property {@value #DIR_PROPERTY} (by default "events" in the JVM's temporary folder).
 * A new file is started each day; {@link SyslogFileMover} copies finished files to the file share.
 */
public class SyslogFileLogger implements ISyslogFileConfigUpdater {

    private static final Logger log = Logger.getLogger(SyslogFileLogger.class);

    public static final String DIR_PROPERTY = "vdi.events.dir";

    static final String FILE_PREFIX = "events-";
    static final String FILE_SUFFIX = ".log";

    private static final SyslogFileLogger INSTANCE = new SyslogFileLogger();

    private SyslogFileLogger() {
        SyslogConfiguration.getInstance().addUpdater(this);
    }

    public static SyslogFileLogger getInstance() {
        return INSTANCE;
    }

    static File getDirectory() {
        return new File(System.getProperty(DIR_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "events").getPath()));
    }

    /**
     * @return the file events of the given time go to
     */
    static File fileFor(Date time) {
        return new File(getDirectory(), FILE_PREFIX + new SimpleDateFormat("yyyy-MM-dd").format(time) + FILE_SUFFIX);
    }

    /**
     * Appends the events to today's file.
     *
     * @throws ForwardingException if the file cannot be written
     */
    public synchronized void logEvent(List<Event> events) throws ForwardingException {
        if (events.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Event event : events) {
            sb.append(SyslogFormat.format(event)).append(System.lineSeparator());
        }
        File file = fileFor(new Date());
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new ForwardingException(e);
        }
    }

    /**
     * Makes sure the event folder exists once the settings ask for event files.
     */
    @Override
    public void enforceLogFileConfig() {
        if (SyslogConfiguration.getInstance().isEventSyslogFileOnError()) {
            File dir = getDirectory();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                log.warn("Cannot create the event file folder " + dir.getAbsolutePath());
            }
        }
    }
}
