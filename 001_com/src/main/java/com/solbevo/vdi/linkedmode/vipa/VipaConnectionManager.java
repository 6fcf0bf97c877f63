package com.solbevo.vdi.linkedmode.vipa;

import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.linkedmode.ILinkedModeUtils;
import com.solbevo.vdi.linkedmode.ILinkedModeUtils.EndpointState;
import com.solbevo.vdi.linkedmode.data.ITopologyManager;
import com.solbevo.vdi.linkedmode.data.Pod;
import com.solbevo.vdi.linkedmode.data.PodEndpoint;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;
import com.solbevo.vdi.linkedmode.vipa.messages.VipaRequest.EndpointPolicy;
import com.solbevo.vdi.lmv.natter.natter.ConnectionIterator;
import com.solbevo.vdi.lmv.natter.natter.NatterConnection;
import com.solbevo.vdi.lmv.natter.natter.NatterConnectionFactory;
import com.solbevo.vdi.lmv.natter.natter.SendableConnection;
import com.solbevo.vdi.logger.Logger;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class for handling Natter connections to VIPA endpoints.
 */
public class VipaConnectionManager implements IVipaConnectionManager {

   /**
    * Class level logger.
    */
   private static final Logger logger = Logger.getLogger(VipaConnectionManager.class);

   /**
    * The active Connection map.
    */
   private final Map<String, NatterConnection> connections = new ConcurrentHashMap<>();

   /**
    * Factory for managing instances of Natter connections.
    */
   private final NatterConnectionFactory connectionFactory;

   /**
    * {@link ITopologyManager} for looking up pod data.
    */
   private final ITopologyManager topologyManager;

   /**
    * Various utils needed by Linked Mode vipa.
    */
   protected final ILinkedModeUtils utils;

   /**
    * Basic constructor.
    *
    * @param utils
    *              {@link ILinkedModeUtils}
    */
   protected VipaConnectionManager(final ILinkedModeUtils utils) {
      super();
      // Connections built through this factory take their TLS engines from the shared
      // VipaSSLEngineFactory singleton, so peer certificates are checked by thumbprint.
      this.connectionFactory = new NatterConnectionFactory(VipaSSLEngineFactory.getInstance());
      this.topologyManager = new TopologyManager();
      this.utils = utils;
   }

   /**
    * Constructor with an explicit topology manager.
    *
    * @param other  the topology manager to use
    * @param utils  Concrete implementation of the {@link ILinkedModeUtils}
    */
   @Deprecated
   protected VipaConnectionManager(final ITopologyManager other, final ILinkedModeUtils utils) {
      super();
      this.connectionFactory = new NatterConnectionFactory();
      this.topologyManager = other;
      this.utils = utils;
   }

   @Override
   public NatterConnection getConnection(final PodEndpoint endpoint) {
      String id = endpoint.getId();
      // First see if we already fetched this
      NatterConnection connection = getActiveConnection(id);
      if (null != connection) {
         return connection;
      }
      try {
         // Endpoints without a trust anchor are skipped before any socket work and nothing is
         // cached, so a later call retries once a thumbprint exists.
         if (!hasThumbprint(endpoint)) {
            if (logger.isTraceEnabled()) {
               logger.trace("Ignoring endpoint, no thumbprint yet: " + id);
            }
            return null;
         }
         URL url = new URL(endpoint.getURL());
         // Check-then-create is atomic under this lock, so two threads asking for the same
         // endpoint never both open a connection; the unlocked read above keeps the cache-hit path
         // lock-free.
         synchronized (connections) {
            // another thread might have beaten us into the lock, check
            connection = getActiveConnection(id);
            if (null != connection) {
               return connection;
            }

            connection = createNatterConnection(url, id);
            // Check that it did not fail
            if (connection != null) {
               // A null from creation is not stored, so a failed attempt is retried on the next
               // call.
               connections.put(id, connection);
            }
         }
         return connection;
      } catch (MalformedURLException e) {
         logger.error("LMV: Invalid URL for endpoint " + id + ": " + endpoint.getURL());
         logger.debug(e, e);
         return null;
      }
   }

