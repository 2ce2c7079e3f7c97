package sybase.dbcloud.dbdiff;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The types of the statements of a reload script. The order of declaration
 * is the order in which the script creates objects; it drops them in the
 * reverse order.
 */
enum StatementType {
    /** A statement that no pattern reads and that is not skipped. */
    UNHANDLED(null, null, null, null),
    /** A COMMENT ON statement whose object has not been read. */
    UNMATCHED_COMMENT(null, null, null, null),
    /** COMMENT ON an object of a handled type: part of that object. */
    COMMENT(null, AlterAction.REPLACE, "COMMENT ON %s IS NULL",
            "^COMMENT ON ([A-Z ]+) (" + ObjectName.NAME + "(?: ON " + ObjectName.NAME + ")?) IS\\b") {
        /**
         * Add the comment to the object it comments, or as an unmatched
         * comment if that object has not been read. A comment keeps no SETUSER:
         * its name is qualified, and the object that writes it carries its own.
         */
        @Override
        void addStatement(Dbdiff dbdiff, SASchema db, Matcher matcher, String statement) {
            String kind = matcher.group(1);
            List<String> identifiers = ObjectName.getIdentifiers(matcher.group(2));
            StatementType objectStype = null;
            switch (kind) {
            case "COLUMN":
                identifiers = identifiers.subList(0, identifiers.size() - 1);
                // fall through
            case "TABLE":
                objectStype = CREATE_TABLE;
                break;
            case "MATERIALIZED VIEW":
                objectStype = CREATE_MATERIALIZED_VIEW;
                break;
            case "INDEX":
                objectStype = CREATE_INDEX;
                break;
            case "TEXT INDEX":
                // TEXT INDEX "index" ON "owner"."table"
                identifiers = Arrays.asList(identifiers.get(1), identifiers.get(2), identifiers.get(0));
                objectStype = CREATE_TEXT_INDEX;
                break;
            case "FOREIGN KEY":
                objectStype = ALTER_TABLE_ADD_FOREIGN_KEY;
                break;
            case "PUBLICATION":
                objectStype = CREATE_PUBLICATION;
                break;
            case "JAVA CLASS":
                objectStype = INSTALL_JAVA_CLASS;
                break;
            case "JAVA JAR":
                objectStype = INSTALL_JAR_FILE;
                break;
            }
            SAStatement objectStmt = objectStype == null ? null
                    : db.getStatement(objectStype, ObjectName.getName(identifiers));
            db.add(new SAStatement(objectStmt == null ? UNMATCHED_COMMENT : COMMENT,
                    new ObjectName(kind + " " + matcher.group(2)), Utils.stripTrailingWhitespace(statement),
                    "", objectStmt));
        }

        /**
         * Write the comment, unless the script creates or alters its object,
         * which then writes its comments itself.
         */
        @Override
        void doCreate(Dbdiff dbdiff, SASchema source, SASchema target, SAStatement stmt) throws IOException {
            if (isObjectKept(source, stmt)) {
                dbdiff.writeStatement(stmt.sql);
            }
        }
    },
    /** DROP ROLE of a compatibility role that the database dropped. */
    DROP_ROLE(ObjectGroup.ROLE, AlterAction.REPLACE, "CREATE ROLE %s",
            "^DROP ROLE " + ObjectName.IDENTIFIER + "\\s*$"),
    /** SET OPTION [owner.]option = value. */
    SET_OPTION(ObjectGroup.DATABASE_OPTION, AlterAction.REPLACE, null,
            "^SET OPTION (?:(" + ObjectName.IDENTIFIER + "|\\w+)\\.)?(" + ObjectName.IDENTIFIER + "|\\w+)\\s*=") {
        /**
         * Add the option, unless it is one of Dbdiff.OPTIONS_TO_SKIP.
         */
        @Override
        void addStatement(Dbdiff dbdiff, SASchema db, Matcher matcher, String statement) {
            for (String option : Dbdiff.OPTIONS_TO_SKIP) {
                if (statement.startsWith(option)) {
                    return;
                }
            }
            String name = unquote(matcher.group(2));
            add(db, matcher.group(1) == null ? new ObjectName(ObjectName.quote(name))
                    : new OwnedObjectName(new ObjectName(ObjectName.quote(unquote(matcher.group(1)))), name),
                    statement, null);
        }

        /**
         * Return the statement setting a PUBLIC option back to its default, or
         * removing any other option.
         */
        @Override
        String getDropStatement(SAStatement stmt) {
            if (stmt.oname instanceof OwnedObjectName
                    && ((OwnedObjectName)stmt.oname).owner.sqlName.equalsIgnoreCase("\"PUBLIC\"")) {
                for (SAPredefinedOption option : SAGeneratedOptions.getGeneratedOptions()) {
                    if (option.name.equalsIgnoreCase(((OwnedObjectName)stmt.oname).name)) {
                        return "SET OPTION " + stmt.oname + " = '" + option.value.replace("'", "''") + "'";
                    }
                }
            }
            return "SET OPTION " + stmt.oname + " =";
        }
    },
    /** call sa_unload_define_capability(...): a capability of a remote server. */
    CALL_SA_UNLOAD_DEFINE_CAPABILITY(ObjectGroup.REMOTE_SERVER, AlterAction.REPLACE, null,
            "^call sa_unload_define_capability\\(\\s*'((?:[^']|'')*)',\\s*'((?:[^']|'')*)',\\s*'\\w+'\\s*\\)") {
        /**
         * Add the capability, named by its server and itself.
         */
        @Override
        void addStatement(Dbdiff dbdiff, SASchema db, Matcher matcher, String statement) {
            add(db, new OwnedObjectName(new ObjectName(ObjectName.quote(matcher.group(1).replace("''", "'"))),
                    matcher.group(2).replace("''", "'")), statement, null);
        }
    },
    /** INSTALL JAVA NEW, named by the "-- class: " line of its byte code. */
    INSTALL_JAVA_CLASS(ObjectGroup.JAVA_CLASS, AlterAction.DROP_AND_RECREATE, "REMOVE JAVA CLASS %s", null),
    /** INSTALL JAVA UPDATE JAR. */
    INSTALL_JAR_FILE(ObjectGroup.JAR_FILE, AlterAction.DROP_AND_RECREATE, "REMOVE JAVA JAR %s", null),
    /** INSTALL EXTERNAL OBJECT. */
    INSTALL_EXTERNAL_OBJECT(ObjectGroup.EXTERNAL_OBJECT, AlterAction.DROP_AND_RECREATE,
            "REMOVE EXTERNAL OBJECT %s", null),
    /** CREATE CERTIFICATE. */
    CREATE_CERTIFICATE(ObjectGroup.CERTIFICATE, AlterAction.DROP_AND_RECREATE, "DROP CERTIFICATE %s", null),
    /** CREATE TABLE and CREATE GLOBAL TEMPORARY TABLE. */
    CREATE_TABLE(ObjectGroup.TABLE, AlterAction.ALTER, "DROP TABLE %s",
            "^CREATE (GLOBAL TEMPORARY )?TABLE " + ObjectName.NAME) {
        /**
         * Add the table with its columns, primary key and options.
         */
        @Override
        void addStatement(Dbdiff dbdiff, SASchema db, Matcher matcher, String statement) {
            add(db, getName(matcher), statement,
                    new SATable(matcher.group(1) != null, statement, matcher.end()));
        }

        /**
         * Alter the table's columns and primary key.
         */
        @Override
        void alterObject(Dbdiff dbdiff, SASchema source, SAStatement stmt, SASchema target, SAStatement stmt2)
                throws IOException {
            SATable.alter(dbdiff, source, stmt, target, stmt2);
        }
    },
    /** CREATE MATERIALIZED VIEW. */
    CREATE_MATERIALIZED_VIEW(ObjectGroup.MATERIALIZED_VIEW, AlterAction.DROP_AND_RECREATE,
            "DROP MATERIALIZED VIEW %s", "^CREATE MATERIALIZED VIEW " + ObjectName.NAME) {
        /**
         * Drop the view. Its indexes go with it: when it is to be created again,
         * they are marked dropped, so that they are created again too.
         */
        @Override
        void doDrop(Dbdiff dbdiff, SASchema db, SAStatement stmt, boolean isForRecreate) throws IOException {
            if (isForRecreate) {
                for (StatementType stype : EnumSet.of(CREATE_INDEX, CREATE_TEXT_INDEX)) {
                    for (SAStatement index : db.getStatements(stype)) {
                        if (((OwnedObjectName)index.oname).owner.equals(stmt.oname)) {
                            index.setHasBeenDropped(true);
                        }
                    }
                }
            }
            super.doDrop(dbdiff, db, stmt, isForRecreate);
        }
    },
    /** ALTER MATERIALIZED VIEW ... DISABLE: part of its view. */
    ALTER_MATERIALIZED_VIEW_DISABLE(null, AlterAction.REPLACE, "ALTER MATERIALIZED VIEW %s ENABLE",
            "^ALTER MATERIALIZED VIEW " + ObjectName.NAME + " DISABLE\\s*$") {
        /**
         * Add the statement to its view.
         */
        @Override
        void addStatement(Dbdiff dbdiff, SASchema db, Matcher matcher, String statement) {
            SAStatement viewStmt = db.getStatement(CREATE_MATERIALIZED_VIEW, getName(matcher));
            if (viewStmt == null) {
                db.addUnhandledStatement(statement);
            } else {
                add(db, viewStmt.oname, statement, viewStmt);
            }
        }
    },
    /** CREATE [UNIQUE] INDEX. */
    CREATE_INDEX(ObjectGroup.INDEX, AlterAction.DROP_AND_RECREATE, "DROP INDEX %s",
            "^CREATE (?:UNIQUE )?INDEX " + ObjectName.IDENTIFIER + " ON " + ObjectName.NAME) {
        /**
         * Add the index, named by its table and itself.
         */
        @Override
        void addStatement(Dbdiff dbdiff, SASchema db, Matcher matcher, String statement) {
            addIndex(db, matcher, statement);
        }
    },
    /** CREATE TEXT INDEX. */
    CREATE_TEXT_INDEX(ObjectGroup.TEXT_INDEX, AlterAction.DROP_AND_RECREATE, "DROP TEXT INDEX %3$s ON %2$s",
            "^CREATE TEXT INDEX " + ObjectName.IDENTIFIER + " ON " + ObjectName.NAME) {
        /**
         * Add the text index, named by its table and itself.
         */
        @Override
        void addStatement(Dbdiff dbdiff, SASchema db, Matcher matcher, String statement) {
            addIndex(db, matcher, statement);
        }
    },
    /** ALTER TABLE ... ADD FOREIGN KEY. */
    ALTER_TABLE_ADD_FOREIGN_KEY(ObjectGroup.FOREIGN_KEY, AlterAction.DROP_AND_RECREATE,
            "ALTER TABLE %2$s DROP FOREIGN KEY %3$s",
            "^ALTER TABLE " + ObjectName.NAME + "\\s+ADD (?:NOT NULL )?FOREIGN KEY " + ObjectName.IDENTIFIER),
    /** CREATE PUBLICATION. */
    CREATE_PUBLICATION(ObjectGroup.PUBLICATION, AlterAction.ALTER, "DROP PUBLICATION %s",
            "^CREATE PUBLICATION " + ObjectName.NAME) {
        /**
         * Add the publication with its articles.
         */
        @Override
        void addStatement(Dbdiff dbdiff, SASchema db, Matcher matcher, String statement) {
            OwnedObjectName oname = (OwnedObjectName)getName(matcher);
            add(db, oname, statement, new SAPublication(oname, statement, matcher.end()));
        }

        /**
         * Alter the publication's articles.
         */
        @Override
        void alterObject(Dbdiff dbdiff, SASchema source, SAStatement stmt, SASchema target, SAStatement stmt2)
                throws IOException {
            SAPublication.alter(dbdiff, source, stmt, target, stmt2);
        }
    },
    /** CREATE SYNCHRONIZATION SUBSCRIPTION ... TO ... FOR a MobiLink user. */
    CREATE_SYNCHRONIZATION_SUBSCRIPTION(ObjectGroup.SYNCHRONIZATION_SUBSCRIPTION, AlterAction.DROP_AND_RECREATE,
            "DROP SYNCHRONIZATION SUBSCRIPTION %s", "^CREATE SYNCHRONIZATION SUBSCRIPTION (?:("
            + ObjectName.IDENTIFIER + ") )?TO (" + ObjectName.NAME + ") FOR (" + ObjectName.IDENTIFIER + ")") {
        /**
         * Add the subscription, named by its publication and MobiLink user.
         */
        @Override
        void addStatement(Dbdiff dbdiff, SASchema db, Matcher matcher, String statement) {
            OwnedObjectName publicationOname =
                    (OwnedObjectName)ObjectName.getName(ObjectName.getIdentifiers(matcher.group(2)));
            String subscriptionName = matcher.group(1) == null ? "" : unquote(matcher.group(1));
            SyncSubscriptionObjectName oname = SyncSubscriptionObjectName.getInstance(
                    publicationOname.owner.sqlName, publicationOname.name, matcher.group(3), subscriptionName);
            Matcher versionMatcher = SCRIPT_VERSION.matcher(statement);
            add(db, oname, statement, new SAMobiLinkSubscription(publicationOname,
                    new ObjectName(matcher.group(3)),
                    subscriptionName.isEmpty() ? oname : new ObjectName(matcher.group(1)),
                    versionMatcher.find() ? versionMatcher.group(1) : null));
        }
    },
    /** CREATE SYNCHRONIZATION SUBSCRIPTION TO a publication, for no user. */
    CREATE_SYNCHRONIZATION_SUBSCRIPTION_TO_PUBLICATION(ObjectGroup.SYNCHRONIZATION_SUBSCRIPTION,
            AlterAction.DROP_AND_RECREATE, "DROP SYNCHRONIZATION SUBSCRIPTION TO %s",
            "^CREATE SYNCHRONIZATION SUBSCRIPTION TO " + ObjectName.NAME);

