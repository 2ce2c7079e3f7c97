/*
 * Runs DbdiffMain as a child JVM inside a temporary folder and checks its exit status, its merged
 * output and the files it leaves there. The dbdiff helper builds the command line, puts the stubs
 * directory first on PATH, and returns the status and the output as one string. The read helper
 * loads any file from the same folder. All calls within one test share that folder, so a later run
 * can read files that an earlier run kept.
 */
package sybase.dbcloud.dbdiff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbdiffMainTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Run the dbdiff command in the temporary folder, with the stand-ins of
     * stubs/ on the PATH, and return its exit status followed by its output.
     */
    String dbdiff(String language, String... args) throws Exception {
        // The child uses the running JRE and an absolute classpath, because its working directory
        // becomes the temporary folder. The language argument picks the message locale, with
        // country CN for zh and US for anything else.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dfile.encoding=UTF-8",
                "-Duser.language=" + language,
                "-Duser.country=" + (language.equals("zh") ? "CN" : "US"),
                "-cp", new File("target/classes").getAbsolutePath(), DbdiffMain.class.getName()));
        command.addAll(Arrays.asList(args));
        File output = new File(folder.getRoot(), "output.txt");
        ProcessBuilder builder = new ProcessBuilder(command).directory(folder.getRoot())
                .redirectErrorStream(true).redirectOutput(output);
        // Putting stubs first on PATH means any command the program runs by name is found there
        // before the system's own.
        builder.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        // waitFor blocks until the child exits, so output.txt is complete before it is read back.
        int status = builder.start().waitFor();
        // A result of exactly "0\n" means a zero exit status and no output at all.
        return status + "\n" + read("output.txt");
    }

    String read(String fileName) throws Exception {
        return new String(Files.readAllBytes(new File(folder.getRoot(), fileName).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void unloadsBothDatabasesThenListsOrScripts() throws Exception {
        Files.write(new File(folder.getRoot(), "db1.sql").toPath(),
                (DbdiffTest.ORDERS + "\ngo\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder.getRoot(), "db2.sql").toPath(),
                (DbdiffTest.ORDERS + "\ngo\n" + DbdiffTest.CUSTOMERS + "\ngo\n").getBytes(StandardCharsets.UTF_8));
        assertEquals("0\n", dbdiff("en", "-c1", "DBF=db1.sql", "-c2", "UID=dba;DBF=db2.sql", "-d"));
        assertTrue(read("diff.sql").startsWith("Only in database 2: Table \"DBA\".\"Customers\"\n"));
        // With -d the differences are written to diff.sql, and no reload script is left behind.
        assertFalse(new File(folder.getRoot(), "reload1.sql").exists());

        // -noclean keeps this run's reload scripts, so the next run, with -nogenerate, can produce
        // the same script while given only x and y as connection strings.
        assertEquals("0\n", dbdiff("en", "-c1", "DBF=db1.sql", "-c2", "DBF=db2.sql", "-noclean", "-f", "up.sql"));
        assertEquals(DbdiffTest.CUSTOMERS + "\ngo\n\n", read("up.sql"));
        assertEquals("0\n", dbdiff("en", "-c1", "x", "-c2", "y", "-nogenerate", "-s", "-f", "again.sql"));
        assertEquals(read("up.sql"), read("again.sql"));
    }

    @Test
    public void reportsEachErrorAndExitsNonZero() throws Exception {
        String unknown = dbdiff("en", "-x");
        assertTrue(unknown, unknown.startsWith("1\nUnknown option: '-x'\nUsage:\n"));
        assertEquals("1\nBoth -c1 and -c2 must be specified\n", dbdiff("en", "-c1", "x"));
        assertEquals("1\nOnly one of -d and -s can be specified\n", dbdiff("en", "-c1", "x", "-c2", "y", "-d", "-s"));
        assertEquals("1\nOnly one of -nogenerate and -up can be specified\n",
                dbdiff("en", "-c1", "x", "-c2", "y", "-nogenerate", "-up"));
        // The unload of DBF=none.sql fails because that file does not exist. Only the end of the
        // output is checked, where the failing command's message comes before the one naming
        // reload1.sql.
        assertTrue(dbdiff("en", "-c1", "DBF=none.sql", "-c2", "y", "-up")
                .endsWith("1\ndbunload: no database file (DBF=) or reload file (-r)\nCannot generate reload script 'reload1.sql'\n"));
        // The zh locale switches the same messages to Chinese.
        assertTrue(dbdiff("zh", "-x").startsWith("1\n未知选项: '-x'\n用法:\n"));
    }
}