   /**
    * Return an instance of {@link NatterConnection} if it is found in the reference table and is
    * alive.
    *
    * @param endpointId
    *                   the endpoint being fetched
    * @return the active connection if it was found and is alive, null otherwise.
    */
   private NatterConnection getActiveConnection(final String endpointId) {
      NatterConnection connection = connections.get(endpointId);
      // A dead connection is removed and shut down here, so the caller falls through to creating a
      // fresh one.
      if (null != connection && !connection.isAlive()) {
         discardConnection(endpointId);
         return null;
      }
      return connection;
   }

   /**
    * Returns a Netty connection from a given URL.
    *
    * @param url
    *             the endpoint URL
    * @return the matching {@link NatterConnection} instance
    */
   protected NatterConnection createNatterConnection(final URL url) {
      return createNatterConnection(url, null);
   }

   /**
    * Returns a Netty connection from a given URL.
    *
    * @param url
    *                   the endpoint URL
    * @param endpointId
    *                   the ID of the endpoint being targeted
    * @return the matching {@link NatterConnection} instance
    */
   protected NatterConnection createNatterConnection(final URL url, final String endpointId) {
      InetSocketAddress sa = null;
      try {
         sa = new InetSocketAddress(url.getHost(), url.getPort());
      } catch (Exception e) {
         logger.error("Error in creating socket address: {}", e);
      }
      if (null == sa) {
         logger.warn("LMV: Unable to create socket address for Natter endpoint: " + url.toString());
         return null;
      }
      // create a default Netty connection object
      NatterConnection conn = connectionFactory.createConnection(sa, null, endpointId);
      if (null != conn) {
         // initiate the connection
         conn.startup();
      }
      return conn;
   }

   /**
    * Closes the given connection, then removes the reference to it from the connection table..
    *
    * @param endpointId
    *                   the endpoint being fetched
    */
   private void discardConnection(final String endpointId) {
      // remove() hands the connection to only one caller, so concurrent discards initiate its
      // shutdown at most once.
      NatterConnection connection = connections.remove(endpointId);
      if (null == connection) {
         return; // another thread beat us too it.
      }
      connection.initiateShutdown();

      if (logger.isDebugEnabled()) {
         logger.debug("LMV: Closed stale connection for endpoint:" + endpointId);
      }
   }

   @Override
   public void shutdown() {
      // The ConcurrentHashMap key set tolerates removal during iteration. A null from remove()
      // means another thread already took that entry, so it is not shut down twice.
      for (String key : connections.keySet()) {
         if (logger.isDebugEnabled()) {
            logger.debug("LMV: Closing connection: " + key);
         }

         NatterConnection conn = connections.remove(key);
         if (conn != null) {
            conn.initiateShutdown();
         }
      }

      // The factory is released only after every cached connection has been told to shut down.
      connectionFactory.release();
   }

   // ******************************************************************
   // Connection iterators

   @Override
   public ConnectionIterator podIterator(final String podId, final EndpointPolicy policy)
         throws LdapAccessException {
      // Endpoint order and health are fixed when the iterator is built; later health changes do
      // not reach this iterator.
      final List<PodEndpoint> sortedEndpoints = buildWeightedEndpoints(podId, policy);
      if (sortedEndpoints.isEmpty()) {
         logger.warn("LMV: No available endpoints for pod " + podId);
      }
      // One underlying iterator is shared by all calls, so each endpoint is tried at most once. An
      // endpoint that already yielded a connection is not returned again, and once the list is
      // exhausted every call returns null and logs a warning.
      final Iterator<PodEndpoint> childItr = sortedEndpoints.iterator();
      final ConnectionIterator connIterator = new ConnectionIterator() {
         @Override
         public SendableConnection nextConnection() {
            while (childItr.hasNext()) {
               final PodEndpoint podEndpoint = childItr.next();
               final NatterConnection conn = getConnection(podEndpoint);
               if (conn != null) {
                  return conn;
               }
            }
            logger.warn("Not able to make netty connection from any endpoint from the pod : {}",
                  podId);
            return null;
         }

         @Override
         public String getTarget() {
            return podId;
         }
      };
      return connIterator;
   }