    /**
     * How a statement type alters an object that differs between the databases.
     */
    enum AlterAction {
        /** The object is dropped, then created as the target database has it. */
        DROP_AND_RECREATE,
        /** The object is altered in place, and its comments with it. */
        ALTER,
        /** The statement of the target database is executed in place of the other. */
        REPLACE
    }

    /**
     * The script version of a synchronization subscription; group 1 holds the literal.
     */
    private static final Pattern SCRIPT_VERSION = Pattern.compile("SCRIPT VERSION ('(?:[^']|'')*')");

    /**
     * The group of the objects that statements of this type create, or null if
     * the statements belong to another object or to none.
     */
    final ObjectGroup ogroup;

    /**
     * How an object that differs between the databases is altered.
     */
    final AlterAction alterAction;

    /**
     * The format of the statement undoing a statement of this type: %1$s is
     * the name, %2$s the owner and %3$s the own name of an owned name.
     */
    private final String dropFormat;

    /**
     * The pattern reading statements of this type, or null if no pattern reads them.
     */
    final Pattern pattern;

    /** Construct a statement type; see the fields for the arguments. */
    private StatementType(ObjectGroup ogroup, AlterAction alterAction, String dropFormat, String regex) {
        this.ogroup = ogroup;
        this.alterAction = alterAction;
        this.dropFormat = dropFormat;
        this.pattern = regex != null ? Pattern.compile(regex) : null;
    }

