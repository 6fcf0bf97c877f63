/*
 * Polls the secure gateways for their status from a federated task and keeps two stores in step
 * with the replies. Each round, SGHealthTask.looperContents asks SGJMSHelper for every gateway's
 * status map. record then writes each map into the SGHealth tracker object named by the
 * upper-cased server name: the PCoIP and Blast states, the reported server URL, the
 * lowest-numbered certificate and a timestamp. A single static change listener is registered in
 * looperStartup and unregistered in looperTeardown; it copies a changed object's reported URL into
 * that server's pae-BaseURL attribute in LDAP. The tracker, listener and interval are static and
 * shared by every SGHealthTask in the JVM.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.coreadmin.monitor.SGMonitor;
import com.solbevo.vdi.tracker.TrackerChangeListener;
import com.solbevo.vdi.tracker.TrackerObject;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.FrameworkQueueRef;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class SGHealth
{
    static final Logger logger = Logger.getLogger(SGHealth.class);
    final static EventLogger eventLogger = new EventLogger();
    final static Integer eventId = 4001;
    private static final TrackerManager trackerManager = TrackerManager.getInstance();
    final static TrackerInstance trackerInstance = trackerManager.getTrackerInstance("SGHealth");
    private static TaskController taskController = TaskAccess.getTaskController();
    private static final LdapContextManager ldapContextManager = LdapContextManager.getInstance();

    static
    {
        new FrameworkQueueRef("ws_admin", 2000L);
    }

    /**
     * Milliseconds that looperContents waits after each round. The wait follows a status poll that
     * itself lasts about the helper's reply timeout, so with the defaults rounds start roughly 65
     * s apart (60000 + 5000).
     */
    static int interval = 60000; // default 1 minute

    private static final SGTrackerChangeListener changeListener = new SGTrackerChangeListener();

    private SGHealth()
    {
        // Enforce non-instantiability
    }

    /**
     * Attaches the LDAP-writing listener to the SGHealth tracker; looperTeardown detaches this
     * same static instance.
     */
    static void registerListener()
    {
        trackerInstance.registerChangeListener(changeListener);
        logger.debug("Registered change listener for secure gateway tracker");
    }

    /**
     * Writes serverUrl to pae-BaseURL only when it is non-null and differs from the stored value,
     * ignoring case. Every LDAP failure is logged and swallowed, so the caller never sees an
     * exception and the entry may simply stay as it was.
     */
    private static void updateServerUrl(final String serverName, final String serverUrl)
    {
        DirContext ctx = null;
        try
        {
            ctx = ldapContextManager.getLdapContext();
        }
        catch (final NamingException e)
        {
            logger.error("Cannot write the server URL for " + serverName + " to LDAP: " + e.getMessage());
            return;
        }

        try
        {
            // Entry name relative to the pooled context; for example, server SG1 gives
            // CN=SG1,OU=Server,OU=Properties.
            final String fqn = "CN=" + serverName + ",OU=Server,OU=Properties";

            Attributes attrs = null;
            final String serverUrlName = "pae-BaseURL";

            attrs = ctx.getAttributes(fqn, new String[]
            { serverUrlName });
            final Attributes modAttrs = attrs;
            // attrs and modAttrs are the same object, so removing the read value empties it.
            // Afterwards it holds only the new URL, if one is put, or nothing.
            final Attribute attr = attrs.remove(serverUrlName);
            try
            {
                if (serverUrl != null && (attr == null || !serverUrl.equalsIgnoreCase((String) attr.get())))
                {
                    modAttrs.put(serverUrlName, serverUrl);
                }
            }
            catch (final NamingException e)
            {
                logger.error("Cannot read attribute value for " + serverUrlName + " from LDAP: " + e.getMessage());
            }

            // The set is empty when nothing changed, which skips the LDAP write entirely; REPLACE
            // then swaps the single pae-BaseURL value.
            if (modAttrs.size() > 0)
            {
                ctx.modifyAttributes(fqn, DirContext.REPLACE_ATTRIBUTE, modAttrs);
            }
        }
        catch (final NamingException e)
        {
            logger.error("Cannot write the updates for " + serverName + " to LDAP: " + e.getMessage());
        }
        finally
        {
            // Runs after both success and failure, so the context obtained above is always handed
            // to Util.closeContext.
            Util.closeContext(ctx, false);
        }
    }

    /*
     * Collects the certificates stored in the map under the keys
     * "<baseName>.<number>", in the order given by the key comparator.
     * Returns null if none were found.
     */
    private static X509Certificate[] getCertificates(final String baseName, final Map m_map)
    {
        final List m_certificates = new ArrayList();
        if (m_map != null)
        {
            final List sortedList = new ArrayList();
            // String.matches tests the whole key. The dot here is a regex wildcard, so any one
            // character may sit between baseName and the digits, and baseName itself is read as a
            // regex.
            final String pattern = baseName + ".\\d+";
            for (final Object absKey : m_map.keySet())
            {
                final String key;
                if (absKey != null && (key = absKey.toString()).matches(pattern))
                {
                    sortedList.add(key);
                }
            }
            // Example: cert.10, cert.2 and cert.1 become cert.1, cert.2, cert.10. The sort is
            // stable, so keys with equal numbers keep the map's iteration order.
            Collections.sort(sortedList, new CertificateKeyComparator());
            try
            {
                // If no factory can be had, the catch below skips the whole loop, so even ready
                // X509Certificate values are not returned.
                final CertificateFactory cf = CertificateFactory.getInstance("X.509");
                for (final String pubKey : (List<String>) sortedList)
                {
                    final Object value = m_map.get(pubKey);
                    if (value instanceof String)
                    {
                        final String base64 = (String) value;
                        try
                        {
                            // A bad Base64 string or certificate skips only this key; the loop
                            // goes on with the next one.
                            final byte[] hostCertBuf = Base64.decodeFromString(base64);
                            final Certificate cert = cf.generateCertificate(new ByteArrayInputStream(hostCertBuf));
                            m_certificates.add((X509Certificate) cert);
                        }
                        catch (final Exception e)
                        {
                            logger.error("Unable to decode certificate '{}' from health status reply: {}",
                                    pubKey,
                                    e.getMessage());
                        }
                    }
                    else if (value instanceof X509Certificate)
                    {
                        m_certificates.add((X509Certificate) value);
                    }
                    else
                    {
                        logger.debug("Unsupported certificate value for {}: {}", pubKey, value);
                    }
                }
            }
            catch (final CertificateException e)
            {
                logger.error("Unable to create X.509 certificate factory: {}", e.getMessage());
            }
        }

        final int certsLen = m_certificates.size();
        if (certsLen == 0)
        {
            return null;
        }
        final X509Certificate[] certs = (X509Certificate[]) m_certificates.toArray(new X509Certificate[certsLen]);
        return certs;
    }

    public static void registerFederatedTask()
    {
        final SGHealthTask myRunnableTask = new SGHealthTask();

        taskController.createFederatedTask("SGHealthTask-factory",
                myRunnableTask,
                "SGHealth-federatedtask");

    }

    /**
     * Orders the keys "<baseName>.<number>" by their number, so "cert.2" comes before "cert.10".
     */
    static final class CertificateKeyComparator implements Comparator<Object>
    {
        @Override
        public int compare(final Object a, final Object b)
        {
            // Example: cert.2 against cert.10 compares 2 with 10, so cert.2 sorts first. Keys must
            // be non-null, which getCertificates ensures.
            return Long.compare(number(a.toString()), number(b.toString()));
        }

        private static long number(final String key)
        {
            try
            {
                // Takes the digits after the last dot, so cert.10 gives 10. A suffix that does not
                // parse, such as one past the long range, gives Long.MAX_VALUE, so that key sorts
                // after all others.
                return Long.parseLong(key.substring(key.lastIndexOf('.') + 1));
            }
            catch (final NumberFormatException e)
            {
                return Long.MAX_VALUE;
            }
        }
    }

    /**
     * Keeps each server's LDAP entry in line with what its secure gateway reports: when a
     * gateway's entry in the SGHealth tracker changes, the URL it reported is written to the
     * server's pae-BaseURL.
     */
    static final class SGTrackerChangeListener implements TrackerChangeListener
    {
        @Override
        public void trackerObjectChanged(final TrackerInstance instance, final TrackerObject object, final boolean removed)
        {
            // A removed gateway leaves its LDAP URL as it was.
            if (removed)
            {
                return;
            }
            // The object id is the server name that record stored, upper-cased. If the attribute
            // yields null, updateServerUrl writes nothing.
            updateServerUrl(object.getId(), object.getString(ATTR_SERVER_URL));
        }
    }

    /** Tracker attribute that holds the URL a gateway reported for its server. */
    static final String ATTR_SERVER_URL = "SERVER_URL";

    /**
     * The cluster task that, every interval, asks the secure gateways for their current status
     * (RequestCurrentStatus) and records each reply in the SGHealth tracker under the server's
     * name: the PCoIP and Blast gateway states, the reported server URL and the gateway
     * certificate (the lowest numbered "cert.N" entry of the reply).
     */
    public static final class SGHealthTask extends SimpleLooperFederatedTask
    {
        @Override
        protected void looperStartup()
        {
            logger.debug("Starting secure gateway health monitoring");
            registerListener();
        }

        @Override
        protected void looperContents()
        {
            // Uses a new helper each round, with its 5000 ms default timeout. If JMS cannot be
            // reached, the map is empty and the round records nothing.
            final Map<String, Map<String, Object>> info = new SGJMSHelper().getServerInfo();
            for (final Map.Entry<String, Map<String, Object>> e : info.entrySet())
            {
                record(e.getKey(), e.getValue());
            }
            looperWait(interval);
        }

        @Override
        protected void looperTeardown()
        {
            logger.debug("Stopping secure gateway health monitoring");
            trackerInstance.unregisterChangeListener(changeListener);
        }

        static void record(final String serverName, final Map<String, Object> status)
        {
            // Upper-casing makes sg1 and SG1 share one tracker object, and this id is what the
            // listener later uses as the LDAP server name.
            final String id = serverName.toUpperCase();
            TrackerObject object = trackerInstance.getTrackerObject(id);
            try
            {
                // First report from this server: the object is created and added before any
                // updates are pushed to it.
                if (object == null)
                {
                    object = new TrackerObject(id);
                    trackerInstance.addTrackerObject(object, false);
                }
                // Changes collect in the updater and are applied together by pushUpdates. A key
                // missing from the reply yields null, which is passed to setString as is.
                final TrackerObject.Updater updater = object.getUpdater();
                updater.setString(SGMonitor.TrackerAttributes.ATTR_PSG_STATE.toString(), asString(status.get("PsgState")));
                updater.setString(SGMonitor.TrackerAttributes.ATTR_BSG_STATE.toString(), asString(status.get("BsgState")));
                updater.setString(ATTR_SERVER_URL, asString(status.get("ServerUrl")));
                final X509Certificate[] certs = getCertificates("cert", status);
                if (certs != null)
                {
                    // certs[0] is the certificate under the lowest-numbered key, stored as
                    // standard Base64 of its DER encoding.
                    updater.setString(SGMonitor.TrackerAttributes.ATTR_SG_CERTIFICATE.toString(),
                            java.util.Base64.getEncoder().encodeToString(certs[0].getEncoded()));
                }
                updater.setLong("HEALTH_LAST_UPDATE_TIME", System.currentTimeMillis());
                object.pushUpdates(updater);
            }
            catch (final Exception e)
            {
                // A failure is logged for this server only, and looperContents goes on with the
                // next entry.
                logger.error("Unable to record the health of secure gateway " + serverName + ": " + e.getMessage());
            }
        }

        private static String asString(final Object o)
        {
            return o == null ? null : o.toString();
        }
    }
}
