package com.solbevo.vdi.adamwrapper.paging;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list read in pages: the items of the page, where the page starts and how many
 * items the whole list holds.
 */
public class CursorResultSet<T> {

    private List<T> results = new ArrayList<T>();
    private int startIndex;
    private int totalCount;

    public List<T> getResults() {
        return results;
    }

    public void setResults(List<T> results) {
        this.results = results == null ? new ArrayList<T>() : results;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * @return true when items follow this page
     */
    public boolean hasMore() {
        return startIndex + results.size() < totalCount;
    }
}