   /**
    * Return a list of endpoints suitable to be contacted.
    *
    * @param endpointPolicy
    *                          which type to include
    * @param podId
    *                          the pod being targeted
    * @return a list of unvalidated endpoints.
    * @throws LdapAccessException
    *                             if we fail to fetch the endpoints list.
    */
   protected List<PodEndpoint> buildWeightedEndpoints(final String podId,
         final EndpointPolicy endpointPolicy) throws LdapAccessException {
      // A missing pod is raised as LdapAccessException rather than returned as an empty list, so
      // it cannot be mistaken for a pod with no endpoints.
      final Pod pod = topologyManager.getPod(podId);
      if (pod == null) {
         logger.error("LMV: Unable to read pod from LDAP");
         throw new LdapAccessException("Unable to determine pod");
      }
      final List<PodEndpoint> endpoints = pod.getEndpoints();
      final Map<String, EndpointState> endpointHealth = utils.getEndpointHealth(podId);
      final List<PodEndpoint> onlines = new ArrayList<>();
      final List<PodEndpoint> unchecked = new ArrayList<>();
      final List<PodEndpoint> offlines = new ArrayList<>();
      final List<PodEndpoint> sortedEndpoints = new ArrayList<>();

      // sort list into groups of health state
      for (PodEndpoint ep : endpoints) {
         // Don't include an endpoint that's disabled
         if (ep.isDisabled()) {
            // Disabled endpoints are dropped under every policy, including ALL.
            logger.debug(
                  "LMV: Pod endpoint " + ep.getId() + " is disabled so is excluded from weighted " +
                        "endpoints");
            continue;
         }
         // An endpoint absent from the health map is treated as UNCHECKED; any state other than
         // ONLINE or UNCHECKED lands in the offline group.
         EndpointState state = endpointHealth.get(ep.getId());
         if (null == state) { // a null value from the map
            unchecked.add(ep);
         } else {
            switch (state) {
               case ONLINE:
                  onlines.add(ep);
                  break;
               case UNCHECKED:
                  unchecked.add(ep);
                  break;
               default:
                  offlines.add(ep);
                  break;
            }
         }
      }
      // shuffle lists to randomize contents

      // provide a random order, with priority for ONLINE endpoints
      Collections.shuffle(onlines);
      Collections.shuffle(unchecked);
      // Shuffling within each group spreads load but keeps the group order: ONLINE, then
      // UNCHECKED, then the rest only for ALL. Example: ONLINE A and B, no health for C, OFFLINE D
      // gives A and B in either order, then C, with D appended only under ALL.
      sortedEndpoints.addAll(onlines);
      sortedEndpoints.addAll(unchecked);
      // only include offline endpoints if asked to.
      if (endpointPolicy == EndpointPolicy.ALL) {
         Collections.shuffle(offlines);
         sortedEndpoints.addAll(offlines);
      } else {
         if (logger.isDebugEnabled()) {
            logger.debug("LMV: Pod " + podId + " has " + offlines.size() +
                  " OFFLINE endpoints that won't be contacted");
         }
      }
      logger.trace("LMV: Pod {} has {} ONLINE/UNCHECKED endpoints", podId,
            sortedEndpoints.size());
      return sortedEndpoints;
   }