    /**
     * Add the statement that the pattern of this type matched to the schema.
     * By default, the object is named by the identifiers of the matched text.
     *
     * @param dbdiff the diff reading the statement
     * @param db the schema the statement is added to
     * @param matcher the matcher that found the pattern in the statement
     * @param statement the statement
     */
    void addStatement(Dbdiff dbdiff, SASchema db, Matcher matcher, String statement) {
        add(db, getName(matcher), statement, null);
    }

    /**
     * Add a statement of this type to the schema, without its trailing
     * whitespace and with the SETUSER in force.
     */
    void add(SASchema db, ObjectName oname, String statement, Object userData) {
        db.add(new SAStatement(this, oname, Utils.stripTrailingWhitespace(statement), db.currentSetuser, userData));
    }

    /**
     * Return the name made of the identifiers of the matched text.
     */
    static ObjectName getName(Matcher matcher) {
        return ObjectName.getName(ObjectName.getIdentifiers(matcher.group()));
    }

    /**
     * Return the text of an identifier that may be double-quoted.
     */
    static String unquote(String identifier) {
        List<String> identifiers = ObjectName.getIdentifiers(identifier);
        return identifiers.isEmpty() ? identifier : identifiers.get(0);
    }

    /**
     * Add an index or text index, "index" ON "owner"."table", named "owner"."table"."index".
     */
    void addIndex(SASchema db, Matcher matcher, String statement) {
        List<String> identifiers = ObjectName.getIdentifiers(matcher.group());
        ObjectName tableOname = ObjectName.getName(identifiers.subList(1, identifiers.size()));
        boolean isOnMaterializedView = db.getStatement(CREATE_MATERIALIZED_VIEW, tableOname) != null;
        add(db, new OwnedObjectName(tableOname, identifiers.get(0)), statement,
                this == CREATE_INDEX ? new SAIndex(isOnMaterializedView) : new SATextIndex(isOnMaterializedView));
    }

