package sybase.dbcloud.dbdiff;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The columns, primary key and options that a CREATE TABLE statement defines.
 */
class SATable {
    /**
     * The double-quoted name at the start of a column definition.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile(ObjectName.IDENTIFIER);

    /**
     * True for a global temporary table.
     */
    final boolean isGlobalTemporary;

    /**
     * The definitions of the columns, by their double-quoted names, in table order.
     */
    private final Map<String, String> columns = new LinkedHashMap<String, String>();

    /**
     * The primary key clause, PRIMARY KEY (...), or null if there is none.
     */
    private String primaryKey;

    /**
     * What follows the column list: the dbspace, or the commit action of a
     * global temporary table.
     */
    private final String options;

    /**
     * Read the table from its CREATE TABLE statement.
     *
     * @param isGlobalTemporary true for CREATE GLOBAL TEMPORARY TABLE
     * @param sql the statement
     * @param nameEnd the index following the table's name in the statement
     */
    SATable(boolean isGlobalTemporary, String sql, int nameEnd) {
        this.isGlobalTemporary = isGlobalTemporary;
        List<String> items = new ArrayList<String>();
        options = sql.substring(Utils.splitList(sql, sql.indexOf('(', nameEnd), items)).trim();
        for (String item : items) {
            Matcher matcher = COLUMN_NAME.matcher(item);
            if (matcher.lookingAt()) {
                columns.put(matcher.group(), item.substring(matcher.end()).trim());
            } else if (item.startsWith("PRIMARY KEY")) {
                primaryKey = item;
            }
        }
    }

    /**
     * Return true if the script alters the columns or the primary key of the table.
     */
    static boolean willAlter(Dbdiff dbdiff, SASchema source, SAStatement stmt, SASchema target, SAStatement stmt2) {
        SATable table = (SATable)stmt.userData;
        SATable table2 = (SATable)stmt2.userData;
        return !table.columns.equals(table2.columns) || !Objects.equals(table.primaryKey, table2.primaryKey);
    }

    /**
     * Write the statements altering the table of the source statement into that
     * of the target statement, and comments for what ALTER TABLE can't change.
     * Tables whose columns are dropped or changed are added to the data
     * modified tables of dbdiff.
     */
    static void alter(Dbdiff dbdiff, SASchema source, SAStatement stmt, SASchema target, SAStatement stmt2)
            throws IOException {
        SATable table = (SATable)stmt.userData;
        SATable table2 = (SATable)stmt2.userData;
        String alterTable = "ALTER TABLE " + stmt.oname + " ";
        if (!table.options.equals(table2.options)) {
            dbdiff.writeComments(Utils.messageFormat(table.isGlobalTemporary || table2.isGlobalTemporary
                    ? "COMMENT_MODIFYING_GBLTEMPTABLE_NOT_SUPPORTED" : "COMMENT_MODIFYING_TABLE_NOT_SUPPORTED",
                    stmt.oname));
        }
        boolean primaryKeyChanged = !Objects.equals(table.primaryKey, table2.primaryKey);
        if (primaryKeyChanged && table.primaryKey != null) {
            dbdiff.writeStatement(alterTable + "DROP PRIMARY KEY");
        }
        // The columns as the table has them once altered: added columns come last.
        List<String> alteredColumns = new ArrayList<String>();
        List<String> addedColumns = new ArrayList<String>();
        for (Map.Entry<String, String> column : table2.columns.entrySet()) {
            if (!table.columns.containsKey(column.getKey())) {
                dbdiff.writeStatement(alterTable + "ADD " + column.getKey() + " " + column.getValue());
                addedColumns.add(column.getKey());
            }
        }
        for (Map.Entry<String, String> column : table.columns.entrySet()) {
            String definition2 = table2.columns.get(column.getKey());
            if (definition2 == null) {
                dbdiff.writeStatement(alterTable + "DROP " + column.getKey());
                dbdiff.dataModifiedTables.add(stmt.oname);
            } else {
                alteredColumns.add(column.getKey());
                if (!definition2.equals(column.getValue())) {
                    dbdiff.writeStatement(alterTable + "ALTER " + column.getKey() + " " + definition2);
                    dbdiff.dataModifiedTables.add(stmt.oname);
                }
            }
        }
        alteredColumns.addAll(addedColumns);
        if (!alteredColumns.equals(new ArrayList<String>(table2.columns.keySet()))) {
            dbdiff.writeComments(Utils.messageFormat("COMMENT_MODIFYING_COLUMN_ORDER_NOT_SUPPORTED", stmt.oname));
        }
        if (primaryKeyChanged && table2.primaryKey != null) {
            dbdiff.writeStatement(alterTable + "ADD " + table2.primaryKey);
        }
    }
}