   /**
    * Ensure that the given endpoint has a verification thumbprint.
    *
    * @param endpoint
    *                 the endpoint to check
    * @return true if it has at least one thumbprint.
    */
   protected static boolean hasThumbprint(final PodEndpoint endpoint) {
      // Pod-level anchors are used whenever the pod has a cluster GUID; the endpoint's own anchors
      // are read only otherwise. Null and empty arrays both count as having no thumbprint.
      final TopologyManager topoManager = new TopologyManager();
      Pod pod = topoManager.getPodFromPodEndpoint(endpoint);
      Thumbprint[] thumbprints = null;
      if (pod.getClusterGUID() != null) {
         thumbprints = pod.getSslTrustAnchor();
      } else {
         thumbprints = endpoint.getSSLTrustAnchor();
      }
      return thumbprints != null && thumbprints.length > 0;
   }

   @Override
   public ConnectionIterator siteIterator(final String siteId, final EndpointPolicy endpointPolicy,
         final Map<String, Double> priorities) throws LdapAccessException {
      final List<Pod> sortedPods = topologyManager.getPodsForSite(siteId);
      final boolean hasPriorities = priorities != null && !priorities.isEmpty();
      // order pods by priority before building their iterators
      if (hasPriorities) {
         // Lower values come first, and pods missing from the map get 101.0, so they sort after
         // any pod with a smaller value. The sort is stable, so ties keep topology order. The list
         // from getPodsForSite is sorted in place, so it must be mutable.
         Collections.sort(sortedPods,
               Comparator.comparing(p -> priorities.getOrDefault(p.getId(), 101.0)));
      }
      // create child connection iterators for each eligible pod
      final List<ConnectionIterator> childItrs = new ArrayList<>();
      // All pod iterators, and their health lookups, are built up front, so an LdapAccessException
      // for any one pod fails the whole site iterator.
      for (Pod pod : sortedPods) {
         final ConnectionIterator childItr = podIterator(pod.getId(), endpointPolicy);
         childItrs.add(childItr);
      }
      if (!hasPriorities) {
         // Without priorities the pod order is randomized instead.
         Collections.shuffle(childItrs);
      }

      // Round robin: an iterator that yields a connection goes to the back of the queue, and one
      // that yields null is dropped for good. With pods P1 and P2 of two endpoints each, calls
      // return P1's first, P2's first, P1's second and P2's second endpoint, then null.
      final Queue<ConnectionIterator> itrsWithRoundRobin = new LinkedList<>(childItrs);

      final ConnectionIterator pairedItr = new ConnectionIterator() {
         @Override
         public SendableConnection nextConnection() {
            ConnectionIterator itr = null;
            while (!itrsWithRoundRobin.isEmpty()) {
               itr = itrsWithRoundRobin.poll();
               SendableConnection conn = itr.nextConnection();
               if (conn != null) {
                  itrsWithRoundRobin.offer(itr);
                  return conn;
               }
            }
            return null;
         }

         @Override
         public String getTarget() {
            return siteId;
         }
      };
      return pairedItr;
   }

   @Override
   public ConnectionIterator endpointIterator(final String endpointId)
         throws LdapAccessException {
      // This iterator targets a single endpoint and ignores health state and the disabled flag, so
      // it yields at most one connection and then null.
      final PodEndpoint podEndpoint = topologyManager.getPodEndpoint(endpointId);
      if (podEndpoint == null) {
         logger.error("LMV: Unable to read pod endpoint from LDAP");
         throw new LdapAccessException("Unable to determine pod endpoint");
      }
      final List<PodEndpoint> sortedEndpoints = new ArrayList<>();
      sortedEndpoints.add(podEndpoint);
      final Iterator<PodEndpoint> childItr = sortedEndpoints.iterator();
      final ConnectionIterator connIterator = new ConnectionIterator() {
         @Override
         public SendableConnection nextConnection() {
            while (childItr.hasNext()) {
               final PodEndpoint passedEndpoint = childItr.next();
               final NatterConnection conn = getConnection(passedEndpoint);
               if (conn != null) {
                  return conn;
               }
            }
            return null;
         }

         @Override
         public String getTarget() {
            return endpointId;
         }
      };
      return connIterator;
   }

   @Override
   public Map<String, NatterConnection> getConnections() {
      // The live internal map is returned, not a copy, so changes made by callers affect the
      // cached connections.
      return connections;
   }
}