    /**
     * Return true if the identical statement stmt1 of db1, matched by stmt2 of
     * db2, must be executed again, because the script drops and recreates the
     * object it depends on: the object of a comment or of an ALTER MATERIALIZED
     * VIEW ... DISABLE, or the materialized view of an index.
     */
    boolean mustBeReexecuted(Dbdiff dbdiff, SASchema db1, SAStatement stmt1, SASchema db2, SAStatement stmt2) {
        SAStatement parent1 = stmt1.userData instanceof SAStatement ? (SAStatement)stmt1.userData
                : stmt1.userData instanceof SAIndex && ((SAIndex)stmt1.userData).isOnMaterializedView
                ? db1.getStatement(CREATE_MATERIALIZED_VIEW, ((OwnedObjectName)stmt1.oname).owner) : null;
        SAStatement parent2 = parent1 == null ? null : db2.getStatement(parent1.stype, parent1.oname);
        if (parent2 == null) {
            return false;
        }
        return parent1.equals(parent2) ? parent1.stype.mustBeReexecuted(dbdiff, db1, parent1, db2, parent2)
                : parent1.stype.alterAction == AlterAction.DROP_AND_RECREATE;
    }

    /**
     * Write the statement creating an object of the target database, followed
     * by the target's comments on it.
     */
    @SuppressWarnings("unchecked")
    void doCreate(Dbdiff dbdiff, SASchema source, SASchema target, SAStatement stmt) throws IOException {
        if (stmt.userData instanceof List) {
            // Installed from a variable, as the reload script does.
            String variable = this == CREATE_CERTIFICATE ? "@certificate_contents" : "@byte_code";
            dbdiff.writeStatement("CREATE VARIABLE " + variable + " long binary");
            dbdiff.writeStatements((List<String>)stmt.userData);
            dbdiff.writeStatement("DROP VARIABLE " + variable);
        } else {
            dbdiff.writeStatement(stmt.sql);
        }
        for (SAStatement comment : getComments(target, stmt)) {
            dbdiff.writeStatement(comment.sql);
        }
    }

