/*
 * Tests Dbdiff by writing two statement lists as reload scripts in a temporary folder, diffing
 * them, and checking both the readable difference listing (writeDiffs) and the migration script
 * (writeScript) in each direction. The helpers chain: reload writes one file, diff feeds two such
 * files to a new Dbdiff, and script or diffs render the result to a string with
 * Dbdiff.LINE_SEPARATOR turned into "\n". The dataModifiedTables set is passed to every
 * writeScript call and inspected afterwards. Because JUnit creates a new instance for each test
 * method, the set starts out empty in each test.
 */
package sybase.dbcloud.dbdiff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbdiffTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A LinkedHashSet keeps insertion order, so a test can compare the set's contents predictably.
     */
    private final Set<ObjectName> dataModifiedTables = new LinkedHashSet<ObjectName>();

    /**
     * Mimics the layout of an unloaded CREATE TABLE, with leading commas and the primary key as
     * the last clause.
     */
    static final String CUSTOMERS = "CREATE TABLE \"DBA\".\"Customers\" (\n"
            + "    \"ID\"   integer NOT NULL\n   ,\"Name\" varchar(40) NOT NULL\n   ,PRIMARY KEY (\"ID\" ASC) \n) IN \"system\"";
    /**
     * Inserts a nullable City column just before the primary key clause, so diffing CUSTOMERS
     * against this gives a single added column.
     */
    static final String CUSTOMERS_WITH_CITY = CUSTOMERS.replace("NOT NULL\n   ,PRIMARY",
            "NOT NULL\n   ,\"City\" varchar(30) NULL\n   ,PRIMARY");
    /**
     * Also used by DbdiffMainTest to build its database files.
     */
    static final String ORDERS = "CREATE TABLE \"DBA\".\"Orders\" (\n"
            + "    \"ID\" integer NOT NULL\n   ,\"CustomerID\" integer NOT NULL\n) IN \"system\"";
    static final String INDEX = "CREATE INDEX \"ix_name\" ON \"DBA\".\"Customers\"\n    ( \"Name\" ASC ) IN \"system\"";
    static final String INDEX_COMMENT = "COMMENT ON INDEX \"DBA\".\"Customers\".\"ix_name\" IS 'By name'";
    static final String FOREIGN_KEY = "ALTER TABLE \"DBA\".\"Orders\"\n    ADD NOT NULL FOREIGN KEY \"fk\" (\"CustomerID\" ASC)\n"
            + "    REFERENCES \"DBA\".\"Customers\" (\"ID\")";
    static final String PROCEDURE = "CREATE PROCEDURE \"DBA\".\"Touch\"()\nBEGIN\n    SELECT 1;\nEND";
    static final String PROCEDURE_COMMENT = "COMMENT ON PROCEDURE \"DBA\".\"Touch\" IS 'Nothing'";

    static final String[] DB1 = {"SET OPTION date_order = 'YMD'", "SETUSER \"DBA\"", CUSTOMERS, ORDERS,
        "COMMENT ON TABLE \"DBA\".\"Orders\" IS 'Orders'", INDEX, INDEX_COMMENT, FOREIGN_KEY, PROCEDURE,
        PROCEDURE_COMMENT};
    /**
     * Compared with DB1, DB2 drops the SET OPTION, has a different Orders comment, an index in
     * DESC order, a foreign key with ON DELETE CASCADE, and a procedure that selects 2. PROCEDURE
     * has only one "1", so the replace changes nothing but the SELECT.
     */
    static final String[] DB2 = {"SETUSER \"DBA\"", CUSTOMERS_WITH_CITY, ORDERS,
        "COMMENT ON TABLE \"DBA\".\"Orders\" IS 'Sales'", INDEX.replace("ASC", "DESC"), INDEX_COMMENT,
        FOREIGN_KEY + " ON DELETE CASCADE", PROCEDURE.replace("1", "2"), PROCEDURE_COMMENT};

    /**
     * Write the statements as a reload script, each followed by a line "go",
     * and return its path.
     */
    String reload(String... stmts) throws IOException {
        // newFile gives each script its own unique file in the temporary folder.
        File file = folder.newFile();
        // A leading comment line precedes the statements, as in an unloaded script.
        StringBuilder text = new StringBuilder("-- reload script\n");
        for (String stmt : stmts) {
            // Each statement is followed by a "go" line and a blank line.
            text.append(stmt).append("\ngo\n\n");
        }
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    Dbdiff diff(String[] stmts1, String[] stmts2) throws IOException {
        Dbdiff dbdiff = new Dbdiff(false);
        // The labels "1" and "2" become the database numbers in messages such as "Only in database
        // 2".
        dbdiff.diff("1", reload(stmts1), "2", reload(stmts2));
        return dbdiff;
    }

    /**
     * Return the script that dbdiff writes, each statement followed by "go",
     * and true at its start if it reports unhandled statements.
     */
    String script(Dbdiff dbdiff, boolean appendToCreateDB) throws IOException {
        StringWriter writer = new StringWriter();
        boolean someStatementUnhandled = dbdiff.writeScript(appendToCreateDB, writer, "\ngo\n", "\n",
                dataModifiedTables);
        // Replacing the platform line separator keeps the expected strings the same on every OS.
        return (someStatementUnhandled ? "true\n" : "") + writer.toString().replace(Dbdiff.LINE_SEPARATOR, "\n");
    }

    static String diffs(Dbdiff dbdiff, boolean printFirstStmtFirst) throws IOException {
        StringWriter writer = new StringWriter();
        // With printFirstStmtFirst true, database 1's text appears as the "<" lines. With false,
        // database 2's text comes first, as the check on the Customers header shows.
        dbdiff.writeDiffs(printFirstStmtFirst, writer, "\n");
        return writer.toString().replace(Dbdiff.LINE_SEPARATOR, "\n");
    }

    @Test
    public void listsEachObjectThatDiffersOnce() throws IOException {
        Dbdiff dbdiff = diff(DB1, DB2);
        String diffs = diffs(dbdiff, true);
        // Orders' table comment is listed together with its CREATE TABLE, so a change to the
        // comment alone makes the table differ. Only the part before the first Index entry is
        // compared in full.
        assertEquals("Table \"DBA\".\"Customers\" differs from Table \"DBA\".\"Customers\"\n"
                + "< " + CUSTOMERS.replace("\n", "\n< ") + "\n---\n> " + CUSTOMERS_WITH_CITY.replace("\n", "\n> ") + "\n\n"
                + "Table \"DBA\".\"Orders\" differs from Table \"DBA\".\"Orders\"\n"
                + "< " + ORDERS.replace("\n", "\n< ") + "\n< COMMENT ON TABLE \"DBA\".\"Orders\" IS 'Orders'\n---\n"
                + "> " + ORDERS.replace("\n", "\n> ") + "\n> COMMENT ON TABLE \"DBA\".\"Orders\" IS 'Sales'\n\n",
                diffs.substring(0, diffs.indexOf("Index")));
        // Dropping the "<", ">" and "---" lines and splitting on blank lines leaves exactly one
        // header per differing object: four in all, with no entry for the procedure.
        assertEquals(Arrays.asList("Table \"DBA\".\"Customers\" differs from Table \"DBA\".\"Customers\"",
                "Table \"DBA\".\"Orders\" differs from Table \"DBA\".\"Orders\"",
                "Index \"DBA\".\"Customers\".\"ix_name\" differs from Index \"DBA\".\"Customers\".\"ix_name\"",
                "Foreign key \"DBA\".\"Orders\".\"fk\" differs from Foreign key \"DBA\".\"Orders\".\"fk\""),
                Arrays.asList(diffs.replaceAll("(?m)^([<>].*|---)\n", "").split("\n+")));
        assertTrue(diffs(dbdiff, false).startsWith("Table \"DBA\".\"Customers\" differs from Table \"DBA\".\"Customers\"\n"
                + "< " + CUSTOMERS_WITH_CITY.replace("\n", "\n< ")));

        // An object present only in database 2 is reported once, with its text as ">" lines.
        dbdiff = diff(new String[] {ORDERS}, new String[] {CUSTOMERS, ORDERS});
        assertEquals("Only in database 2: Table \"DBA\".\"Customers\"\n> "
                + CUSTOMERS.replace("\n", "\n> ") + "\n\n", diffs(dbdiff, true));
    }

    @Test
    public void writesScriptBothWaysWithUnhandledStatementsAsComments() throws IOException {
        Dbdiff dbdiff = diff(DB1, DB2);
        // Migrating database 1 to 2 first writes the unhandled procedures and their comments as
        // "//" lines, and the result starts with "true". After that come the table comment, the
        // added column, the index dropped and recreated with its comment, and the foreign key
        // dropped and re-added.
        assertEquals("true\n"
                + "// Unhandled statement in database 1:\n// " + PROCEDURE.replace("\n", "\n// ") + "\n"
                + "// Unhandled comment statement in database 1 (the corresponding CREATE <object type>"
                + " statement could not be found):\n// " + PROCEDURE_COMMENT + "\n"
                + "// Unhandled statement in database 2:\n// " + PROCEDURE.replace("\n", "\n// ").replace("1", "2") + "\n"
                + "// Unhandled comment statement in database 2 (the corresponding CREATE <object type>"
                + " statement could not be found):\n// " + PROCEDURE_COMMENT + "\n"
                + "COMMENT ON TABLE \"DBA\".\"Orders\" IS 'Sales'\ngo\n"
                + "ALTER TABLE \"DBA\".\"Customers\" ADD \"City\" varchar(30) NULL\ngo\n"
                + "DROP INDEX \"DBA\".\"Customers\".\"ix_name\"\ngo\n"
                + INDEX.replace("ASC", "DESC") + "\ngo\n" + INDEX_COMMENT + "\ngo\n"
                + "ALTER TABLE \"DBA\".\"Orders\" DROP FOREIGN KEY \"fk\"\ngo\n"
                + FOREIGN_KEY + " ON DELETE CASCADE\ngo\n", script(dbdiff, true));
        // Adding a nullable column puts no table into dataModifiedTables.
        assertEquals(Collections.emptySet(), dataModifiedTables);

        // With appendToCreateDB false the script runs the other way, turning database 2 into 1, so
        // its unhandled statements start with database 2's.
        String reverse = script(dbdiff, false);
        assertTrue(reverse, reverse.startsWith("true\n// Unhandled statement in database 2:\n"));
        assertTrue(reverse, reverse.contains("COMMENT ON TABLE \"DBA\".\"Orders\" IS 'Orders'\ngo\n"
                + "ALTER TABLE \"DBA\".\"Customers\" DROP \"City\"\ngo\n"
                + "DROP INDEX \"DBA\".\"Customers\".\"ix_name\"\ngo\n" + INDEX + "\ngo\n" + INDEX_COMMENT + "\ngo\n"
                + "ALTER TABLE \"DBA\".\"Orders\" DROP FOREIGN KEY \"fk\"\ngo\n" + FOREIGN_KEY + "\ngo\n"));
        // Dropping the City column is what records Customers as a table whose data is modified.
        assertEquals(Collections.singleton(new ObjectName("\"DBA\".\"Customers\"")), dataModifiedTables);
    }

    @Test
    public void altersTablesAndWritesWhatAlterTableCantDoAsComments() throws IOException {
        // T is given reordered columns, a new column c, a different primary key column and another
        // dbspace in database 2.
        String table = "CREATE TABLE \"DBA\".\"T\" (\n    \"a\" int NOT NULL\n   ,\"b\" numeric(12,2) NULL\n"
                + "   ,PRIMARY KEY (\"a\" ASC) \n) IN \"system\"";
        String temporary = "CREATE GLOBAL TEMPORARY TABLE \"DBA\".\"G\" (\n    \"k\" int NOT NULL\n) ON COMMIT DELETE ROWS";
        String columns = "CREATE TABLE \"DBA\".\"U\" (\n    \"x\" int NOT NULL\n   ,\"y\" char(1) NULL\n"
                + "   ,\"z\" char(1) NULL\n) IN \"system\"";
        String dropped = "CREATE TABLE \"DBA\".\"Old\" (\n    \"o\" int NULL\n)";
        // U loses column y and widens z in database 2, and Old with its comment exists only in
        // database 1.
        Dbdiff dbdiff = diff(new String[] {table, temporary, columns,
            "COMMENT ON COLUMN \"DBA\".\"U\".\"y\" IS 'y'", "COMMENT ON COLUMN \"DBA\".\"U\".\"x\" IS 'x'",
            dropped, "COMMENT ON TABLE \"DBA\".\"Old\" IS 'old'"},
                new String[] {"CREATE TABLE \"DBA\".\"T\" (\n    \"b\" numeric(12,2) NULL\n   ,\"a\" int NOT NULL\n"
                    + "   ,\"c\" date NULL\n   ,PRIMARY KEY (\"b\" ASC) \n) IN \"space2\"",
                    temporary.replace("DELETE", "PRESERVE"),
                    columns.replace("   ,\"y\" char(1) NULL\n", "").replace("\"z\" char(1)", "\"z\" char(2)"),
                    "COMMENT ON TABLE \"DBA\".\"U\" IS 'new'"});
        // ALTER TABLE cannot change the dbspace, the column order or a temporary table's commit
        // action, so those changes become "//" notes. The primary key is dropped before c is added
        // and re-added after it. Both column comments are set to NULL before y is dropped, because
        // database 2 has neither. Old is dropped without a separate COMMENT statement.
        assertEquals("// Cannot modify the dbspace of table \"DBA\".\"T\"\n"
                + "// (\"ALTER TABLE ... [ IN dbspace-name ]\" is not supported)\n"
                + "ALTER TABLE \"DBA\".\"T\" DROP PRIMARY KEY\ngo\n"
                + "ALTER TABLE \"DBA\".\"T\" ADD \"c\" date NULL\ngo\n"
                + "// Cannot reorder the columns of table \"DBA\".\"T\"\n"
                + "// (\"ALTER TABLE ... ADD column-name ...\" only adds columns at the end of the table)\n"
                + "ALTER TABLE \"DBA\".\"T\" ADD PRIMARY KEY (\"b\" ASC)\ngo\n"
                + "// Cannot modify the commit action of global temporary table \"DBA\".\"G\"\n"
                + "// (\"ALTER TABLE ... [ ON COMMIT ... ROWS | NOT TRANSACTIONAL ] [ SHARE BY ALL ]\" is not supported)\n"
                + "COMMENT ON COLUMN \"DBA\".\"U\".\"y\" IS NULL\ngo\n"
                + "COMMENT ON COLUMN \"DBA\".\"U\".\"x\" IS NULL\ngo\n"
                + "ALTER TABLE \"DBA\".\"U\" DROP \"y\"\ngo\n"
                + "ALTER TABLE \"DBA\".\"U\" ALTER \"z\" char(2) NULL\ngo\n"
                + "COMMENT ON TABLE \"DBA\".\"U\" IS 'new'\ngo\n"
                + "DROP TABLE \"DBA\".\"Old\"\ngo\n", script(dbdiff, true));
        // Dropping y and altering z's type record U as data-modified, while adding c to T records
        // nothing.
        assertEquals(Collections.singleton(new ObjectName("\"DBA\".\"U\"")), dataModifiedTables);
        // A change that the script can only note is still reported in the difference listing.
        assertTrue(diffs(dbdiff, true).contains("Global temporary table \"DBA\".\"G\" differs"));
    }

    @Test
    public void cancelsFromAnotherThreadWhileReading() throws Exception {
        File fifo = new File(folder.getRoot(), "fifo");
        // mkfifo needs a Unix-like system. Reading the FIFO blocks the diffing thread until this
        // test writes to it.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        final Dbdiff dbdiff = new Dbdiff(false);
        final String missing = new File(folder.getRoot(), "missing").getPath();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Dbdiff runs on another thread, so this thread can watch getCurrentStatement and call
        // cancel while the first script is still being read.
        Future<?> diffing = executor.submit(() -> {
            dbdiff.diff("1", fifo.getPath(), "2", missing);
            return null;
        });
        try (OutputStream out = new FileOutputStream(fifo)) {
            out.write((ORDERS + "\ngo\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Polls until the first statement has been fully read. That statement is reported with
            // a trailing line separator.
            while (dbdiff.getCurrentStatement() == null) {
                Thread.sleep(10);
            }
            assertEquals(ORDERS + Dbdiff.LINE_SEPARATOR, dbdiff.getCurrentStatement());
            dbdiff.cancel();
            // More input is written after cancel, and try-with-resources then closes the pipe so
            // the reader sees its end.
            out.write((CUSTOMERS + "\ngo\n").getBytes(StandardCharsets.UTF_8));
        }
        // The second script, which doesn't exist, is never opened.
        assertNull(diffing.get());
        executor.shutdown();
    }

    @Test
    public void recreatesMaterializedViewsAndTheirIndexesWhileBaseTablesAreAltered() throws IOException {
        // V reads from Customers, and view2 adds ID to its select list. W is disabled in database
        // 1 only, and the text index changes its configuration.
        String view = "CREATE MATERIALIZED VIEW \"DBA\".\"V\"\n    IN \"system\" AS\n    SELECT \"Name\" FROM \"DBA\".\"Customers\"";
        String view2 = view.replace("\"Name\" FROM", "\"Name\", \"ID\" FROM");
        String viewComment = "COMMENT ON MATERIALIZED VIEW \"DBA\".\"V\" IS 'names'";
        String otherView = "CREATE MATERIALIZED VIEW \"DBA\".\"W\" AS SELECT \"ID\" FROM \"DBA\".\"Customers\"";
        String viewIndex = "CREATE UNIQUE INDEX \"ix_v\" ON \"DBA\".\"V\"\n    ( \"Name\" ASC )";
        String textIndex = "CREATE TEXT INDEX \"tx\" ON \"DBA\".\"Customers\"\n    ( \"Name\" ) CONFIGURATION \"DBA\".\"default_char\"";
        String textIndexComment = "COMMENT ON TEXT INDEX \"tx\" ON \"DBA\".\"Customers\" IS 'text'";
        Dbdiff dbdiff = diff(new String[] {CUSTOMERS, view, viewComment, otherView,
            "ALTER MATERIALIZED VIEW \"DBA\".\"W\" DISABLE", viewIndex, textIndex, textIndexComment},
                new String[] {CUSTOMERS_WITH_CITY, view2, viewComment, otherView, viewIndex,
                    textIndex.replace("char", "nchar"), textIndexComment});
        // Forward, V is disabled before Customers is altered, then dropped and recreated with its
        // comment, enabled, and given its index again. The text index is dropped and recreated
        // with its comment. W is enabled last because it is enabled in database 2.
        assertEquals("ALTER MATERIALIZED VIEW \"DBA\".\"V\" DISABLE\ngo\n"
                + "ALTER TABLE \"DBA\".\"Customers\" ADD \"City\" varchar(30) NULL\ngo\n"
                + "DROP MATERIALIZED VIEW \"DBA\".\"V\"\ngo\n" + view2 + "\ngo\n" + viewComment + "\ngo\n"
                + "ALTER MATERIALIZED VIEW \"DBA\".\"V\" ENABLE\ngo\n" + viewIndex + "\ngo\n"
                + "DROP TEXT INDEX \"tx\" ON \"DBA\".\"Customers\"\ngo\n"
                + textIndex.replace("char", "nchar") + "\ngo\n" + textIndexComment + "\ngo\n"
                + "ALTER MATERIALIZED VIEW \"DBA\".\"W\" ENABLE\ngo\n", script(dbdiff, true));
        // In reverse, both views are disabled before the table change, and W is disabled again at
        // the end because database 1 has it disabled.
        assertEquals("ALTER MATERIALIZED VIEW \"DBA\".\"V\" DISABLE\ngo\n"
                + "ALTER MATERIALIZED VIEW \"DBA\".\"W\" DISABLE\ngo\n"
                + "ALTER TABLE \"DBA\".\"Customers\" DROP \"City\"\ngo\n"
                + "DROP MATERIALIZED VIEW \"DBA\".\"V\"\ngo\n" + view + "\ngo\n" + viewComment + "\ngo\n"
                + "ALTER MATERIALIZED VIEW \"DBA\".\"W\" DISABLE\ngo\n"
                + "ALTER MATERIALIZED VIEW \"DBA\".\"V\" ENABLE\ngo\n" + viewIndex + "\ngo\n"
                + "DROP TEXT INDEX \"tx\" ON \"DBA\".\"Customers\"\ngo\n" + textIndex + "\ngo\n"
                + textIndexComment + "\ngo\n", script(dbdiff, false));
        assertTrue(diffs(dbdiff, true).contains("\nMaterialized view \"DBA\".\"V\" differs"));
    }

    @Test
    public void altersPublicationsInsideASynchronizationSchemaChange() throws IOException {
        // publication2 adds scripted upload, the City column, and an Orders article whose WHERE
        // clause has a comma inside quotes. The expected ADD TABLE text shows that this comma does
        // not split the article.
        String publication = "CREATE PUBLICATION \"DBA\".\"Pub\" (\n    TABLE \"DBA\".\"Customers\" (\"ID\",\"Name\")\n)";
        String publication2 = "CREATE PUBLICATION \"DBA\".\"Pub\" WITH SCRIPTED UPLOAD (\n"
                + "    TABLE \"DBA\".\"Customers\" (\"ID\",\"Name\",\"City\"),\n"
                + "    TABLE \"DBA\".\"Orders\" WHERE \"ID\" > f(1, ',')\n)";
        String subscription = "CREATE SYNCHRONIZATION SUBSCRIPTION \"sub1\" TO \"DBA\".\"Pub\" FOR \"ml_user1\"\n"
                + "    TYPE 'tcpip' ADDRESS 'host=localhost' SCRIPT VERSION 'v1'";
        String toPublication = "CREATE SYNCHRONIZATION SUBSCRIPTION TO \"DBA\".\"Pub\"\n    ADDRESS 'host=localhost'";
        Dbdiff dbdiff = diff(new String[] {CUSTOMERS, ORDERS, publication,
            "COMMENT ON PUBLICATION \"DBA\".\"Pub\" IS 'p'", subscription, toPublication},
                new String[] {CUSTOMERS_WITH_CITY, ORDERS, publication2, "COMMENT ON PUBLICATION \"DBA\".\"Pub\" IS 'q'",
                    subscription.replace("v1", "v2"), toPublication.replace("localhost", "remote")});
        // The forward script begins a synchronization schema change for the published tables, with
        // the new script version set in the same batch before the first "go", and stops it at the
        // end. In between, the articles are altered or added, the comment is updated, and each
        // changed subscription is dropped and recreated. The upload type change appears only as a
        // note.
        assertEquals("START SYNCHRONIZATION SCHEMA CHANGE FOR TABLES\n\t\"DBA\".\"Customers\",\n\t\"DBA\".\"Orders\"\n"
                + "SET SCRIPT VERSION = 'v2' ON SUBSCRIPTION \"sub1\"\ngo\n"
                + "ALTER TABLE \"DBA\".\"Customers\" ADD \"City\" varchar(30) NULL\ngo\n"
                + "// Cannot modify the synchronization type of publication \"DBA\".\"Pub\"\n"
                + "// (\"ALTER PUBLICATION ... [ WITH SCRIPTED UPLOAD | FOR DOWNLOAD ONLY ]\" is not supported)\n"
                + "ALTER PUBLICATION \"DBA\".\"Pub\" ALTER TABLE \"DBA\".\"Customers\" (\"ID\",\"Name\",\"City\")\ngo\n"
                + "ALTER PUBLICATION \"DBA\".\"Pub\" ADD TABLE \"DBA\".\"Orders\" WHERE \"ID\" > f(1, ',')\ngo\n"
                + "COMMENT ON PUBLICATION \"DBA\".\"Pub\" IS 'q'\ngo\n"
                + "DROP SYNCHRONIZATION SUBSCRIPTION TO \"DBA\".\"Pub\" FOR \"ml_user1\"\ngo\n"
                + subscription.replace("v1", "v2") + "\ngo\n"
                + "DROP SYNCHRONIZATION SUBSCRIPTION TO \"DBA\".\"Pub\"\ngo\n"
                + toPublication.replace("localhost", "remote") + "\ngo\n"
                + "STOP SYNCHRONIZATION SCHEMA CHANGE\ngo\n", script(dbdiff, true));
        String reverseScript = script(dbdiff, false);
        // In reverse, the schema change starts with database 1's script version, and the Orders
        // article is dropped rather than added.
        assertTrue(reverseScript.startsWith("START SYNCHRONIZATION SCHEMA CHANGE FOR TABLES\n\t\"DBA\".\"Customers\",\n"
                + "\t\"DBA\".\"Orders\"\nSET SCRIPT VERSION = 'v1' ON SUBSCRIPTION \"sub1\"\ngo\n"));
        assertTrue(reverseScript.contains("ALTER PUBLICATION \"DBA\".\"Pub\" DROP TABLE \"DBA\".\"Orders\"\ngo\n"));
        String diffs = diffs(dbdiff, true);
        assertTrue(diffs.contains("\nPublication \"DBA\".\"Pub\" differs from"));
        assertTrue(diffs.contains("\nSynchronization subscription \"sub1\" TO \"DBA\".\"Pub\" FOR \"ml_user1\" differs"));
    }

    /**
     * Covers statements that are not CREATE TABLE: options, a dropped role, a remote server
     * capability, Java classes and a jar installed from variables, an external object, and a class
     * comment.
     */
    static final String[] OBJECTS = {"SET OPTION PUBLIC.preserve_source_format = 'OFF'",
        "SET OPTION \"PUBLIC\".\"blocking_timeout\" = '5000'", "SET OPTION \"DBA\".\"date_format\" = 'DD/MM/YYYY'",
        "DROP ROLE \"SYS_AUTH_BACKUP_ROLE\"", "call sa_unload_define_capability( 'rem1', 'Subqueries', 'OFF' )",
        "CREATE VARIABLE @byte_code long binary", "-- class: com.example.Hello\nset @byte_code = 0xcafe01",
        "INSTALL JAVA NEW FROM @byte_code", "set @byte_code = 0x504b01", "INSTALL JAVA UPDATE JAR 'tools' FROM @byte_code",
        "-- object: hello.pl\nset @byte_code = 0x7001",
        "INSTALL EXTERNAL OBJECT 'hello.pl' NEW FROM VALUE @byte_code ENVIRONMENT PERL",
        "COMMENT ON JAVA CLASS \"com.example.Hello\" IS 'Greets'", "DROP VARIABLE @byte_code",
        "SETUSER \"DBA\"", ORDERS, "SETUSER"};

    @Test
    public void migratesOptionsRolesCapabilitiesAndInstalledObjects() throws IOException {
        // objects2 sets a different option, turns the capability on, installs the class from
        // different bytes and adds a certificate and an Orders2 table. It keeps the external
        // object unchanged and lacks the jar, the role drop and most options.
        String[] objects2 = {"SET OPTION \"DBA\".\"time_format\" = 'HH:NN'",
            "call sa_unload_define_capability( 'rem1', 'Subqueries', 'ON' )",
            "CREATE VARIABLE @byte_code long binary", "-- class: com.example.Hello\nset @byte_code = 0xcafe02",
            "INSTALL JAVA NEW FROM @byte_code", "-- object: hello.pl\nset @byte_code = 0x7001",
            "INSTALL EXTERNAL OBJECT 'hello.pl' NEW FROM VALUE @byte_code ENVIRONMENT PERL",
            "COMMENT ON JAVA CLASS \"com.example.Hello\" IS 'Greets'", "DROP VARIABLE @byte_code",
            "CREATE VARIABLE @certificate_contents long binary",
            "-- certificate: srv_cert\nset @certificate_contents = 0x2d01",
            "CREATE CERTIFICATE \"srv_cert\" FROM @certificate_contents", "DROP VARIABLE @certificate_contents",
            "SETUSER \"DBA\"", ORDERS, ORDERS.replace("Orders", "Orders2"), "SETUSER"};
        Dbdiff dbdiff = diff(OBJECTS, objects2);
        // Forward, the role dropped in database 1 is created, a temporary procedure is defined
        // before the capability call that uses it, and the class is removed and reinstalled in its
        // variable batch before its comment is restored. The certificate and Orders2 follow, with
        // Orders2 inside its SETUSER statements. The jar is removed, and options set only in
        // database 1 are reset at the end.
        assertEquals("CREATE ROLE \"SYS_AUTH_BACKUP_ROLE\"\ngo\n"
                + "SET OPTION \"DBA\".\"time_format\" = 'HH:NN'\ngo\n"
                + "create temporary procedure sa_unload_define_capability(\n"
                + "    srvname char(128), capname char(128), onoff char(3) )\nbegin\n"
                + "    execute immediate 'alter server \"' || srvname || '\" ' ||\n"
                + "        'CAPABILITY ''' || capname || ''' '  || onoff;\n    exception when others then\nend\ngo\n"
                + "call sa_unload_define_capability( 'rem1', 'Subqueries', 'ON' )\ngo\n"
                + "REMOVE JAVA CLASS \"com.example.Hello\"\ngo\n"
                + "CREATE VARIABLE @byte_code long binary\ngo\n-- class: com.example.Hello\nset @byte_code = 0xcafe02\ngo\n"
                + "INSTALL JAVA NEW FROM @byte_code\ngo\nDROP VARIABLE @byte_code\ngo\n"
                + "COMMENT ON JAVA CLASS \"com.example.Hello\" IS 'Greets'\ngo\n"
                + "CREATE VARIABLE @certificate_contents long binary\ngo\n"
                + "-- certificate: srv_cert\nset @certificate_contents = 0x2d01\ngo\n"
                + "CREATE CERTIFICATE \"srv_cert\" FROM @certificate_contents\ngo\nDROP VARIABLE @certificate_contents\ngo\n"
                + "SETUSER \"DBA\"\ngo\n" + ORDERS.replace("Orders", "Orders2") + "\ngo\nSETUSER\ngo\n"
                + "REMOVE JAVA JAR \"tools\"\ngo\n"
                + "SET OPTION \"PUBLIC\".\"blocking_timeout\" = '0'\ngo\n"
                + "SET OPTION \"DBA\".\"date_format\" =\ngo\n", script(dbdiff, true));
        String reverse = script(dbdiff, false);
        // The reverse direction drops the certificate and, since database 1 drops the role, ends
        // by dropping it again.
        assertTrue(reverse, reverse.contains("DROP CERTIFICATE \"srv_cert\"\ngo\n"));
        assertTrue(reverse, reverse.endsWith("DROP ROLE \"SYS_AUTH_BACKUP_ROLE\"\ngo\n"));
        // Reduces the listing to object names: the headers' prefixes and "differs from" parts are
        // removed, leaving one name per differing object. The unchanged external object and Orders
        // are not among them.
        assertEquals(Arrays.asList("Role \"SYS_AUTH_BACKUP_ROLE\"", "Database option \"DBA\".\"date_format\"",
                "Database option \"DBA\".\"time_format\"", "Database option \"PUBLIC\".\"blocking_timeout\"",
                "Remote server \"rem1\"", "Java class \"com.example.Hello\"", "Jar file \"tools\"",
                "Certificate \"srv_cert\"", "Table \"DBA\".\"Orders2\""),
                Arrays.asList(diffs(dbdiff, true).replaceAll("(?m)^([<>].*|---)\n", "")
                        .replaceAll("Only in database .: | differs from .*", "").trim().split("\n+")));

        // Identical inputs give an empty script and an empty listing, with no "true" line.
        dbdiff = diff(OBJECTS, OBJECTS);
        assertEquals("", script(dbdiff, true));
        assertEquals("", diffs(dbdiff, true));
    }
}
