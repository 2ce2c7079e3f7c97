/*
 * Holds the English texts of dbdiff as key and message pairs that the ResourceBundle lookup serves
 * by key. Other code fetches them through Utils.messageFormat with a key and, where the message
 * has numbered placeholders such as {0} and {1}, with the values to fill in. For example, SATable
 * passes the table name for COMMENT_MODIFYING_TABLE_NOT_SUPPORTED. The key prefix groups each
 * message by use: INFO_ for the usage text, ERRM_ for errors, DIFFHEADER_ for the headers of
 * listed differences, the *_TYPE_ keys for the names shown for object types, COMMENT_ for notes
 * written as comments into the output, and MISC_ for the rest. ObjectGroup reads its type names
 * from the *_TYPE_ keys when the enum is initialized, so every key it names must be present here.
 */
package sybase.dbcloud.dbdiff;

import java.util.ListResourceBundle;

/**
 * The messages of dbdiff in English: the base bundle of the family, used for
 * every locale that has no bundle of its own.
 */
public class DbdiffResourceBundle extends ListResourceBundle {
    /**
     * Return the keys and messages of this bundle.
     */
    @Override
    public Object[][] getContents() {
        // Returns the static table itself, not a copy, so the bundle and any code in the package
        // that reads contents see the same rows. ListResourceBundle builds its key lookup from
        // what this returns, which requires each row to hold exactly a String key followed by its
        // message. Adding a message therefore needs only a new {key, text} row. Renaming a key
        // breaks every caller that still uses the old name.
        return contents;
    }