    /**
     * Write the statement undoing a statement of the source database. A comment
     * or DISABLE is only undone if its object stays.
     *
     * @param isForRecreate true if the object is dropped to be created again
     */
    void doDrop(Dbdiff dbdiff, SASchema db, SAStatement stmt, boolean isForRecreate) throws IOException {
        String dropStmt = getDropStatement(stmt);
        if (dropStmt != null && (!(stmt.userData instanceof SAStatement) || isObjectKept(db, stmt))) {
            dbdiff.writeStatement(dropStmt);
        }
    }

    /**
     * Return the statement undoing the statement, or null if there is none.
     */
    String getDropStatement(SAStatement stmt) {
        if (dropFormat == null) {
            return null;
        }
        OwnedObjectName owned = stmt.oname instanceof OwnedObjectName ? (OwnedObjectName)stmt.oname : null;
        return String.format(dropFormat, stmt.oname.sqlName,
                owned != null ? owned.owner : null, owned != null ? ObjectName.quote(owned.name) : null);
    }

    /**
     * Write the statements turning the object of the source statement into
     * that of the target statement.
     */
    void doAlter(Dbdiff dbdiff, SASchema source, SAStatement stmt, SASchema target, SAStatement stmt2)
            throws IOException {
        if (alterAction == AlterAction.DROP_AND_RECREATE) {
            if (!stmt.hasBeenDropped()) {
                doDrop(dbdiff, source, stmt, true);
            }
            doCreate(dbdiff, source, target, stmt2);
        } else if (alterAction == AlterAction.ALTER) {
            // Comments are removed before the object is altered (a dropped column
            // takes its comment along), and set after it (an added column has one).
            for (SAStatement comment : getComments(source, stmt)) {
                if (target.getStatement(COMMENT, comment.oname) == null) {
                    dbdiff.writeStatement(COMMENT.getDropStatement(comment));
                }
            }
            alterObject(dbdiff, source, stmt, target, stmt2);
            for (SAStatement comment : getComments(target, stmt2)) {
                if (!comment.equals(source.getStatement(COMMENT, comment.oname))) {
                    dbdiff.writeStatement(comment.sql);
                }
            }
        } else {
            doCreate(dbdiff, source, target, stmt2);
        }
    }

