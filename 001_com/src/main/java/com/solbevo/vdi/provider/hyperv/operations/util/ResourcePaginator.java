package com.solbevo.vdi.provider.hyperv.operations.util;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.query.Page;
import com.solbevo.vdi.provider.api.query.ResourceQuery;

import java.util.Collections;
import java.util.List;

/**
 * Handles pagination for resource query results.
 */
public class ResourcePaginator {

    private static final Logger log = Logger.getLogger(ResourcePaginator.class);
        
    /**
     * Upper bound applied to the requested page size. Offsets are computed from the capped size.
     */
    private static final int MAX_PAGE_SIZE = 1000;
    
    /**
     * Paginates a list of items based on the query's page request.
     *
     * @param <T> the item type
     * @param items the complete list of items
     * @param query the resource query with pagination parameters
     * @return Page containing the paginated items and total count
     * @throws ProviderException if pagination parameters are invalid
     */
    public <T> Page<T> paginate(List<T> items, ResourceQuery query) throws ProviderException {
        // Null or empty input gives an empty page with total 0, even when a page was requested.
        if (items == null || items.isEmpty()) {
            return Page.<T>builder()
                    .items(Collections.emptyList())
                    .totalElements(0)
                    .build();
        }

        // If pagination not requested, return all items
        if (query == null || query.getPageRequest() == null
                || query.getPageRequest().getPageNumber() < 1
                || query.getPageRequest().getPageSize() < 1) {
            // A page number or size below 1 means no pagination, so the checks in the extract
            // methods do not fire on this path.
            log.debug("Pagination not requested. Returning all {} items", items.size());
            return Page.<T>builder()
                    .items(items)
                    .totalElements(items.size())
                    .build();
        }  
        // Extract pagination parameters
        int pageNumber = extractPageNumber(query);
        // The capped size is used for the offset. Page 2 with requested size 5000 starts at index
        // 1000.
        int pageSize = extractPageSize(query);
        int totalElements = items.size();
        
        // Calculate slice bounds
        int fromIndex = Math.max(0, (pageNumber - 1) * pageSize);
        // A page past the end is not an error: it returns no items but still reports the real
        // total.
        if (fromIndex >= totalElements) {
            log.warn("Page number {} exceeds available pages for {} items with page size {}", 
                    pageNumber, totalElements, pageSize);
            return Page.<T>builder()
                    .items(Collections.emptyList())
                    .totalElements(totalElements)
                    .build();
        }

        // Example: 25 items, page 3, size 10 gives fromIndex 20, toIndex 25, and 5 items.
        int toIndex = Math.min(totalElements, fromIndex + pageSize);
        // subList is a view of items, so structural changes to items afterwards invalidate the
        // returned page.
        List<T> pagedItems = items.subList(fromIndex, toIndex);

        log.debug("Paginated {} items: page {}, size {}, total elements: {}", 
                pagedItems.size(), pageNumber, pageSize, totalElements);

        return Page.<T>builder()
                .items(pagedItems)
                .totalElements(totalElements)
                .build();
    }

    /**
     * Extracts and validates the page number from query.
     *
     * @param query the resource query
     * @return page number (1-based)
     * @throws ProviderException if page number is invalid
     */
    private int extractPageNumber(ResourceQuery query) throws ProviderException {
        int pageNumber = query.getPageRequest().getPageNumber();
        
        if (pageNumber < 1) {
            String errorMsg = String.format(
                    "Invalid page number: %d. Page number must be greater than 0", pageNumber);
            log.error(errorMsg);
            throw new ProviderException(errorMsg);
        }
        
        return pageNumber;
    }

    /**
     * Extracts and validates the page size from query.
     *
     * @param query the resource query
     * @return page size
     * @throws ProviderException if page size is invalid
     */
    private int extractPageSize(ResourceQuery query) throws ProviderException {
        int pageSize = query.getPageRequest().getPageSize();
        
        if (pageSize < 1) {
            String errorMsg = String.format(
                    "Invalid page size: %d. Page size must be greater than 0", pageSize);
            log.error(errorMsg);
            throw new ProviderException(errorMsg);
        }

        // Oversized requests are capped with a warning, not rejected.
        if (pageSize > MAX_PAGE_SIZE) {
            log.warn("Page size {} exceeds maximum allowed {}. Capping to {}", 
                    pageSize, MAX_PAGE_SIZE, MAX_PAGE_SIZE);
            return MAX_PAGE_SIZE;
        }
        
        return pageSize;
    }
}
