/*
 * Builds the forwarder list shared by the tasks this factory creates: a database forwarder given
 * the health-tracking flag, followed by a syslog forwarder. The no-argument constructor turns
 * health tracking off.
 */
package com.solbevo.vdi.events.server;

import com.solbevo.vdi.common.taskframework.TaskImplFactory;
import com.solbevo.vdi.events.server.forwarders.database.DatabaseForwarder;
import com.solbevo.vdi.events.server.forwarders.syslog.SyslogForwarder;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractEventTaskFactory implements TaskImplFactory {

    protected static final Logger log = Logger
            .getLogger(AbstractEventTaskFactory.class);

    protected List<EventForwarder> forwarders;

    public AbstractEventTaskFactory() {
        this(false);
    }

    public AbstractEventTaskFactory(boolean trackHealth) {
        forwarders = new ArrayList<>();
        forwarders.add(new DatabaseForwarder(trackHealth));
        forwarders.add(new SyslogForwarder());

    }

}
