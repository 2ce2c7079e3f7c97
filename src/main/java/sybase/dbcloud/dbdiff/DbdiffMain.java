/*
 * Compares the schemas of two databases from the command line. run parses and checks the options,
 * then diff runs dbunload once per connection to write reload1.sql and reload2.sql and hands both
 * files to Dbdiff, which writes either the list of differences or the alteration script into the
 * output file. diff adds each reload script it generates to a list that run owns, and run's
 * finally block deletes those files afterwards unless -noclean is given.
 */
package sybase.dbcloud.dbdiff;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The dbdiff command: unloads the schemas of two databases with dbunload, then
 * lists their differences or writes the script turning the first into the second.
 */
public final class DbdiffMain {
    /** Not instantiated. */
    private DbdiffMain() {
    }

    /**
     * Run the command and exit with its status.
     *
     * @param args the options, as INFO_USAGE lists them
     */
    public static void main(String[] args) {
        // run returns its status instead of exiting, so only main ends the JVM.
        System.exit(run(args));
    }

    /**
     * Run the command with the options.
     *
     * @return the exit status: 0 on success, 1 on an error
     */
    static int run(String[] args) {
        // With no arguments, the usage text goes to standard output and counts as success.
        if (args.length == 0) {
            System.out.print(Utils.messageFormat("INFO_USAGE"));
            return 0;
        }
        String[] connections = new String[2];
        String outFile = "diff.sql";
        boolean listDiffs = false;
        boolean writeScript = false;
        boolean noGenerate = false;
        boolean noClean = false;
        boolean unloadPasswords = false;
        for (int argIdx = 0; argIdx < args.length; argIdx++) {
            String arg = args[argIdx];
            // An option that needs a value but comes last, such as a trailing "-f", fails this
            // test and falls into the unknown-option branch, which returns 1.
            boolean hasValue = argIdx + 1 < args.length;
            if (arg.equals("-c1") && hasValue) {
                connections[0] = args[++argIdx];
            } else if (arg.equals("-c2") && hasValue) {
                connections[1] = args[++argIdx];
            } else if (arg.equals("-f") && hasValue) {
                outFile = args[++argIdx];
            } else if (arg.equals("-d")) {
                listDiffs = true;
            } else if (arg.equals("-s")) {
                writeScript = true;
            } else if (arg.equals("-nogenerate")) {
                noGenerate = true;
            } else if (arg.equals("-noclean")) {
                noClean = true;
            } else if (arg.equals("-up")) {
                unloadPasswords = true;
            } else {
                System.err.println(Utils.messageFormat("ERRM_UNKNOWN_OPTION", arg));
                System.err.print(Utils.messageFormat("INFO_USAGE"));
                return 1;
            }
        }
        // Both connections are required; a repeated -c1 or -c2 keeps the last value.
        if (connections[0] == null || connections[1] == null) {
            return fail("ERRM_C1_AND_C2_MUST_BE_SPECIFIED");
        }
        if (listDiffs && writeScript) {
            return fail("ERRM_BOTH_D_AND_S_SPECIFIED");
        }
        if (noGenerate && unloadPasswords) {
            return fail("ERRM_BOTH_NOGENERATE_AND_UP_SPECIFIED");
        }
        List<File> generated = new ArrayList<File>();
        int status = 0;
        // The finally block cleans up even when diff throws. A failed delete sets the status to 1
        // even after a successful diff.
        try {
            status = diff(connections, outFile, listDiffs, noGenerate, unloadPasswords, generated);
        } finally {
            for (File reload : generated) {
                if (!noClean && reload.exists() && !reload.delete()) {
                    status = fail("ERRM_CANT_DELETE_RELOAD_SCRIPT", reload);
                }
            }
        }
        return status;
    }

    /**
     * Unload the databases unless noGenerate, then write their differences
     * or the script into outFile.
     *
     * @param generated the list to which the reload scripts generated are added
     * @return the exit status
     */
    private static int diff(String[] connections, String outFile, boolean listDiffs, boolean noGenerate,
            boolean unloadPasswords, List<File> generated) {
        // With -nogenerate the loop body never runs, so reload1.sql and reload2.sql must already
        // exist in the working directory. Because generated then stays empty, those files are
        // never deleted. Names come from the index: dbIdx 0 gives reload1.sql.
        for (int dbIdx = 0; dbIdx < connections.length && !noGenerate; dbIdx++) {
            File reload = new File("reload" + (dbIdx + 1) + ".sql");
            List<String> command = new ArrayList<String>();
            command.add("dbunload");
            command.add("-c");
            command.add(connections[dbIdx]);
            command.add("-n");
            command.add("-y");
            command.add("-r");
            command.add(reload.getPath());
            if (unloadPasswords) {
                command.add("-up");
            }
            try {
                // inheritIO sends dbunload's output to this console. A nonzero exit stops before
                // the second unload, and the first script, already in generated, is still cleaned
                // up by run.
                if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
                    return fail("ERRM_CANT_GENERATE_RELOAD_SCRIPT", reload);
                }
                generated.add(reload);
            } catch (IOException | InterruptedException e) {
                return fail("ERRM_CANT_GENERATE_RELOAD_SCRIPT", reload);
            }
        }
        // Boolean.getBoolean is true only when the named system property equals "true", ignoring
        // case.
        Dbdiff dbdiff = new Dbdiff(Boolean.getBoolean(Dbdiff.DBGMSG_VERBOSE));
        try {
            // These file names must match the ones built in the unload loop.
            dbdiff.diff("1", "reload1.sql", "2", "reload2.sql");
        } catch (IOException e) {
            System.err.println(e.getMessage());
            return 1;
        }
        boolean someStatementUnhandled = false;
        // The output file is opened only after both scripts were read, so a failed diff leaves it
        // untouched; the default name is diff.sql.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(outFile), Dbdiff.CHARSET)) {
            if (listDiffs) {
                dbdiff.writeDiffs(true, writer, Dbdiff.LINE_SEPARATOR);
            } else {
                // In the script, each statement is followed by a line holding "go" and a blank
                // line.
                someStatementUnhandled = dbdiff.writeScript(true, writer,
                        Dbdiff.LINE_SEPARATOR + "go" + Dbdiff.LINE_SEPARATOR + Dbdiff.LINE_SEPARATOR,
                        Dbdiff.LINE_SEPARATOR + Dbdiff.LINE_SEPARATOR, new LinkedHashSet<ObjectName>());
            }
        } catch (IOException e) {
            return fail("ERRM_CANT_WRITE_OUTPUT", outFile);
        }
        // Unhandled statements only produce a warning; the exit status stays 0.
        if (someStatementUnhandled) {
            System.err.println(Utils.messageFormat("ERRM_UNHANDLED_STATEMENTS_DETECTED"));
        }
        return 0;
    }

    /**
     * Print the error message of the key to standard error.
     *
     * @return the exit status of an error
     */
    private static int fail(String key, Object... args) {
        // fail returns 1 so a caller can write "return fail(...)".
        System.err.println(Utils.messageFormat(key, args));
        return 1;
    }
}
