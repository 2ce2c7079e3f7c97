package sybase.dbcloud.dbdiff;

/**
 * What Dbdiff needs to know of a text index beyond its statement.
 */
class SATextIndex extends SAIndex {
    /**
     * Construct a text index.
     */
    SATextIndex(boolean isOnMaterializedView) {
        super(isOnMaterializedView);
    }
}
