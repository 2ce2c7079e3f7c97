package sybase.dbcloud.dbdiff;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The statements of one reload script, by type and name.
 */
class SASchema {
    /**
     * The first string literal of a statement; group 1 holds its text.
     */
    private static final Pattern STRING_LITERAL = Pattern.compile("'((?:[^']|'')*)'");

    /**
     * All statements, in script order.
     */
    private final List<SAStatement> allStatements = new ArrayList<SAStatement>();

    /**
     * The statements of each type, in script order.
     */
    private final Map<StatementType, List<SAStatement>> statements =
            new EnumMap<StatementType, List<SAStatement>>(StatementType.class);

    /**
     * The statements of each type, by the name of their object.
     */
    private final Map<StatementType, Map<ObjectName, SAStatement>> statementsByName =
            new EnumMap<StatementType, Map<ObjectName, SAStatement>>(StatementType.class);

    /**
     * The SETUSER statement in force while the script is read, or "" if none.
     */
    String currentSetuser = "";

    /**
     * Set once the statements identical in both databases have been marked.
     */
    private boolean hasMarkedIdenticalStatements;

    /**
     * The objects of the schema, built on first use.
     */
    private Map<ObjectGroup, Map<ObjectName, ObjectDefinition>> objectMap;

    /**
     * Construct an empty schema.
     */
    SASchema() {
        for (StatementType stype : StatementType.values()) {
            statements.put(stype, new ArrayList<SAStatement>());
            statementsByName.put(stype, new HashMap<ObjectName, SAStatement>());
        }
    }

    /**
     * Add a statement to the schema.
     */
    void add(SAStatement stmt) {
        allStatements.add(stmt);
        statements.get(stmt.stype).add(stmt);
        if (stmt.oname != null) {
            statementsByName.get(stmt.stype).put(stmt.oname, stmt);
        }
        objectMap = null;
    }

    /**
     * Set the SETUSER statement in force for the statements that follow;
     * a SETUSER without a user ends it.
     */
    void setCurrentSetuser(String statement) {
        String setuser = Utils.stripTrailingWhitespace(statement);
        currentSetuser = setuser.equals("SETUSER") ? "" : setuser;
    }

    /**
     * Add a statement that no statement type reads.
     */
    void addUnhandledStatement(String statement) {
        add(new SAStatement(StatementType.UNHANDLED, null,
                Utils.stripTrailingWhitespace(statement), currentSetuser, null));
    }

    /**
     * Add the installation of a Java class, named by the "-- class: " line of
     * its byte code.
     *
     * @param commentLines the statements setting the byte code
     */
    void addInstallJavaClassStatement(List<String> commentLines) {
        String className = commentLines.get(0).split(Dbdiff.LINE_SEPARATOR)[0].substring("-- class: ".length());
        addInstallStatement(StatementType.INSTALL_JAVA_CLASS, new ObjectName(ObjectName.quote(className)),
                commentLines, "INSTALL JAVA NEW FROM @byte_code");
    }

    /**
     * Add the installation of a jar file, named by the statement.
     *
     * @param statement the INSTALL JAVA UPDATE JAR statement
     * @param commentLines the statements setting the byte code
     */
    void addInstallJarFileStatement(String statement, List<String> commentLines) {
        Matcher matcher = STRING_LITERAL.matcher(statement);
        matcher.find();
        addInstallStatement(StatementType.INSTALL_JAR_FILE,
                new ObjectName(ObjectName.quote(matcher.group(1).replace("''", "'"))), commentLines, statement);
    }

    /**
     * Add the installation of an external environment object, named by the statement.
     *
     * @param statement the INSTALL EXTERNAL OBJECT statement
     * @param commentLines the statements setting the object's contents
     */
    void addInstallExternalObjectStatement(String statement, List<String> commentLines) {
        Matcher matcher = STRING_LITERAL.matcher(statement);
        matcher.find();
        addInstallStatement(StatementType.INSTALL_EXTERNAL_OBJECT, new ObjectName(matcher.group()),
                commentLines, statement);
    }

    /**
     * Add the creation of a certificate, named by the statement.
     *
     * @param statement the CREATE CERTIFICATE statement
     * @param commentLines the statements setting the certificate's contents
     */
    void addCreateCertificateStatement(String statement, List<String> commentLines) {
        addInstallStatement(StatementType.CREATE_CERTIFICATE,
                ObjectName.getName(ObjectName.getIdentifiers(statement).subList(0, 1)), commentLines, statement);
    }

