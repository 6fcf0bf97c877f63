/*
 * Checks filter strings along two paths. One registers a provider client whose host is a local
 * HTTPS server answering /api/zones. It then passes filters to DiscoveryServiceHelper and reads
 * back the zone names the server built from the type query parameter. The other feeds filters
 * straight to ResourceQueryAstNodeUtil and inspects the resulting ResourceQuery. Registry clients
 * are shared state, so each registered name is unique and is closed in finally.
 */
package com.solbevo.vdi.generic.cdf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solbevo.vdi.adamwrapper.objects.CapacityProvider;
import com.solbevo.vdi.exception.ResourceListFailedException;
import com.solbevo.vdi.generic.model.WorkloadContainerDetails;
import com.solbevo.vdi.provider.api.LocalHttpsStandIn;
import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.SecretValue;
import com.solbevo.vdi.provider.api.query.FilterCondition;
import com.solbevo.vdi.provider.api.query.LogicalOperator;
import com.solbevo.vdi.provider.api.query.Operator;
import com.solbevo.vdi.provider.api.query.ResourceQuery;
import com.solbevo.vdi.provider.api.registry.ProviderRegistry;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.junit.jupiter.api.Test;

/**
 * A filter string parsed into a resource query and run through the generic discovery helper
 * against an HPE provider whose server is a stand-in on localhost.
 */
class ResourceQueryJobTest {

    /** Answers the zone listing of an HPE server: one zone per zone type. */
    static class ZoneServer extends LocalHttpsStandIn {
        ZoneServer() throws Exception {
        }

        @Override
        protected void handle(HttpExchange ex, String method, String path) throws IOException {
            // Anything but GET /api/zones gets 404 with a message map.
            if (!"GET".equals(method) || !"/api/zones".equals(path)) {
                send(ex, 404, Map.of("message", "not found"));
                return;
            }
            String type = query(ex, "type");
            // The zone is built from the type parameter: type private gives id 7 and name
            // zone-private, and type standard gives id 8 and name zone-standard.
            List<?> zones = List.of(Map.of("id", type.length(), "name", "zone-" + type));
            // The meta block reports a total of one, a single page holding one zone.
            send(ex, 200, Map.of("zones", zones, "meta", Map.of("offset", 0, "max", 25, "size", 1, "total", 1)));
        }
    }

    @Test
    void filterRunsThroughTheProvidersDiscovery() throws Exception {
        try (ZoneServer server = new ZoneServer()) {
            // System.nanoTime makes the name differ on each run, so getOrCreateClient registers
            // new settings instead of returning an earlier client.
            String cn = "cp-" + System.nanoTime();
            ProviderRegistry.getInstance().getOrCreateClient(new ProviderSettings(cn, ProviderType.HPE_VME,
                    AuthType.OAUTH2_BEARER_TOKEN, List.of(new PrimitiveValue<>("hostname", "localhost:" + server.port()),
                            new SecretValue("apiToken", () -> "t")), server.trustManager()));
            // Uses the same cn as the registered settings.
            CapacityProvider provider = new CapacityProvider(cn, "HPE", ProviderType.HPE_VME.name());
            try {
                List<WorkloadContainerDetails> zones =
                        DiscoveryServiceHelper.listWorkloadContainers(provider, "zoneType = \"private\"");
                assertEquals(1, zones.size());
                assertEquals("zone-private", zones.get(0).getName());
                // Going by the name expected, a blank filter reaches the server as type standard.
                assertEquals("zone-standard", DiscoveryServiceHelper.listWorkloadContainers(provider, " ").get(0).getName());
                // The HPE provider takes only an equality on the zone type.
                assertThrows(ResourceListFailedException.class,
                        () -> DiscoveryServiceHelper.listWorkloadContainers(provider, "zoneType != private"));
            } finally {
                // Removes the registered client even when an assertion fails.
                ProviderRegistry.getInstance().closeClient(cn);
            }
        }
    }

    @Test
    void nestedFiltersAreFlattenedIntoOneCombinedFilter() {
        ResourceQuery q = ResourceQueryAstNodeUtil.buildResourceQuery(
                "name LIKE \"pool-%\" and (id in (1, \"two\") and size >= 10)");
        assertEquals(LogicalOperator.AND, q.getFilter().getCombineWith());
        List<FilterCondition> c = q.getFilter().getConditions();
        assertEquals(3, c.size());
        assertEquals(Operator.LIKE, c.get(0).getOp());
        assertEquals("pool-%", c.get(0).getValue());
        // The number 1 and the quoted two both come back as strings.
        assertEquals(List.of("1", "two"), c.get(1).getValue());
        assertEquals(Operator.GTE, c.get(2).getOp());
        // No filter text gives a query whose filter is null.
        assertNull(ResourceQueryAstNodeUtil.buildResourceQuery(null).getFilter());
        // One filter cannot mix AND and OR, so a nested group of the other operator is refused.
        assertThrows(IllegalArgumentException.class, () -> ResourceQueryAstNodeUtil.buildResourceQuery(
                "name LIKE \"pool-%\" and (id in (1, \"two\") or size >= 10)"));
        // A malformed filter fails instead of being repaired into a different query.
        assertThrows(ParseCancellationException.class, () -> ResourceQueryAstNodeUtil.buildResourceQuery("name ="));
        // Trailing text after a complete condition is refused too, not ignored.
        assertThrows(ParseCancellationException.class, () -> ResourceQueryAstNodeUtil.buildResourceQuery("name = a; drop"));
    }
}
