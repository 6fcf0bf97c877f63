package com.solbevo.vdi.adamwrapper.objects;

import java.util.List;

/**
 * One page of the results of a directory query.
 */
public class QueryResult<T> {

    private final List<T> results;
    private final boolean hasMore;

    /**
     * @param hasMore true when the directory holds further matches than those returned
     */
    public QueryResult(List<T> results, boolean hasMore) {
        this.results = results;
        this.hasMore = hasMore;
    }

    public List<T> getResults() {
        return results;
    }

    public boolean hasMore() {
        return hasMore;
    }
}
