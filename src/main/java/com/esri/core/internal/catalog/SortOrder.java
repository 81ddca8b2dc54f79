/*
 * Gives the sort direction; toString yields the short value "asc" or "desc".
 */
package com.esri.core.internal.catalog;

/**
 * Sort order of search results.
 */
public enum SortOrder {
    ASCENDING {
        public final String toString() {
            return "asc";
        }
    },
    DESCENDING {
        public final String toString() {
            return "desc";
        }
    }

}
