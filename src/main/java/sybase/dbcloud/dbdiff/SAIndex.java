package sybase.dbcloud.dbdiff;

/**
 * What Dbdiff needs to know of an index beyond its statement.
 */
class SAIndex {
    /**
     * True if the index is on a materialized view of the same script.
     */
    final boolean isOnMaterializedView;

    /**
     * Construct an index.
     */
    SAIndex(boolean isOnMaterializedView) {
        // The flag is final and fixed here.
        this.isOnMaterializedView = isOnMaterializedView;
    }
}