    /**
     * The keys and messages of this bundle.
     */
    static final Object[][] contents = {
/////////// INFO_ ///////////
        {"INFO_USAGE",
         "Usage:\n" +
         "    dbdiff [options...]\n" +
         "Options:\n" +
         "  -c1 conn-string1    connection string of the first database\n" +
         "  -c2 conn-string2    connection string of the second database\n" +
         "  -d                  output a list of the differences between the databases\n" +
         "  -f  outfile         output file (default diff.sql)\n" +
         "  -nogenerate         use the existing reload[N].sql\n" +
         "  -noclean            do not delete reload[N].sql on termination\n" +
         "  -s                  output an SQL script that turns the first database into the second (default)\n" +
         "  -up                 include passwords when comparing the databases\n"},

////////// ERRM_ ///////////
        {"ERRM_UNKNOWN_OPTION", "Unknown option: '{0}'"},
        {"ERRM_C1_AND_C2_MUST_BE_SPECIFIED", "Both -c1 and -c2 must be specified"},
        {"ERRM_BOTH_D_AND_S_SPECIFIED", "Only one of -d and -s can be specified"},
        {"ERRM_BOTH_NOGENERATE_AND_UP_SPECIFIED", "Only one of -nogenerate and -up can be specified"},
        {"ERRM_CANT_DELETE_RELOAD_SCRIPT", "Cannot delete reload script '{0}'"},
        {"ERRM_CANT_GENERATE_RELOAD_SCRIPT", "Cannot generate reload script '{0}'"},
        {"ERRM_CANT_WRITE_OUTPUT", "Error writing file '{0}'"},
        {"ERRM_UNHANDLED_STATEMENT", "Unhandled statement in database {0}:"},
        {"ERRM_UNMATCHED_COMMENT", "Unhandled comment statement in database {0} (the corresponding CREATE <object type> statement could not be found):"},
        {"ERRM_UNHANDLED_STATEMENTS_DETECTED", "Unhandled statements detected; see the comments in the output"},

////////// DIFFHEADER_ ///////////
        {"DIFFHEADER_ONLY_IN_DATABASE_N", "Only in database {0}: {1} {2}"},
        {"DIFFHEADER_DIFFERS_BETWEEN_DATABASES", "{0} {1} differs from {2} {3}"},

////////// TABLE_TYPE_ ///////////
        {"TABLE_TYPE_TABLE", "Table"},
        {"TABLE_TYPE_GBLTEMP", "Global temporary table"},
        {"TABLE_TYPE_PROXY", "Proxy table"},

////////// VIEW_TYPE_ ///////////
        {"VIEW_TYPE_VIEW", "View"},
        {"VIEW_TYPE_MATVIEW", "Materialized view"},

////////// INDEX_TYPE_ ///////////
        {"INDEX_TYPE_PKEY", "Primary key"},
        {"INDEX_TYPE_FKEY", "Foreign key"},
        {"INDEX_TYPE_UNIQUE", "Unique constraint"},
        {"INDEX_TYPE_INDEX", "Index"},

////////// TXTINDEX_TYPE_ ///////////
        {"TXTINDEX_TYPE_TXTINDEX", "Text index"},

////////// TXTCONFIG_TYPE_ ///////////
        {"TXTCONFIG_TYPE_TXTCONFIG", "Text configuration object"},

////////// TRIGGER_TYPE_ ///////////
        {"TRIGGER_TYPE_TRIGGER", "Trigger"},

////////// PROC_TYPE_ ///////////
        {"PROC_TYPE_PROC", "Procedure"},
        {"PROC_TYPE_FUNC", "Function"},
        {"PROC_TYPE_REMPROC", "Remote procedure"},

////////// EVENT_TYPE_ ///////////
        {"EVENT_TYPE_EVENT", "Event"},

////////// DOMAIN_TYPE_ ///////////
        {"DOMAIN_TYPE_DOMAIN", "Domain"},

////////// SEQUENCEGEN_TYPE_ ///////////
        {"SEQUENCEGEN_TYPE_SEQUENCEGEN", "Sequence generator"},

////////// VARIABLE_TYPE_ ///////////
        {"VARIABLE_TYPE_VARIABLE", "Variable"},

////////// SPATIALREFSYS_TYPE_ ///////////
        {"SPATIALREFSYS_TYPE_SPATIALREFSYS", "Spatial reference system"},

////////// UNITOFMEASURE_TYPE_ ///////////
        {"UNITOFMEASURE_TYPE_UNITOFMEASURE", "Unit of measure"},

////////// EXTENV_TYPE_ ///////////
        {"EXTENV_TYPE_EXTENV", "External environment"},

////////// EXTENVOBJ_TYPE_ ///////////
        {"EXTENVOBJ_TYPE_EXTENVOBJ", "External environment object"},

////////// JAVACLASS_TYPE_ ///////////
        {"JAVACLASS_TYPE_JAVACLASS", "Java class"},

////////// JARFILE_TYPE_ ///////////
        {"JARFILE_TYPE_JARFILE", "Jar file"},

////////// USER_TYPE_ ///////////
        {"USER_TYPE_USER", "User"},
        {"USER_TYPE_GROUP", "Group"},
        {"USER_TYPE_PUBLISHER", "Publisher"},
        {"USER_TYPE_REMOTE", "Remote user"},
        {"USER_TYPE_CONSOLIDATED", "Consolidated user"},
        {"USER_TYPE_ROLE", "Role"},
        {"USER_TYPE_USEREXTROLE", "User extended as role"},
        {"USER_TYPE_COMPATROLE", "Compatibility role"},
        {"USER_TYPE_SYSROLE", "System role"},
        {"USER_TYPE_SYSPRIV", "System privilege"},

////////// LOGINPOL_TYPE_ ///////////
        {"LOGINPOL_TYPE_LOGINPOL", "Login policy"},

////////// LOGINMAP_TYPE_ ///////////
        {"LOGINMAP_TYPE_INTEGRATED", "Integrated login"},
        {"LOGINMAP_TYPE_KERBEROS", "Kerberos login"},

////////// LDAPSERVER_TYPE_ ///////////
        {"LDAPSERVER_TYPE_LDAPSERVER", "LDAP server"},

////////// SRMSGTYPE_TYPE_ ///////////
        {"SRMSGTYPE_TYPE_SRMSGTYPE", "SQL Remote message type"},

////////// MLUSER_TYPE_ ///////////
        {"MLUSER_TYPE_MLUSER", "MobiLink user"},

////////// PUB_TYPE_ ///////////
        {"PUB_TYPE_PUB", "Publication"},

////////// SRSUB_TYPE_ ///////////
        {"SRSUB_TYPE_SRSUB", "SQL Remote subscription"},

////////// MLSUB_TYPE_ ///////////
        {"MLSUB_TYPE_MLSUB", "Synchronization subscription"},

////////// SYNCPROF_TYPE_ ///////////
        {"SYNCPROF_TYPE_SYNCPROF", "Synchronization profile"},

////////// DBSPACE_TYPE_ ///////////
        {"DBSPACE_TYPE_DBSPACE", "Dbspace"},

////////// REMSERVER_TYPE_ ///////////
        {"REMSERVER_TYPE_REMSERVER", "Remote server"},

////////// DIRSERVER_TYPE_ ///////////
        {"DIRSERVER_TYPE_DIRSERVER", "Directory server"},

////////// EXTLOGIN_TYPE_ ///////////
        {"EXTLOGIN_TYPE_EXTLOGIN", "External login"},

////////// WEBSERVICE_TYPE_ ///////////
        {"WEBSERVICE_TYPE_WEBSERVICE", "Web service"},

////////// ODATAPRODUCER_TYPE_ ///////////
        {"ODATAPRODUCER_TYPE_ODATAPRODUCER", "OData producer"},

////////// CERTIFICATE_TYPE_ ///////////
        {"CERTIFICATE_TYPE_CERTIFICATE", "Certificate"},

////////// MUTEXSEMAPHORE_TYPE_ ///////////
        {"MUTEXSEMAPHORE_TYPE_MUTEX", "Mutex"},
        {"MUTEXSEMAPHORE_TYPE_SEMAPHORE", "Semaphore"},

////////// TIMEZONE_TYPE_ ///////////
        {"TIMEZONE_TYPE_TIMEZONE", "Time zone"},

////////// MIRRORSERVER_TYPE_ ///////////
        {"MIRRORSERVER_TYPE_MIRRORSERVER", "Mirror server"},

////////// MIRROROPTION_TYPE_ ///////////
        {"MIRROROPTION_TYPE_MIRROROPTION", "Mirror option"},

////////// DBOPTION_TYPE_ ///////////
        {"DBOPTION_TYPE_DBOPTION", "Database option"},

////////// MESSAGE_TYPE_ ///////////
        {"MESSAGE_TYPE_MESSAGE", "Message"},

////////// COMMENT_ ///////////
        {"COMMENT_DATABASE_N", "Database {0}:"},
        {"COMMENT_MODIFYING_SERVER_LIMITED_SUPPORT", "" +
         "The read-only attribute of remote server {0} can only be modified for databases of version 17 and later\n" +
         "(\"ALTER SERVER ... [ READ ONLY [ [ ON ] | OFF ] ]\" is not supported in version 16 and earlier)"},
         {"COMMENT_MODIFYING_DBSPACE_NOT_SUPPORTED", "" + "Cannot modify dbspace {0}\n(\"ALTER DBSPACE ... [ AS filename ]\" is not supported)"},
         {"COMMENT_MODIFYING_DOMAIN_NOT_SUPPORTED", "" + "Cannot modify domain {0}\n(\"ALTER DOMAIN ... [ data-type [ [ NOT ] NULL ] [ DEFAULT default-value ] [ CHECK ( condition ) ] ]\" is not supported)"},
         {"COMMENT_MODIFYING_TABLE_NOT_SUPPORTED", "" + "Cannot modify the dbspace of table {0}\n(\"ALTER TABLE ... [ IN dbspace-name ]\" is not supported)"},
         {"COMMENT_MODIFYING_GBLTEMPTABLE_NOT_SUPPORTED", "" + "Cannot modify the commit action of global temporary table {0}\n(\"ALTER TABLE ... [ ON COMMIT ... ROWS | NOT TRANSACTIONAL ] [ SHARE BY ALL ]\" is not supported)"},
         {"COMMENT_MODIFYING_COLUMN_ORDER_NOT_SUPPORTED", "" + "Cannot reorder the columns of table {0}\n(\"ALTER TABLE ... ADD column-name ...\" only adds columns at the end of the table)"},
         {"COMMENT_MODIFYING_PUBLICATION_NOT_SUPPORTED", "" + "Cannot modify the synchronization type of publication {0}\n(\"ALTER PUBLICATION ... [ WITH SCRIPTED UPLOAD | FOR DOWNLOAD ONLY ]\" is not supported)"},

////////// MISC_ ///////////
        {"MISC_DEFAULT_PARENTHESIZED", "(default)"},
    };
}
