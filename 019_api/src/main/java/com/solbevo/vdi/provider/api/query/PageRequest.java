package com.solbevo.vdi.provider.api.query;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The page a listing asks for: a 1-based page number and a page size. Unset values default to
 * page 1 and size 10, the same values ResourceQuery reports without a page request.
 */
@Getter
@Builder(builderClassName = "Builder")
@EqualsAndHashCode
@ToString
public class PageRequest {
    @Builder.Default
    private final int pageNumber = 1;
    @Builder.Default
    private final int pageSize = 10;
}
