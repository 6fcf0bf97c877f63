/*
 * Pairs an optional Filter with optional paging for the list calls. It is built through a Builder
 * that adds conditions one at a time and turns page and size into a PageRequest only when at least
 * one of them was set. Without a PageRequest, the page number and size read as 1 and 10.
 */
package com.solbevo.vdi.provider.api.query;

import java.util.Objects;

import lombok.Getter;

public class ResourceQuery {
    @Getter
    private final Filter filter;
    @Getter
    private final PageRequest pageRequest;

    private ResourceQuery(Builder builder) {
        this.filter = builder.filter;
        this.pageRequest = builder.pageRequest;
    }

    /**
     * Get a ResourceQuery builder
     * @return a new ResourceQuery builder
     */
    public static Builder of() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "ResourceQuery{filter=" + filter + ", pageRequest=" + pageRequest + "}";
    }

    @Override
    public int hashCode() {
        return Objects.hash(filter, pageRequest);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && getClass() == obj.getClass()) {
            ResourceQuery that = (ResourceQuery) obj;
            // Filter, as shown, does not override equals, so two queries match only when they hold
            // the same Filter instance or both hold null.
            return Objects.equals(filter, that.filter) && Objects.equals(pageRequest, that.pageRequest);
        }
        return false;
    }

    public int getPageNumber() {
        return pageRequest != null ? pageRequest.getPageNumber() : 1;
    }

    public int getPageSize() {
        return pageRequest != null ? pageRequest.getPageSize() : 10;
    }

    public static class Builder {
        private Filter filter;
        private PageRequest pageRequest;
        private Integer page;
        private Integer size;

        public Builder filter(Filter filter) {
            this.filter = filter;
            return this;
        }

        public Builder addCondition(String field, Operator op, Object value) {
            if (this.filter == null) {
                // Starting from an empty AND filter lets the rebuild below handle the first
                // condition and later ones the same way.
                this.filter = Filter.builder().build();
            }
            // rebuild a new filter to avoid direct mutation
            this.filter = Filter.builder()
                    .conditions(this.filter.getConditions())
                    .combineWith(this.filter.getCombineWith())
                    .add(new FilterCondition(field, op, value))
                    .build();
            return this;
        }

        public Builder page(int page) {
            this.page = page;
            return this;
        }

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public ResourceQuery build() {
            // A PageRequest is made only when page or size was given, and it stays stored in the
            // builder. Once a build has made one, later page or size calls have no effect on
            // further builds. Any part left unset keeps whatever value the PageRequest builder
            // gives it.
            if (pageRequest == null && (page != null || size != null)) {
                PageRequest.Builder pr = PageRequest.builder();
                if (page != null) pr.pageNumber(page);
                if (size != null) pr.pageSize(size);
                this.pageRequest = pr.build();
            }
            return new ResourceQuery(this);
        }
    }
}
