package sybase.dbcloud.dbdiff;

/**
 * The groups of database objects, in the order in which their differences
 * are listed.
 */
public enum ObjectGroup {
    ROLE("USER_TYPE_ROLE"),
    DATABASE_OPTION("DBOPTION_TYPE_DBOPTION"),
    REMOTE_SERVER("REMSERVER_TYPE_REMSERVER"),
    JAVA_CLASS("JAVACLASS_TYPE_JAVACLASS"),
    JAR_FILE("JARFILE_TYPE_JARFILE"),
    EXTERNAL_OBJECT("EXTENVOBJ_TYPE_EXTENVOBJ"),
    CERTIFICATE("CERTIFICATE_TYPE_CERTIFICATE"),
    TABLE("TABLE_TYPE_TABLE"),
    MATERIALIZED_VIEW("VIEW_TYPE_MATVIEW"),
    INDEX("INDEX_TYPE_INDEX"),
    TEXT_INDEX("TXTINDEX_TYPE_TXTINDEX"),
    FOREIGN_KEY("INDEX_TYPE_FKEY"),
    PUBLICATION("PUB_TYPE_PUB"),
    SYNCHRONIZATION_SUBSCRIPTION("MLSUB_TYPE_MLSUB");

    /**
     * The name shown for the type of the group's objects, one of Dbdiff.ALL_TYPE_NAMES.
     */
    final String displayTypeName;

    private ObjectGroup(String typeNameKey) {
        displayTypeName = Utils.messageFormat(typeNameKey);
    }
}
