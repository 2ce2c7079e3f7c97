package sybase.dbcloud.dbdiff;

import com.sybase.util.Fortify;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.Collator;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

/**
 * The main class responsible for loading and diffing two
 * SQL schema scripts.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("IC_INIT_CIRCULARITY")
public class Dbdiff {
    /**
     * The object types that can be in a database diff file. 
     */
    public static final String[] ALL_TYPE_NAMES = {
        Utils.messageFormat("TABLE_TYPE_TABLE"),
        Utils.messageFormat("TABLE_TYPE_GBLTEMP"),
        Utils.messageFormat("TABLE_TYPE_PROXY"),
        Utils.messageFormat("VIEW_TYPE_VIEW"),
        Utils.messageFormat("VIEW_TYPE_MATVIEW"),
        Utils.messageFormat("INDEX_TYPE_PKEY"),
        Utils.messageFormat("INDEX_TYPE_FKEY"),
        Utils.messageFormat("INDEX_TYPE_UNIQUE"),
        Utils.messageFormat("INDEX_TYPE_INDEX"),
        Utils.messageFormat("TXTINDEX_TYPE_TXTINDEX"),
        Utils.messageFormat("TXTCONFIG_TYPE_TXTCONFIG"),
        Utils.messageFormat("TRIGGER_TYPE_TRIGGER"),
        Utils.messageFormat("PROC_TYPE_PROC"),
        Utils.messageFormat("PROC_TYPE_FUNC"),
        Utils.messageFormat("PROC_TYPE_REMPROC"),
        Utils.messageFormat("EVENT_TYPE_EVENT"),
        Utils.messageFormat("DOMAIN_TYPE_DOMAIN"),
        Utils.messageFormat("SEQUENCEGEN_TYPE_SEQUENCEGEN"),
        Utils.messageFormat("VARIABLE_TYPE_VARIABLE"),
        Utils.messageFormat("SPATIALREFSYS_TYPE_SPATIALREFSYS"),
        Utils.messageFormat("UNITOFMEASURE_TYPE_UNITOFMEASURE"),
        Utils.messageFormat("EXTENV_TYPE_EXTENV"),
        Utils.messageFormat("EXTENVOBJ_TYPE_EXTENVOBJ"),
        Utils.messageFormat("JAVACLASS_TYPE_JAVACLASS"),
        Utils.messageFormat("JARFILE_TYPE_JARFILE"),
        Utils.messageFormat("USER_TYPE_USER"),
        Utils.messageFormat("USER_TYPE_GROUP"),
        Utils.messageFormat("USER_TYPE_PUBLISHER"),
        Utils.messageFormat("USER_TYPE_REMOTE"),
        Utils.messageFormat("USER_TYPE_CONSOLIDATED"),
        Utils.messageFormat("USER_TYPE_ROLE"),
        Utils.messageFormat("USER_TYPE_USEREXTROLE"),
        Utils.messageFormat("USER_TYPE_COMPATROLE"),
        Utils.messageFormat("USER_TYPE_SYSROLE"),
        Utils.messageFormat("USER_TYPE_SYSPRIV"),
        Utils.messageFormat("LOGINPOL_TYPE_LOGINPOL"),
        Utils.messageFormat("LOGINMAP_TYPE_INTEGRATED"),
        Utils.messageFormat("LOGINMAP_TYPE_KERBEROS"),
        Utils.messageFormat("LDAPSERVER_TYPE_LDAPSERVER"),
        Utils.messageFormat("SRMSGTYPE_TYPE_SRMSGTYPE"),
        Utils.messageFormat("MLUSER_TYPE_MLUSER"),
        Utils.messageFormat("PUB_TYPE_PUB"),
        Utils.messageFormat("SRSUB_TYPE_SRSUB"),
        Utils.messageFormat("MLSUB_TYPE_MLSUB"),
        Utils.messageFormat("SYNCPROF_TYPE_SYNCPROF"),
        Utils.messageFormat("DBSPACE_TYPE_DBSPACE"),
        Utils.messageFormat("REMSERVER_TYPE_REMSERVER"),
        Utils.messageFormat("DIRSERVER_TYPE_DIRSERVER"),
        Utils.messageFormat("EXTLOGIN_TYPE_EXTLOGIN"),
        Utils.messageFormat("WEBSERVICE_TYPE_WEBSERVICE"),
        Utils.messageFormat("ODATAPRODUCER_TYPE_ODATAPRODUCER"),
        Utils.messageFormat("CERTIFICATE_TYPE_CERTIFICATE"),
        Utils.messageFormat("MUTEXSEMAPHORE_TYPE_MUTEX"),
        Utils.messageFormat("MUTEXSEMAPHORE_TYPE_SEMAPHORE"),
        Utils.messageFormat("TIMEZONE_TYPE_TIMEZONE"),
        Utils.messageFormat("MIRRORSERVER_TYPE_MIRRORSERVER"),
        Utils.messageFormat("MIRROROPTION_TYPE_MIRROROPTION"),
        Utils.messageFormat("DBOPTION_TYPE_DBOPTION"),
        Utils.messageFormat("MESSAGE_TYPE_MESSAGE"),
    };
    
    /**
     * The character set used when reading schema files.
     */
    public static final String CHARSET = "UTF-8";
    
    /**
     * Line separator.
     */
    static final String LINE_SEPARATOR = Fortify.cleanse(System.getProperty("line.separator"));
    
    /**
     * Collator used for string comparison.
     */
    static final Collator COLLATOR = Collator.getInstance();
    
    /**
     * Key enabling verbose debugging output.
     */
    static final String DBGMSG_VERBOSE =
            "sybase.dbcloud.dbdiff.Dbdiff.+verbose";

    /**
     * Key enabling debugging output for caching ObjectName instances.
     */
    static final String DBGMSG_NAME_CACHE =
            "sybase.dbcloud.dbdiff.ObjectName.+cache";

    /**
     * Key enabling debugging output for checking object groups.
     */
    static final String DBGMSG_GROUP_CHECK =
            "sybase.dbcloud.dbdiff.ObjectGroup.+check";

    /**
     * All statement types that this tool handles, i.e. all types except
     * UNHANDLED and UNMATCHED_COMMENT.
     */
    static final Set<StatementType> HANDLED_STYPES = EnumSet.complementOf(
            EnumSet.of(StatementType.UNHANDLED, StatementType.UNMATCHED_COMMENT));
    
    /**
     * Prefix of temporary names assigned during the renaming of objects
     */
    static final String RENAME_PREFIX = "DBDIFF_TEMP_RENAME_";
    
    static final String[] OPTIONS_TO_SKIP = {
        "SET OPTION date_order          = 'YMD'",
        "SET OPTION PUBLIC.preserve_source_format = 'OFF'",
        "SET OPTION PUBLIC.reserved_keywords = ''",
        "SET OPTION date_order =",
        "SET OPTION PUBLIC.preserve_source_format =",
    };
    
    /**
     * Prefixes of statements in the schema scripts that are skipped when parsing.
     */
    private static final String[] STMTS_TO_SKIP = new String[] {
        "****************** WARNING *******************************",
        "*                                                        *",
        "* This file contains user definitions with removed       *",
        "* password values.                                       *",
        "* It should not be used to create a new database.        *",
        "REVOKE CONNECT FROM diagnostics",
        "REVOKE CONNECT FROM rs_systabgroup",
        "REVOKE CONNECT FROM SA_DEBUG",
        "call sa_exec_script('rstab.sql')",
        "call sa_exec_script('sadebug.sql')",
        "SET TEMPORARY OPTION",
        "create temporary procedure sa_unload_define_capability",
        "begin" + LINE_SEPARATOR + "    for dbspaces as dbcurs cursor for",
        "commit",
        "begin " + LINE_SEPARATOR + "  declare prev_count int;",
        "call dbo.sa_recompile_views(",
        "call SYS.sa_setremoteuser(",
        "CREATE PUBLICATION dummy_pub_",
        "DROP PUBLICATION dummy_pub_",
        "call SYS.sa_setsubscription(",
        "call dbo.sa_sync(",
        "call dbo.sa_sync_sub(",
        "CONNECT USING 'UID=",
        "REVOKE DBA FROM DBA",
        "BEGIN IF EXISTS (SELECT * FROM SYS.SYSUSER WHERE user_name = 'SYS_AUTH_DBA_ROLE') THEN REVOKE DBA FROM DBA END IF; END;",
        "GRANT UNKNOWN LOGIN",
    };
    
    /**
     * The display name of the first database.
     */
    String dbName1;
    
    /**
     * The display name of the second database.
     */
    String dbName2;
    
    /**
     * If true, verbose debugging output is enabled.
     */
    private boolean verbose;
    
    /**
     * The flag used for cancelling a diff or alter which is currently
     * running.
     */
    private AtomicBoolean wasCancelled;
    
    /**
     * The statement collector used when parsing a schema script.
     */
    private StatementCollector collector;
    
    /**
     * The first database to be compared.
     */
    private SASchema db1;
    
    /**
     * The second database to be compared.
     */
    private SASchema db2;
    
    /**
     * Where the diffs or the script are written.
     */
    private Writer writer;
    
    /**
     * The delimiter string written after each statement.
     */
    private String stmtDelim;
    
    /**
     * The delimiter string written after the last line of a comment block.
     */
    private String commentDelim;
    
    /**
     * The set of tables whose data is modified.
     */
    Set<ObjectName> dataModifiedTables;
    
    /**
     * The number of renames performed for the current script.
     */
    int renameCount;
    
    /**
     * Flag indicating whether the procedure used to revoke permissions has been created,
     * for the current script.
     */
    boolean hasCreatedRevokePermsProc;
    
    /**
     * Construct a new instance of Dbdiff.
     * 
     * @param verbose whether or not verbose debugging output is enabled
     */
    public Dbdiff(boolean verbose) {
        this.verbose = verbose;
        wasCancelled = new AtomicBoolean();
    }
    
    /**
     * Load and parse the specified scripts, and mark the statements that are
     * present, and identical, in the two databases. Statements that don't have
     * their "isIdentical" flag set will be those that differ in some way and need
     * to be taken into account when writing the diffs or script.
     */
    public void diff(String dbName1, String dbPath1,
            String dbName2, String dbPath2) throws IOException {
        this.dbName1 = dbName1;
        this.dbName2 = dbName2;
        // Resetting here means a cancel() issued before this point is lost. Only a cancel() during
        // this run stops it.
        wasCancelled.set(false);
        db1 = parseReload(dbPath1);
        // parseReload returns null on cancel, so db1 or db2 can be left null. The methods that
        // read them need a diff() that completed both parses.
        if (wasCancelled.get()) {
            return;
        }
        db2 = parseReload(dbPath2);
        if (wasCancelled.get()) {
            return;
        }
        markIdenticalStatements();
        if (isVerbose()) {
            SASchema.dumpObjectMap(getObjectMap(true));
            SASchema.dumpObjectMap(getObjectMap(false));
        }
    }
    
    /**
     * Get the collection of objects making up the schema for the specified database.
     * 
     * @param useFirstDatabase if true, the map for the first database will be returned
     */
    public Map<ObjectGroup, Map<ObjectName, ObjectDefinition>> getObjectMap(boolean useFirstDatabase) {
        return (useFirstDatabase ? db1 : db2).getObjectMap();
    }
    
    /**
     * Write all diffs to the specified destination. Invoke after a call to diff().
     * 
     * @param printFirstStmtFirst print the statements from the first database first in a diff
     * @param diffWriter where the diffs are written
     * @param stmtDelim the delimiter used to separate statements
     */
    public void writeDiffs(boolean printFirstStmtFirst, Writer diffWriter, String stmtDelim)
            throws IOException {
        this.writer = diffWriter;
        this.stmtDelim = stmtDelim;
        wasCancelled.set(false);
        // When printFirstStmtFirst is false the databases are swapped, so the second database's
        // objects appear on the "< " side.
        writeDiffs(printFirstStmtFirst ? db1 : db2,
                printFirstStmtFirst ? db2 : db1);
    }
    
    /**
     * Write a script migrating one database to the other. Invoke after a call to diff().
     * 
     * @param appendToCreateDB if true, the script migrates the first database to the
     *                         second, otherwise the second to the first
     * @param scriptWriter the writer to which the script is written
     * @param stmtDelim the delimiter used to separate statements
     * @param commentDelim the delimiter written after comments
     * @param dataModifiedTables the set of tables whose data is modified
     * @return true if any statements could not be handled
     */
    public boolean writeScript(boolean appendToCreateDB, Writer scriptWriter, String stmtDelim,
            String commentDelim, Set<ObjectName> dataModifiedTables) throws IOException {
        this.writer = scriptWriter;
        this.stmtDelim = stmtDelim;
        this.commentDelim = commentDelim;
        this.dataModifiedTables = dataModifiedTables;
        wasCancelled.set(false);
        // The rename counter and the revoke-procedure flag are reset for each script.
        renameCount = 0;
        hasCreatedRevokePermsProc = false;
        return writeScript(
                appendToCreateDB ? db1 : db2,
                appendToCreateDB ? db2 : db1);
    }
    
    /**
     * Cancel a diff or alter currently executing. Can be called from any thread.
     */
    public void cancel() {
        wasCancelled.set(true);
    }
    
    /**
     * Return the current statement during parsing of the schema files. Can be called from any thread.
     */
    public String getCurrentStatement() {
        return collector != null ? collector.currentStatement : null;
    }
    
    /**
     * Prepare a statement text for being written as a comment in the script.
     * Returns the text unchanged; subclasses may override this.
     */
    String prepareStatementForComment(String stmt) {
        return stmt;
    }
    
    void writeStatement(String stmt) throws IOException {
        // The delimiter is appended with nothing in between, so stmtDelim has to carry any
        // separating newline itself.
        write(stmt + stmtDelim);
    }
    
    void writeStatements(List<String> stmts) throws IOException {
        for (String stmt : stmts) {
            write(stmt + stmtDelim);
        }
    }
    
    void writeComments(String... comments) throws IOException {
        int commentCount = comments.length;
        for (int commentIdx = 0; commentIdx < commentCount; commentIdx++) {
            // Each line gets "// ". Only the last line of the last comment ends with commentDelim,
            // and every other line ends with LINE_SEPARATOR. For comments of 2 lines and 1 line,
            // only the third line gets commentDelim. No arguments means nothing is written.
            String[] lines = comments[commentIdx].split(LINE_SEPARATOR);
            int lineCount = lines.length;
            for (int lineIdx = 0; lineIdx < lineCount; lineIdx++) {
                write("// ");
                write(lines[lineIdx]);
                write(commentIdx >= commentCount - 1 && lineIdx >= lineCount - 1
                        ? commentDelim : LINE_SEPARATOR);
            }
        }
    }
    
    /**
     * Write the text using the writer specified in the call to writeDiffs() or
     * writeScript().
     */
    private void write(String text) throws IOException {
        // With verbose set, every fragment is also echoed to standard output. writer must already
        // have been set by writeDiffs() or writeScript().
        if (isVerbose()) {
            System.out.print(text);
        }
        writer.write(text);
    }
    
    private boolean isVerbose() {
        return verbose;
    }
    
    /**
     * Parse the statements of the specified file into a schema.
     * 
     * @return the parsed schema, or null if cancelled
     */
    private SASchema parseReload(String fileName) throws IOException {
        SASchema db = new SASchema();
        BufferedReader reader = null;
        List<String> commentLines = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(fileName), CHARSET));
            collector = new StatementCollector(reader);
            String statement;
            stmtLoop: while ((statement = collector.nextStatement(true)) != null) {
                if (wasCancelled.get()) {
                    return null;
                }
                // Types are tried in StatementType declaration order, and the first pattern that
                // finds a match wins. Moving a constant can therefore change how a statement is
                // classified. Types with no pattern are never matched here.
                for (StatementType stype : StatementType.values()) {
                    if (stype.pattern != null) {
                        Matcher matcher;
                        if ((matcher = stype.pattern.matcher(statement)).find()) {
                            stype.addStatement(this, db, matcher, statement);
                            continue stmtLoop;
                        }
                    }
                }
                // Skip prefixes are tested only after no statement type matched. Two entries embed
                // LINE_SEPARATOR because collected statements join their lines with it.
                for (String sql : STMTS_TO_SKIP) {
                    if (statement.startsWith(sql)) {
                        continue stmtLoop;
                    }
                }
                // A SETUSER statement changes the setuser recorded on the statements that follow
                // it. writeScript uses that value later to wrap their creates and drops.
                if (statement.startsWith("SETUSER")) {
                    db.setCurrentSetuser(statement);
                } else if (statement.equals("CREATE VARIABLE @byte_code long binary" + LINE_SEPARATOR) ||
                        statement.equals("CREATE VARIABLE @certificate_contents long binary" + LINE_SEPARATOR)) {
                    String nextStmt;
                    // Everything up to either DROP VARIABLE statement belongs to the block. Either
                    // variable name ends the block, whichever one opened it.
                    while ((nextStmt = collector.nextStatement(false)) != null) {
                        if (wasCancelled.get()) {
                            return null;
                        }
                        if (nextStmt.equals("DROP VARIABLE @byte_code" + LINE_SEPARATOR) ||
                                nextStmt.equals("DROP VARIABLE @certificate_contents" + LINE_SEPARATOR)) {
                            break;
                        }
                        if (nextStmt.startsWith("SETUSER")) {
                            db.setCurrentSetuser(nextStmt);
                        } else if (nextStmt.startsWith("-- class: ") ||
                                nextStmt.startsWith("-- object: ") ||
                                nextStmt.startsWith("-- certificate: ") ||
                                nextStmt.startsWith("set @byte_code = ")) {
                            if (commentLines == null) {
                                commentLines = new ArrayList<String>(10);
                            }
                            // Collected lines stay pending, even past the end of a block, until an
                            // INSTALL or CREATE statement consumes them and resets the list.
                            commentLines.add(Utils.stripTrailingWhitespace(nextStmt));
                        } else if (nextStmt.startsWith("INSTALL") ||
                                nextStmt.startsWith("CREATE")) {
                            // "INSTALL JAVA UPDATE JAR" must be tested before "INSTALL JAVA",
                            // because the shorter text is a prefix of the longer one.
                            if (nextStmt.startsWith("INSTALL JAVA UPDATE JAR")) {
                                db.addInstallJarFileStatement(nextStmt, commentLines);
                            } else if (nextStmt.startsWith("INSTALL JAVA")) {
                                db.addInstallJavaClassStatement(commentLines);
                            } else if (nextStmt.startsWith("INSTALL EXTERNAL OBJECT")) {
                                db.addInstallExternalObjectStatement(nextStmt, commentLines);
                            } else if (nextStmt.startsWith("CREATE CERTIFICATE")) {
                                db.addCreateCertificateStatement(nextStmt, commentLines);
                            } else {
                                db.addUnhandledStatement(nextStmt);
                            }
                            commentLines = null;
                        } else {
                            Matcher matcher;
                            if ((matcher = StatementType.COMMENT.pattern.matcher(nextStmt)).find()) {
                                StatementType.COMMENT.addStatement(this, db, matcher, nextStmt);
                            } else {
                                // This is an explicit throw, so it fires even with assertions
                                // disabled. It aborts the whole parse, and the finally block still
                                // closes the reader.
                                throw new AssertionError("Unexpected statement: " + nextStmt);
                            }
                        }
                    }
                } else {
                    db.addUnhandledStatement(statement);
                }
            }
        } finally {
            if (reader != null) {
                try {
                    // A failure while closing is ignored so it cannot replace an exception from
                    // the parse.
                    reader.close();
                } catch (IOException ioe) {}
            }
        }
        return db;
    }
    
    /**
     * Iterate over statements in db1 and compare for each statement whether the
     * same statement is present in db2 and equals it. For all such statements,
     * we mark the statements in both databases as identical.
     */
    private void markIdenticalStatements() {
        for (StatementType stype : HANDLED_STYPES) {
            if (wasCancelled.get()) {
                return;
            }
            // The loop runs over a copy, so changes to db1's statement list made while flags are
            // set or mustBeReexecuted runs do not affect it.
            List<SAStatement> stmts = new ArrayList<SAStatement>(db1.getStatements(stype));
            for (SAStatement stmt : stmts) {
                SAStatement stmt2;
                if ((stmt2 = db2.getStatement(stype, stmt.oname)) != null) {
                    if (stmt2.equals(stmt)) {
                        stmt.setIdentical(true);
                        stmt2.setIdentical(true);
                        if (stype.mustBeReexecuted(this, db1, stmt, db2, stmt2)) {
                            stmt.setToBeReexecuted(true);
                            stmt2.setToBeReexecuted(true);
                        }
                    }
                }
            }
        }
        // This is reached only when every type was processed. A cancelled run leaves both flags
        // unset.
        db1.setHasMarkedIdenticalStatements(true);
        db2.setHasMarkedIdenticalStatements(true);
    }
    
    /**
     * Write all the diffs between firstDB and secondDB, group by group, merging
     * the objects of each group by name.
     */
    private void writeDiffs(SASchema firstDB, SASchema secondDB) throws IOException {
        Map<ObjectGroup, Map<ObjectName, ObjectDefinition>> firstDBObjectMap =
                firstDB.getObjectMap();
        Map<ObjectGroup, Map<ObjectName, ObjectDefinition>> secondDBObjectMap =
                secondDB.getObjectMap();
        // Iterate over the groups so we always present the diffs in a consistent order.
        for (ObjectGroup ogroup : ObjectGroup.values()) {
            // Both object maps must hold an entry for every ObjectGroup.
            Iterator<Map.Entry<ObjectName, ObjectDefinition>> firstDBIt =
                    firstDBObjectMap.get(ogroup).entrySet().iterator();
            Iterator<Map.Entry<ObjectName, ObjectDefinition>> secondDBIt =
                    secondDBObjectMap.get(ogroup).entrySet().iterator();
            Map.Entry<ObjectName, ObjectDefinition> nextFirstEntry = getNextEntry(firstDBIt);
            Map.Entry<ObjectName, ObjectDefinition> nextSecondEntry = getNextEntry(secondDBIt);
            while (nextFirstEntry != null || nextSecondEntry != null) {
                int comp;
                if (nextFirstEntry == null) {
                    comp = 1;
                } else if (nextSecondEntry == null) {
                    comp = -1;
                } else {
                    // This is a merge of two sorted sequences. Both group maps must iterate in
                    // ascending compareTo order, otherwise one object would be reported as missing
                    // on both sides. An exhausted side sorts after everything. With A, C against
                    // B, C, the result is A only in the first, B only in the second, and C
                    // compared.
                    comp = nextFirstEntry.getKey().compareTo(nextSecondEntry.getKey());
                }
                if (comp < 0) {
                    writeDiff(nextFirstEntry.getValue(), null);
                    nextFirstEntry = getNextEntry(firstDBIt);
                } else if (comp > 0) {
                    writeDiff(null, nextSecondEntry.getValue());
                    nextSecondEntry = getNextEntry(secondDBIt);
                } else {
                    // Same name with an equal definition produces no output.
                    if (!nextFirstEntry.getValue().equals(nextSecondEntry.getValue())) {
                        writeDiff(nextFirstEntry.getValue(), nextSecondEntry.getValue());
                    }
                    nextFirstEntry = getNextEntry(firstDBIt);
                    nextSecondEntry = getNextEntry(secondDBIt);
                }
            }
        }
    }
    
    private Map.Entry<ObjectName, ObjectDefinition> getNextEntry(
            Iterator<Map.Entry<ObjectName, ObjectDefinition>> it) {
        return it.hasNext() ? it.next() : null;
    }
    
    /**
     * Write a difference involving exactly one or two objects.
     */
    private void writeDiff(ObjectDefinition schemaObject1, ObjectDefinition schemaObject2) throws IOException {
        assert schemaObject1 != null || schemaObject2 != null;
        String header;
        if (schemaObject1 == null) {
            header = Utils.messageFormat(
                    "DIFFHEADER_ONLY_IN_DATABASE_N", dbName2, schemaObject2.displayTypeName, schemaObject2.oname);
        } else if (schemaObject2 == null) {
            header = Utils.messageFormat(
                    "DIFFHEADER_ONLY_IN_DATABASE_N", dbName1, schemaObject1.displayTypeName, schemaObject1.oname);
        } else {
            assert schemaObject1.oname.equals(schemaObject2.oname);
            assert schemaObject1.ogroup.equals(schemaObject2.ogroup);
            header = Utils.messageFormat("DIFFHEADER_DIFFERS_BETWEEN_DATABASES",
                    schemaObject1.displayTypeName, schemaObject1.oname, schemaObject2.displayTypeName, schemaObject2.oname);
        }
        write(header + LINE_SEPARATOR);
        if (schemaObject1 != null) {
            writeDiffStatements("< ", schemaObject1.sqls);
        }
        // The output takes a diff-like form: the header, "< " lines, "---", "> " lines, then a
        // blank line. The separator appears only when both sides exist.
        if (schemaObject1 != null && schemaObject2 != null) {
            write("---" + LINE_SEPARATOR);
        }
        if (schemaObject2 != null) {
            writeDiffStatements("> ", schemaObject2.sqls);
        }
        write(LINE_SEPARATOR);
    }

    private void writeDiffStatements(String indentor, List<String> sqls) throws IOException {
        for (String sql : sqls) {
            // split() drops trailing empty strings. So "a" + sep + "b" + sep with "< " becomes "<
            // a", then "< b" followed directly by stmtDelim.
            String[] lines = sql.split(LINE_SEPARATOR);
            int lineCount = lines.length;
            for (int lineIdx = 0; lineIdx < lineCount; lineIdx++) {
                write(indentor + lines[lineIdx]
                        + (lineIdx < lineCount - 1 ? LINE_SEPARATOR : stmtDelim));
            }
        }
    }
    
    /**
     * Write the script which will migrate the definition of sourceDatabase
     * so that it becomes identical to targetDatabase.
     * 
     * @return true if either database contains differing unhandled statements
     *         or unmatched comments
     */
    private boolean writeScript(SASchema sourceDatabase, SASchema targetDatabase) throws IOException {
        try {
            // This is computed before any cancellation check, so an early return still reports
            // unhandled statements correctly.
            boolean someStatementUnhandled =
                    !sourceDatabase.getDiffStatements(StatementType.UNHANDLED).isEmpty()
                    || !sourceDatabase.getDiffStatements(StatementType.UNMATCHED_COMMENT).isEmpty()
                    || !targetDatabase.getDiffStatements(StatementType.UNHANDLED).isEmpty()
                    || !targetDatabase.getDiffStatements(StatementType.UNMATCHED_COMMENT).isEmpty();
            // Statements that cannot be handled are written as comments.
            for (SAStatement stmt : sourceDatabase.getDiffStatements(StatementType.UNHANDLED)) {
                someStatementUnhandled = true;
                writeComments(
                    Utils.messageFormat("ERRM_UNHANDLED_STATEMENT", sourceDatabase == db1 ? dbName1 : dbName2),
                    prepareStatementForComment(stmt.sql));
            }
            for (SAStatement stmt : sourceDatabase.getDiffStatements(StatementType.UNMATCHED_COMMENT)) {
                someStatementUnhandled = true;
                writeComments(
                        Utils.messageFormat("ERRM_UNMATCHED_COMMENT", sourceDatabase == db1 ? dbName1 : dbName2),
                        prepareStatementForComment(stmt.sql));
            }
            for (SAStatement stmt : targetDatabase.getDiffStatements(StatementType.UNHANDLED)) {
                someStatementUnhandled = true;
                writeComments(
                        Utils.messageFormat("ERRM_UNHANDLED_STATEMENT", targetDatabase == db2 ? dbName2 : dbName1),
                        prepareStatementForComment(stmt.sql));
            }
            for (SAStatement stmt : targetDatabase.getDiffStatements(StatementType.UNMATCHED_COMMENT)) {
                someStatementUnhandled = true;
                writeComments(
                        Utils.messageFormat("ERRM_UNMATCHED_COMMENT", targetDatabase == db2 ? dbName2 : dbName1),
                        prepareStatementForComment(stmt.sql));
            }
            final List<String> subscriptionsToAlter = new ArrayList<String>();
            // Set when a synchronization schema change has been started.
            boolean syncSchemaChangeStarted = false;
            // Materialized views disabled before the base tables are altered,
            // to be enabled again after the indexes have been created.
            List<OwnedObjectName> disabledViews = null;
            // Set to true when materialized views have been disabled.
            boolean viewsDisabled = false;
            /*
                Mark all statements in the source database that must be dropped,
                or altered by dropping and recreating them.
            */
            for (StatementType stype : HANDLED_STYPES) {
                if (wasCancelled.get()) {
                    return someStatementUnhandled;
                }
                // For each type present in both diff lists, a statement is flagged as dropped when
                // only the source has it, or flagged for drop-and-recreate when the type requires
                // that. Later passes act on these flags.
                boolean mustBeAltered = stype.alterAction == StatementType.AlterAction.DROP_AND_RECREATE;
                for (SAStatement stmt : sourceDatabase.getDiffStatements(stype)) {
                    if (targetDatabase.getDiffStatement(stype, stmt.oname) == null) {
                        stmt.setToBeDropped(true);
                    } else {
                        if (mustBeAltered) {
                            stmt.setToBeAlteredByDropAndRecreate(true);
                        }
                    }
                }
            }
            /*
                If published tables are going to be altered, a synchronization
                schema change is started for them.
            */
            final String startSyncSchemaChangeStmt;
            // This is written before any drop, alter or create, so every table alteration falls
            // inside the synchronization schema change.
            if ((startSyncSchemaChangeStmt = getStartSyncSchemaChangeStatement(sourceDatabase, targetDatabase,
                    subscriptionsToAlter)) != null) {
                writeStatement(startSyncSchemaChangeStmt);
                syncSchemaChangeStarted = true;
            }
            // Roles to be dropped are dropped first.
            for (SAStatement stmt : sourceDatabase.getDiffStatements(StatementType.DROP_ROLE)) {
                if (!stmt.hasBeenDropped() && stmt.isToBeDropped()) {
                    StatementType.DROP_ROLE.doDrop(this, sourceDatabase, stmt, false);
                    stmt.setHasBeenDropped(true);
                }
            }
            // EnumSet iterates in declaration order, so the order of the StatementType constants
            // is the order in which objects are altered and created.
            for (StatementType stype : HANDLED_STYPES) {
                if (wasCancelled.get()) {
                    return someStatementUnhandled;
                }
                // Already handled above
                if (stype == StatementType.DROP_ROLE) {
                    continue;
                }
                switch (stype) {
                case CALL_SA_UNLOAD_DEFINE_CAPABILITY:
                    // The procedure is written only when the target has differing statements of
                    // this type. It goes out before this type's creates in the same pass. Its
                    // empty exception handler ignores any failing ALTER SERVER.
                    if (!targetDatabase.getDiffStatements(stype).isEmpty()) {
                        // Write out the procedure used to set capabilities.
                        writeStatement("create temporary procedure sa_unload_define_capability(" + LINE_SEPARATOR +
                                "    srvname char(128), capname char(128), onoff char(3) )" + LINE_SEPARATOR +
                                "begin" + LINE_SEPARATOR +
                                "    execute immediate 'alter server \"' || srvname || '\" ' ||" + LINE_SEPARATOR +
                                "        'CAPABILITY ''' || capname || ''' '  || onoff;" + LINE_SEPARATOR +
                                "    exception when others then" + LINE_SEPARATOR +
                                "end");
                    }
                    break;
                case CREATE_TABLE:
                    // This runs at the start of the CREATE_TABLE pass, before any table in that
                    // pass is altered.
                    if (willAlterBaseTable()) {
                        disabledViews = new ArrayList<OwnedObjectName>();
                        // Disable the materialized views of the source database that
                        // are not already disabled there.
                        for (SAStatement stmt : sourceDatabase.getStatements(StatementType.CREATE_MATERIALIZED_VIEW)) {
                            // Views already disabled in the source are left out of disabledViews,
                            // so they are never re-enabled below.
                            if (sourceDatabase.getStatement(StatementType.ALTER_MATERIALIZED_VIEW_DISABLE, stmt.oname) == null) {
                                writeStatement("ALTER MATERIALIZED VIEW " + stmt.oname + " DISABLE");
                                disabledViews.add((OwnedObjectName)stmt.oname);
                            }
                        }
                        // Indexes on materialized views are treated as dropped; they
                        // are recreated after the views have been enabled again.
                        for (SAStatement stmt : sourceDatabase.getStatements(StatementType.CREATE_INDEX)) {
                            // Marking these indexes as dropped has three effects. The passes below
                            // skip them, the final drop pass emits no DROP for them, and they are
                            // recreated once their views are enabled again.
                            if (((SAIndex)stmt.userData).isOnMaterializedView) {
                                stmt.setHasBeenDropped(true);
                            }
                        }
                        // Same as for CREATE_INDEX.
                        for (SAStatement stmt : sourceDatabase.getStatements(StatementType.CREATE_TEXT_INDEX)) {
                            if (((SATextIndex)stmt.userData).isOnMaterializedView) {
                                stmt.setHasBeenDropped(true);
                            }
                        }
                        viewsDisabled = true;
                    }
                    break;
                }
                for (SAStatement stmt : sourceDatabase.getDiffStatements(stype)) {
                    // While views are disabled, indexes on materialized views are not altered
                    // here. They are recreated after the views are enabled again.
                    if (viewsDisabled && isIndexOrTextIndexOnMaterializedView(stype, stmt)) {
                        continue;
                    }
                    SAStatement stmt2;
                    if ((stmt2 = targetDatabase.getDiffStatement(stype, stmt.oname)) != null) {
                        stype.doAlter(this, sourceDatabase, stmt, targetDatabase, stmt2);
                    }
                }
                for (SAStatement stmt : targetDatabase.getDiffStatements(stype)) {
                    if (sourceDatabase.getDiffStatement(stype, stmt.oname) == null) {
                        // A non-empty setuser is written before the create, and a bare "SETUSER"
                        // after it, so the create runs under the user it was unloaded with.
                        boolean restoreSetuser = !stmt.setuser.isEmpty();
                        if (restoreSetuser) {
                            writeStatement(stmt.setuser);
                        }
                        stype.doCreate(this, sourceDatabase, targetDatabase, stmt);
                        if (restoreSetuser) {
                            writeStatement("SETUSER");
                        }
                    }
                }
                // Identical statements that were dropped or must be re-executed are
                // recreated. Foreign keys are recreated after CREATE_INDEX, below.
                for (SAStatement stmt : sourceDatabase.getIdenticalStatements(stype)) {
                    if (stype == StatementType.ALTER_TABLE_ADD_FOREIGN_KEY) {
                        continue;
                    }
                    if (viewsDisabled && isIndexOrTextIndexOnMaterializedView(stype, stmt)) {
                        continue;
                    }
                    // An identical statement is written again only if it must be re-executed or
                    // has already been dropped during this script.
                    if (!stmt.isToBeReexecuted() && !stmt.hasBeenDropped()) {
                        continue;
                    }
                    boolean restoreSetuser = !stmt.setuser.isEmpty();
                    if (restoreSetuser) {
                        writeStatement(stmt.setuser);
                    }
                    stype.doCreate(this, sourceDatabase, targetDatabase, stmt);
                    if (restoreSetuser) {
                        writeStatement("SETUSER");
                    }
                }
                switch (stype) {
                case CREATE_INDEX:
                    // Identical foreign keys are recreated here rather than in their own pass, so
                    // they come after the CREATE_INDEX statements.
                    for (SAStatement stmt : sourceDatabase.getIdenticalStatements(StatementType.ALTER_TABLE_ADD_FOREIGN_KEY)) {
                        if (!stmt.isToBeReexecuted() && !stmt.hasBeenDropped()) {
                            continue;
                        }
                        StatementType.ALTER_TABLE_ADD_FOREIGN_KEY.doCreate(
                                    this, sourceDatabase, targetDatabase, stmt);
                    }
                    // Enable the materialized views disabled above, unless they are
                    // disabled in the target database, and then recreate the
                    // indexes on materialized views.
                    if (viewsDisabled) {
                        for (OwnedObjectName viewName : disabledViews) {
                            // Only a differing disable statement in the target keeps a view
                            // disabled. A disable identical in the source would have kept the view
                            // out of disabledViews in the first place.
                            if (targetDatabase.getDiffStatement(StatementType.ALTER_MATERIALIZED_VIEW_DISABLE, viewName) == null) {
                                writeStatement("ALTER MATERIALIZED VIEW " + viewName + " ENABLE");
                            }
                        }
                        for (StatementType indexStypeT : EnumSet.of(StatementType.CREATE_INDEX, StatementType.CREATE_TEXT_INDEX)) {
                            // Statements which differed on the two databases
                            for (SAStatement stmt : sourceDatabase.getDiffStatements(indexStypeT)) {
                                if (!isIndexOrTextIndexOnMaterializedView(indexStypeT, stmt)) {
                                    continue;
                                }
                                // This holds because the CREATE_TABLE pass marked every source
                                // index on a materialized view as dropped.
                                assert stmt.hasBeenDropped();
                                SAStatement stmt2;
                                if ((stmt2 = targetDatabase.getDiffStatement(indexStypeT, stmt.oname)) != null) {
                                    // Differing indexes are recreated from the target definition.
                                    // Indexes only in the source are not recreated.
                                    indexStypeT.doCreate(this, sourceDatabase, targetDatabase, stmt2);
                                }
                            }
                            // Identical source and target indexes
                            for (SAStatement stmt : sourceDatabase.getIdenticalStatements(indexStypeT)) {
                                if (!isIndexOrTextIndexOnMaterializedView(indexStypeT, stmt)) {
                                    continue;
                                }
                                assert stmt.hasBeenDropped();
                                indexStypeT.doCreate(this, sourceDatabase, targetDatabase, stmt);
                            }
                        }
                    }
                    break;
                }
            }
            // Drops are done in the reverse order of the handled statement types.
            final StatementType[] allStypes = HANDLED_STYPES.toArray(new StatementType[HANDLED_STYPES.size()]);
            for (int stypeIdx = allStypes.length - 1; stypeIdx >= 0; stypeIdx--) {
                if (wasCancelled.get()) {
                    return someStatementUnhandled;
                }
                StatementType stypeT = allStypes[stypeIdx];
                // Already dropped above.
                if (stypeT == StatementType.DROP_ROLE) {
                    continue;
                }
                for (SAStatement stmt : sourceDatabase.getDiffStatements(stypeT)) {
                    // The hasBeenDropped check keeps statements that were already dropped, or
                    // treated as dropped, from being dropped a second time.
                    if (!stmt.hasBeenDropped() && stmt.isToBeDropped()) {
                        boolean restoreSetuser = !stmt.setuser.isEmpty();
                        if (restoreSetuser) {
                            writeStatement(stmt.setuser);
                        }
                        stypeT.doDrop(this, sourceDatabase, stmt, false);
                        if (restoreSetuser) {
                            writeStatement("SETUSER");
                        }
                        stmt.setHasBeenDropped(true);
                    }
                }
            }
            // Roles only in the target database are created last.
            for (SAStatement stmt : targetDatabase.getDiffStatements(StatementType.DROP_ROLE)) {
                // Roles found only in the target are created after every other create and drop.
                if (sourceDatabase.getDiffStatement(StatementType.DROP_ROLE, stmt.oname) == null) {
                    StatementType.DROP_ROLE.doCreate(this, sourceDatabase, targetDatabase, stmt);
                }
            }
            // End the synchronization schema change started at the beginning.
            if (syncSchemaChangeStarted) {
                // These are the subscriptions whose script version was set to '' in the START
                // statement. They are reset to NULL before the schema change is stopped.
                for (String sub : subscriptionsToAlter) {
                    writeStatement("ALTER SYNCHRONIZATION SUBSCRIPTION " + sub + " SET SCRIPT VERSION = NULL");
                }
                writeStatement("STOP SYNCHRONIZATION SCHEMA CHANGE");
            }
            return someStatementUnhandled;
        } finally {
            // Reset the flags set on the source statements.
            for (StatementType stypeT : HANDLED_STYPES) {
                for (SAStatement stmt : sourceDatabase.getDiffStatements(stypeT)) {
                    stypeT.clearFlags(stmt);
                }
            }
        }
    }
    
    /**
     * Return true if any base tables will be altered in the script.
     */
    private boolean willAlterBaseTable() throws IOException {
        for (SAStatement stmt : db1.getDiffStatements(StatementType.CREATE_TABLE)) {
            SAStatement stmt2;
            if ((stmt2 = db2.getDiffStatement(StatementType.CREATE_TABLE, stmt.oname)) != null) {
                if (SATable.willAlter(this, db1, stmt, db2, stmt2)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Return the statement to start the synchronization schema change operation
     * for the published tables that will be altered, or null if there are none.
     * For subscriptions whose script version is set to '' by the returned statement,
     * the subscription names are added to subscriptionsToAlter.
     */
    private String getStartSyncSchemaChangeStatement(SASchema sourceDatabase, SASchema targetDatabase, List<String> subscriptionsToAlter)
            throws IOException {
        Map<SAStatement, Set<SAStatement>> affectedPubs = new LinkedHashMap<SAStatement, Set<SAStatement>>();
        Set<OwnedObjectName> tablesToAlter = new LinkedHashSet<OwnedObjectName>();
        Map<SAMobiLinkSubscription, String> subVersions = new LinkedHashMap<SAMobiLinkSubscription, String>();
        // Each source subscription is grouped under its publication. The LinkedHashMap keeps the
        // generated statement in source order.
        for (SAStatement stmt2 : sourceDatabase.getStatements(StatementType.CREATE_SYNCHRONIZATION_SUBSCRIPTION)) {
            SAMobiLinkSubscription sub = (SAMobiLinkSubscription)stmt2.userData;
            SAStatement stmt3 = sourceDatabase.getStatement(StatementType.CREATE_PUBLICATION, sub.publicationOname);
            assert stmt3 != null;
            Set<SAStatement> pubSubs;
            if ((pubSubs = affectedPubs.get(stmt3)) == null) {
                pubSubs = new LinkedHashSet<SAStatement>();
                affectedPubs.put(stmt3, pubSubs);
            }
            pubSubs.add(stmt2);
        }
        // Publications with a subscription-to-publication statement are included with no
        // subscriptions of their own. Their tables still count towards tablesToAlter.
        for (SAStatement stmt2 : sourceDatabase.getStatements(StatementType.CREATE_SYNCHRONIZATION_SUBSCRIPTION_TO_PUBLICATION)) {
            SAStatement stmt3 = sourceDatabase.getStatement(StatementType.CREATE_PUBLICATION, stmt2.oname);
            assert stmt3 != null;
            if (affectedPubs.get(stmt3) == null) {
                affectedPubs.put(stmt3, new LinkedHashSet<SAStatement>());
            }
        }
        for (SAStatement stmt : affectedPubs.keySet()) {
            SAPublication pub = (SAPublication)stmt.userData;
            // Tables affected by alterations of the publication itself.
            SAStatement stmt2;
            if ((stmt2 = targetDatabase.getDiffStatement(StatementType.CREATE_PUBLICATION, pub.oname)) != null) {
                Set<OwnedObjectName> tables = SAPublication.willAlter(this, sourceDatabase, stmt, stmt2);
                if (!tables.isEmpty()) {
                    tablesToAlter.addAll(tables);
                }
            }
            // Published tables that will be altered.
            for (OwnedObjectName pubTable : pub.articlesMap.keySet()) {
                if (!tablesToAlter.contains(pubTable)) {
                    SAStatement stmtT;
                    SAStatement stmtT2;
                    // A published table counts only if both databases have a differing
                    // CREATE_TABLE for it and SATable.willAlter reports a change.
                    if ((stmtT = sourceDatabase.getDiffStatement(StatementType.CREATE_TABLE, pubTable)) != null &&
                            (stmtT2 = targetDatabase.getDiffStatement(StatementType.CREATE_TABLE, pubTable)) != null) {
                        if (SATable.willAlter(this, sourceDatabase, stmtT, targetDatabase, stmtT2)) {
                            tablesToAlter.add(pubTable);
                        }
                    }
                }
            }
        }
        if (tablesToAlter.isEmpty()) {
            return null;
        }
        for (OwnedObjectName table : tablesToAlter) {
            Iterator<Map.Entry<SAStatement,Set<SAStatement>>> pubIt = affectedPubs.entrySet().iterator();
            while (pubIt.hasNext()) {
                Map.Entry<SAStatement,Set<SAStatement>> entry = pubIt.next();
                SAPublication pub = (SAPublication)entry.getKey().userData;
                // Every subscription of every publication that contains an altered table gets a
                // script version.
                if (pub.articlesMap.keySet().contains(table)) {
                    Iterator<SAStatement> subIt = entry.getValue().iterator();
                    while (subIt.hasNext()) {
                        SAStatement subStmt = subIt.next();
                        SAMobiLinkSubscription sub = (SAMobiLinkSubscription)subStmt.userData;
                        // Use the script version of the subscription in the target database
                        // if it exists there, otherwise the current one.
                        SAStatement stmt2;
                        String latestVersion;
                        if ((stmt2 = targetDatabase.getStatement(StatementType.CREATE_SYNCHRONIZATION_SUBSCRIPTION, subStmt.oname)) != null) {
                            latestVersion = ((SAMobiLinkSubscription)stmt2.userData).scriptVersion;
                        }
                        else {
                            latestVersion = sub.scriptVersion;
                        }
                        // put() keeps one entry per subscription. One reached through several
                        // tables keeps the position where it was first seen.
                        subVersions.put(sub, latestVersion);
                    }
                }
            }
        }
        assert !subVersions.isEmpty();
        // For tables T1, T2 and subscription S at version v1, this builds "START SYNCHRONIZATION
        // SCHEMA CHANGE FOR TABLES", "\tT1,", "\tT2", "SET SCRIPT VERSION = v1 ON SUBSCRIPTION S",
        // one per line.
        StringBuilder stmts = new StringBuilder(256);
        stmts.append("START SYNCHRONIZATION SCHEMA CHANGE FOR TABLES");
        for (OwnedObjectName table : tablesToAlter) {
            stmts.append(LINE_SEPARATOR);
            stmts.append('\t');
            stmts.append(table);
            stmts.append(',');
        }
        // This removes the comma after the last table.
        stmts.deleteCharAt(stmts.length() - 1);
        Iterator<Map.Entry<SAMobiLinkSubscription,String>> subIt = subVersions.entrySet().iterator();
        while (subIt.hasNext()) {
            Map.Entry<SAMobiLinkSubscription,String> entry = subIt.next();
            SAMobiLinkSubscription sub = entry.getKey();
            String version = entry.getValue();
            stmts.append(LINE_SEPARATOR);
            stmts.append("SET SCRIPT VERSION = ");
            // A version is appended verbatim. Only null is replaced by the literal ''.
            if (version == null) {
                stmts.append("''");
                SAStatement stmt;
                // If the target has a subscription under the name built from this one's
                // publication and MobiLink user, that name is queued so its version is reset
                // before STOP.
                if ((stmt = targetDatabase.getStatement(StatementType.CREATE_SYNCHRONIZATION_SUBSCRIPTION,
                        SyncSubscriptionObjectName.getInstance(
                                sub.publicationOname.owner.sqlName, sub.publicationOname.name,
                                sub.mobiLinkUserOname.sqlName, ""))) != null) {
                    subscriptionsToAlter.add(((SAMobiLinkSubscription)stmt.userData).subscriptionOname.sqlName);
                }
            }
            else {
                stmts.append(version);
            }
            stmts.append(" ON SUBSCRIPTION ");
            stmts.append(sub.subscriptionOname);
            stmts.append(',');
        }
        // This removes the comma after the last subscription clause.
        stmts.deleteCharAt(stmts.length() - 1);
        return stmts.toString();
    }
    
    private boolean isIndexOrTextIndexOnMaterializedView(StatementType indexStypeT, SAStatement stmt) {
        // && binds before ||, so userData is cast only for the matching index type. Other types
        // never reach a cast.
        return indexStypeT == StatementType.CREATE_INDEX &&
            ((SAIndex)stmt.userData).isOnMaterializedView ||
            indexStypeT == StatementType.CREATE_TEXT_INDEX &&
                ((SATextIndex)stmt.userData).isOnMaterializedView;
    }
    
    /**
     * One collector is created per parsed file, so token state from one file never leaks into the
     * next. It is an inner class so that it can use the outer verbose flag.
     */
    private class StatementCollector {
        /**
         * Buffer for the statement being collected, reused across statements.
         */
        private StringBuilder stmtBuilder = new StringBuilder(2048);
        
        /**
         * Used for keeping state on whether we're inside a multi-line
         * comment ("/* ... * /").
         */
        private boolean isInsideMultiLineComment = false;
        
        /**
         * Used for keeping state on whether we're inside a string literal
         * ("'...'").
         */
        private boolean isInsideStringLiteral = false;
        
        /**
         * Used for keeping state on whether we're inside a double-quoted
         * identifier ("\"...\"").
         */
        private boolean isInsideDoubleQuotedIdentifier = false;
        
        /**
         * Used for keeping state on whether we're inside a back-quoted
         * identifier ("`...`").
         */
        private boolean isInsideBackQuotedIdentifier = false;
        
        /**
         * Used for keeping state on whether we're inside a square-bracketed
         * identifier ("[...]").
         */
        private boolean isInsideSquareBracketedIdentifier = false;
        
        /**
         * The statement currently being processed, i.e. the last one
         * returned from nextStatement.
         */
        private String currentStatement;
        
        private BufferedReader reader;
        
        private StatementCollector(BufferedReader reader) {
            this.reader = reader;
        }
        
        /**
         * Get next statement from reader and return it, or null if no
         * more statements are available.
         */
        private String nextStatement(boolean isInsideComment) throws IOException {
            // parseReload passes true at top level, so leading "--" comment lines are dropped.
            // Inside a CREATE VARIABLE block it passes false, so "-- class: " and similar lines
            // come back as statements of their own.
            boolean mustTrim = isInsideComment;
            boolean isFirstLine = true;
            // The buffer is reused for every statement. The String from toString() is what gets
            // returned, so later calls do not change it.
            stmtBuilder.setLength(0);
            String line;
            while ((line = reader.readLine()) != null) {
                // Token state is updated before the skip test. It lives in collector fields, so a
                // literal, identifier or block comment left open carries over into later lines and
                // statements.
                updateTokenStates(line);
                // && binds before ||, so leading lines starting with "--" are dropped only when
                // mustTrim is set, and leading blank lines always are. Neither clears isFirstLine,
                // so with mustTrim set, "", "-- note", "CREATE T", "go" yields "CREATE T" plus
                // LINE_SEPARATOR. Blank lines after the first kept line stay in the text.
                if (mustTrim && line.startsWith("--") || isFirstLine && line.trim().isEmpty()) {
                    continue;
                }
                // Only a line that is exactly "go", outside every quote, bracket and block
                // comment, ends a statement. "GO", " go" or a "go" inside an open string literal
                // become statement text. The "go" line itself is never appended.
                if (line.equals("go") && !isInsideToken()) {
                    // Ignore empty statements.
                    if (stmtBuilder.length() == 0) {
                        continue;
                    }
                    if (isVerbose()) {
                        System.err.println("stmt: " + stmtBuilder.toString());
                    }
                    currentStatement = stmtBuilder.toString();
                    return currentStatement;
                }
                stmtBuilder.append(line).append(LINE_SEPARATOR);
                mustTrim = isFirstLine = false;
            }
            // If the input ends before a closing "go", the partly collected statement is discarded
            // and null is returned.
            currentStatement = null;
            return null;
        }
        
        /**
         * Update the statement state with information from the specified line.
         */
        private void updateTokenStates(String line) {
            int lineLength = line.length();
            for (int charIdx = 0; charIdx < lineLength; charIdx++) {
                switch (line.charAt(charIdx)) {
                case '"':
                    // A double quote inside a literal, comment or other identifier changes
                    // nothing. In 'say "hi"' no identifier opens.
                    if (!isInsideToken()) {
                        isInsideDoubleQuotedIdentifier = true;
                    } else if (isInsideDoubleQuotedIdentifier) {
                        isInsideDoubleQuotedIdentifier = false;
                    }
                    break;
                case '\'':
                    if (!isInsideToken()) {
                        isInsideStringLiteral = true;
                    } else if (isInsideStringLiteral) {
                        // Two single quotes in a row inside a literal are one escaped quote and
                        // are skipped as a pair. 'it''s' stays open until its last quote. The pair
                        // is only seen when both quotes are on the same line.
                        if (charIdx < lineLength - 1 && line.charAt(charIdx + 1) == '\'') {
                            // Double single quote ("''"), i.e. escaped '
                            charIdx++;
                        } else {
                            isInsideStringLiteral = false;
                        }
                    }
                    break;
                case '*':
                    if (isInsideMultiLineComment && charIdx < lineLength - 1 && line.charAt(charIdx + 1) == '/') {
                        isInsideMultiLineComment = false;
                        charIdx++;
                    }
                    break;
                case '-':
                    // Outside any token, "--" ends the scan of the line. In "x -- it's", the quote
                    // after the comment therefore does not open a literal.
                    if (!isInsideToken() && charIdx < lineLength - 1 && line.charAt(charIdx + 1) == '-') {
                        return;
                    }
                    break;
                case '/':
                    if (!isInsideToken() && charIdx < lineLength - 1) {
                        switch (line.charAt(charIdx + 1)) {
                        case '/':
                            return;
                        case '*':
                            isInsideMultiLineComment = true;
                            charIdx++;
                            break;
                        }
                    }
                    break;
                case '[':
                    // Square brackets do not nest. A ']' outside a bracketed identifier is
                    // ignored.
                    if (!isInsideToken()) {
                        isInsideSquareBracketedIdentifier = true;
                    }
                    break;
                case ']':
                    if (isInsideSquareBracketedIdentifier) {
                        isInsideSquareBracketedIdentifier = false;
                    }
                    break;
                case '`':
                    if (!isInsideToken()) {
                        isInsideBackQuotedIdentifier = true;
                    } else if (isInsideBackQuotedIdentifier) {
                        isInsideBackQuotedIdentifier = false;
                    }
                    break;
                }
            }
        }
        
        /**
         * Returns true if we're inside a multi-line comment, a double-quoted
         * identifier, a back-quoted identifier, a square bracketed identifier or
         * a string literal. This is needed to recognize the "go" statement
         * delimiter: it won't count at all if we're inside one of these.
         */
        private boolean isInsideToken() {
            return isInsideMultiLineComment || isInsideStringLiteral ||
                isInsideDoubleQuotedIdentifier || isInsideBackQuotedIdentifier ||
                isInsideSquareBracketedIdentifier;
        }
    }
}
