/*
 * Validates and holds optional paging and sorting parameters; a null argument leaves the matching
 * field null. The three-argument constructor rejects bad input with MessageException, which
 * GlobalExceptionHandler answers with 400. The four-argument constructor stores values unchecked.
 */
package com.tordarel.server.api.common.rest;

import com.tordarel.server.api.common.rest.exception.MessageException;

/**
 * Helper class for extracting and parsing paging parameters.
 */
public class PagingParams {
    private static final String ASC = "asc";
    private static final String ASCENDING = "ascending";
    private static final String DESC = "desc";
    private static final String DESCENDING = "descending";

    // maximum allowed value of the page size parameter
    private static final int MAX_PAGE_SIZE = 10000;

    private Integer startIndex;
    private Integer pageSize;
    private String sortBy;
    private Boolean ascending;

    /**
     * startIndex must be at least 0, and pageSize must lie between 0 and MAX_PAGE_SIZE inclusive,
     * so 10000 passes and 10001 throws.
     */
    public PagingParams(Integer startIndex, Integer pageSize, String sortBy) {

        if (startIndex != null) {
            if (startIndex < 0)
                throw new MessageException("Invalid startIndex value " + startIndex);
            this.startIndex = startIndex;
        }

        if (pageSize != null) {
            if (pageSize < 0)
                throw new MessageException("Invalid pageSize value " + pageSize);
            if (pageSize > MAX_PAGE_SIZE)
                throw new MessageException("Too big pageSize value " + pageSize);
            this.pageSize = pageSize;
        }

        if (sortBy != null) {
            // sortBy is "field" or "field:order". The order is case-sensitive: "name:asc" and
            // "name:ascending" sort ascending, while "name:DESC" and "name:sideways" both throw.
            String[] split = sortBy.split(":");

            if (split.length == 2) {
                this.sortBy = split[0];

                if (split[1].equals(ASC) || split[1].equals(ASCENDING))
                    this.ascending = true;
                else if (split[1].equals(DESC) || split[1].equals(DESCENDING))
                    this.ascending = false;
                else
                    throw new MessageException("Invalid order option " + split[1]);
            } else {
                // Any other split count lands here with the whole string as the field. "a:b:c"
                // splits into three parts, and "name:" into one because split drops trailing empty
                // strings, so both sort descending on the unsplit text.
                this.sortBy = sortBy;
                this.ascending = false; // without an order option, sort descending
            }
        }
    }

    /**
     * Stores values as given, without the range and sort-option checks of the other constructor.
     */
    public PagingParams(Integer startIndex, Integer pageSize, String sortBy, Boolean ascending) {
        this.startIndex = startIndex;
        this.pageSize = pageSize;
        this.sortBy = sortBy;
        this.ascending = ascending;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public String getSortBy() {
        return sortBy;
    }

    public Boolean getAscending() {
        return ascending;
    }
}
