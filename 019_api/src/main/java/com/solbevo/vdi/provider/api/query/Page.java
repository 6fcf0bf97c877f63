package com.solbevo.vdi.provider.api.query;

import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * One page of a listing: its items, the total number of matching elements, and the 1-based page
 * number and size it was cut with (0 when the listing was not paginated).
 */
@Getter
@Builder
@ToString
public class Page<T> {
    @Builder.Default
    private final List<T> items = Collections.emptyList();
    private final long totalElements;
    private final int pageNumber;
    private final int pageSize;

    /**
     * @return an empty page with a total of 0
     */
    public static <T> Page<T> empty() {
        return Page.<T>builder().build();
    }

    /**
     * @return whether elements follow this page; false when no page size was given
     */
    public boolean hasNext() {
        return pageSize > 0 && (long) Math.max(pageNumber, 1) * pageSize < totalElements;
    }
}
