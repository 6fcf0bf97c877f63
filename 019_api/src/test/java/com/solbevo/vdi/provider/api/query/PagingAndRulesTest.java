/*
 * Covers Page.hasNext, the page defaults of ResourceQuery, and which strings the hostname rule
 * accepts.
 */
package com.solbevo.vdi.provider.api.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.provider.api.config.rule.ValidationRules;

import java.util.List;

import org.junit.jupiter.api.Test;

class PagingAndRulesTest {

    @Test
    void pageReportsANextPageOnlyWhileElementsRemain() {
        // Page 2 of size 2 ends at element 4 of 5, so a next page exists. Page 3 ends at 6, past
        // the total of 5. With no page size set, hasNext is false whatever the total.
        assertTrue(Page.builder().items(List.of(1, 2)).totalElements(5).pageNumber(2).pageSize(2).build().hasNext());
        assertFalse(Page.builder().items(List.of(5)).totalElements(5).pageNumber(3).pageSize(2).build().hasNext());
        assertFalse(Page.builder().items(List.of(1, 2)).totalElements(2).build().hasNext());
        assertEquals(0, Page.empty().getItems().size());
    }

    @Test
    void queryDefaultsToPageOneOfTenAndKeepsTheRequestedPage() {
        // Without a page request the query reports page 1 of size 10, and page(3) keeps the size
        // at 10.
        assertEquals(1, ResourceQuery.of().build().getPageNumber());
        assertEquals(10, ResourceQuery.of().build().getPageSize());
        ResourceQuery query = ResourceQuery.of().page(3).build();
        assertEquals(3, query.getPageRequest().getPageNumber());
        assertEquals(10, query.getPageSize());
    }

    @Test
    void hostnameRuleTakesNamesAndAddressesButNoPortsOrUrls() {
        var rule = ValidationRules.hostname();
        // Names, IPv4 and IPv6 addresses (bare or bracketed) pass. A port, a URL, an octet above
        // 255, a leading hyphen, an empty label, blank or empty text and a non-String all fail.
        for (String ok : List.of("localhost", "gdc-01.example.com", "10.0.0.1", "fe80::1", "[::1]")) {
            assertTrue(rule.validate(ok), ok);
        }
        for (String bad : List.of("host:443", "https://host", "300.1.1.1", "-host", "a..b", " ", "")) {
            assertFalse(rule.validate(bad), bad);
        }
        assertFalse(rule.validate(42));
    }
}
