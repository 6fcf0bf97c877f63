/*
 * Declares how natter connections are reached: a single connection per PodEndpoint, a map of
 * connections keyed by string, a shutdown call, and three ConnectionIterator factories over a pod,
 * a site or an endpoint. The pod and site iterators also take an endpoint policy, and the site
 * iterator takes a capacity map; all three iterator factories may throw LdapAccessException.
 */
package com.solbevo.vdi.linkedmode.vipa;

import com.solbevo.vdi.linkedmode.data.PodEndpoint;
import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;
import com.solbevo.vdi.linkedmode.vipa.messages.VipaRequest;
import com.solbevo.vdi.lmv.natter.natter.ConnectionIterator;
import com.solbevo.vdi.lmv.natter.natter.NatterConnection;

import java.util.Map;

/*
 * Connection manager for natter connections.
 */
public interface IVipaConnectionManager {
   NatterConnection getConnection(PodEndpoint pod);

   Map<String, NatterConnection> getConnections();

   void shutdown();

   ConnectionIterator podIterator(String podId, VipaRequest.EndpointPolicy policy) throws LdapAccessException;

   ConnectionIterator siteIterator(String siteId, VipaRequest.EndpointPolicy policy, Map<String, Double> capacities)
         throws LdapAccessException;

   ConnectionIterator endpointIterator(String endpointId) throws LdapAccessException;
}
