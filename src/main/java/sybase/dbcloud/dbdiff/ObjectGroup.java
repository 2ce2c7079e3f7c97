package sybase.dbcloud.dbdiff;

/**
 * The groups of database objects, in the order in which their differences
 * are listed.
 */
public enum ObjectGroup {
    /** Role. */
    ROLE("USER_TYPE_ROLE"),
    /** Database option. */
    DATABASE_OPTION("DBOPTION_TYPE_DBOPTION"),
    /** Remote server. */
    REMOTE_SERVER("REMSERVER_TYPE_REMSERVER"),
    /** Java class. */
    JAVA_CLASS("JAVACLASS_TYPE_JAVACLASS"),
    /** Jar file. */
    JAR_FILE("JARFILE_TYPE_JARFILE"),
    /** External environment object. */
    EXTERNAL_OBJECT("EXTENVOBJ_TYPE_EXTENVOBJ"),
    /** Certificate. */
    CERTIFICATE("CERTIFICATE_TYPE_CERTIFICATE"),
    /** Table or global temporary table. */
    TABLE("TABLE_TYPE_TABLE"),
    /** Materialized view. */
    MATERIALIZED_VIEW("VIEW_TYPE_MATVIEW"),
    /** Index. */
    INDEX("INDEX_TYPE_INDEX"),
    /** Text index. */
    TEXT_INDEX("TXTINDEX_TYPE_TXTINDEX"),
    /** Foreign key. */
    FOREIGN_KEY("INDEX_TYPE_FKEY"),
    /** Publication. */
    PUBLICATION("PUB_TYPE_PUB"),
    /** Synchronization subscription. */
    SYNCHRONIZATION_SUBSCRIPTION("MLSUB_TYPE_MLSUB");

    /**
     * The name shown for the type of the group's objects, one of Dbdiff.ALL_TYPE_NAMES.
     */
    final String displayTypeName;

    /** Construct a group whose objects show the type name of the message key. */
    private ObjectGroup(String typeNameKey) {
        displayTypeName = Utils.messageFormat(typeNameKey);
    }
}