    /**
     * Add an object installed from a variable: its statements are those setting
     * the variable, followed by the installing statement.
     */
    private void addInstallStatement(StatementType stype, ObjectName oname, List<String> commentLines,
            String statement) {
        List<String> stmts = new ArrayList<String>();
        if (commentLines != null) {
            stmts.addAll(commentLines);
        }
        stmts.add(Utils.stripTrailingWhitespace(statement));
        add(new SAStatement(stype, oname, String.join(Dbdiff.LINE_SEPARATOR, stmts), currentSetuser, stmts));
    }

    /**
     * Return the statements of the type, in script order.
     */
    List<SAStatement> getStatements(StatementType stype) {
        return statements.get(stype);
    }

    /**
     * Return the statement of the type defining the named object, or null.
     */
    SAStatement getStatement(StatementType stype, ObjectName oname) {
        return statementsByName.get(stype).get(oname);
    }

    /**
     * Return the statements of the type that the other database doesn't hold alike.
     */
    List<SAStatement> getDiffStatements(StatementType stype) {
        return getStatements(stype, false);
    }

    /**
     * Return the statement of the type defining the named object, unless it is
     * missing or identical in the other database.
     */
    SAStatement getDiffStatement(StatementType stype, ObjectName oname) {
        SAStatement stmt = getStatement(stype, oname);
        return stmt != null && !stmt.isIdentical() ? stmt : null;
    }

    /**
     * Return the statements of the type that the other database holds alike.
     */
    List<SAStatement> getIdenticalStatements(StatementType stype) {
        return getStatements(stype, true);
    }

    /**
     * Return the statements of the type that are, or are not, identical in the other database.
     */
    private List<SAStatement> getStatements(StatementType stype, boolean isIdentical) {
        assert hasMarkedIdenticalStatements;
        List<SAStatement> stmts = new ArrayList<SAStatement>();
        for (SAStatement stmt : statements.get(stype)) {
            if (stmt.isIdentical() == isIdentical) {
                stmts.add(stmt);
            }
        }
        return stmts;
    }

    /**
     * Set whether the statements identical in both databases have been marked.
     */
    void setHasMarkedIdenticalStatements(boolean hasMarkedIdenticalStatements) {
        this.hasMarkedIdenticalStatements = hasMarkedIdenticalStatements;
    }

    /**
     * Return the objects of the schema, by group and name, each with all its
     * statements. Unhandled statements and unmatched comments are left out.
     */
    Map<ObjectGroup, Map<ObjectName, ObjectDefinition>> getObjectMap() {
        if (objectMap != null) {
            return objectMap;
        }
        Map<ObjectGroup, Map<ObjectName, ObjectDefinition>> objects =
                new EnumMap<ObjectGroup, Map<ObjectName, ObjectDefinition>>(ObjectGroup.class);
        for (ObjectGroup ogroup : ObjectGroup.values()) {
            objects.put(ogroup, new TreeMap<ObjectName, ObjectDefinition>());
        }
        for (SAStatement stmt : allStatements) {
            if (!Dbdiff.HANDLED_STYPES.contains(stmt.stype)) {
                continue;
            }
            // Comments and ALTER MATERIALIZED VIEW ... DISABLE belong to their object.
            SAStatement objectStmt = stmt.stype.ogroup == null ? (SAStatement)stmt.userData : stmt;
            // The capabilities of a remote server make up the server.
            ObjectName oname = objectStmt.stype == StatementType.CALL_SA_UNLOAD_DEFINE_CAPABILITY
                    ? ((OwnedObjectName)objectStmt.oname).owner : objectStmt.oname;
            Map<ObjectName, ObjectDefinition> groupObjects = objects.get(objectStmt.stype.ogroup);
            ObjectDefinition definition = groupObjects.get(oname);
            if (definition == null) {
                definition = new ObjectDefinition(objectStmt.stype.ogroup, oname,
                        objectStmt.userData instanceof SATable && ((SATable)objectStmt.userData).isGlobalTemporary
                        ? Utils.messageFormat("TABLE_TYPE_GBLTEMP") : objectStmt.stype.ogroup.displayTypeName);
                groupObjects.put(oname, definition);
            }
            definition.sqls.add(stmt.sql);
        }
        objectMap = objects;
        return objectMap;
    }

    /**
     * Print the objects of the map, with their statements, to standard output.
     */
    static void dumpObjectMap(Map<ObjectGroup, Map<ObjectName, ObjectDefinition>> objectMap) {
        for (Map.Entry<ObjectGroup, Map<ObjectName, ObjectDefinition>> groupEntry : objectMap.entrySet()) {
            for (ObjectDefinition definition : groupEntry.getValue().values()) {
                System.out.println(groupEntry.getKey() + ": " + definition.displayTypeName + " " + definition.oname);
                for (String sql : definition.sqls) {
                    System.out.println(sql);
                }
            }
        }
    }
}