    /**
     * Write the statements altering the object in place, for the types whose
     * AlterAction is ALTER.
     */
    void alterObject(Dbdiff dbdiff, SASchema source, SAStatement stmt, SASchema target, SAStatement stmt2)
            throws IOException {
    }

    /**
     * Clear the flags that writing a script sets on the statement.
     */
    void clearFlags(SAStatement stmt) {
        stmt.setToBeDropped(false);
        stmt.setToBeAlteredByDropAndRecreate(false);
        stmt.setHasBeenDropped(false);
    }

    /**
     * Return true if the object that the statement belongs to stays in the
     * source database as it is: the script neither drops, alters nor recreates it.
     */
    static boolean isObjectKept(SASchema source, SAStatement stmt) {
        SAStatement objectStmt = (SAStatement)stmt.userData;
        SAStatement sourceStmt = source.getStatement(objectStmt.stype, objectStmt.oname);
        return sourceStmt != null && sourceStmt.isIdentical() && !sourceStmt.isToBeReexecuted()
                && !sourceStmt.hasBeenDropped();
    }

    /**
     * Return the comments of the schema on the object of the statement.
     */
    static List<SAStatement> getComments(SASchema db, SAStatement stmt) {
        List<SAStatement> comments = new ArrayList<SAStatement>();
        for (SAStatement comment : db.getStatements(COMMENT)) {
            SAStatement objectStmt = (SAStatement)comment.userData;
            if (objectStmt.stype == stmt.stype && objectStmt.oname.equals(stmt.oname)) {
                comments.add(comment);
            }
        }
        return comments;
    }
}
