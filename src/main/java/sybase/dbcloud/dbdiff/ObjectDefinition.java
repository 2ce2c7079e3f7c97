package sybase.dbcloud.dbdiff;

import java.util.ArrayList;
import java.util.List;

/**
 * A database object with every statement that defines it: its CREATE
 * statement, its comments, ...
 */
public class ObjectDefinition {
    /**
     * The group of the object.
     */
    public final ObjectGroup ogroup;

    /**
     * The name of the object.
     */
    public final ObjectName oname;

    /**
     * The name shown for the type of the object, one of Dbdiff.ALL_TYPE_NAMES.
     */
    public final String displayTypeName;

    /**
     * The statements that define the object, in script order.
     */
    public final List<String> sqls = new ArrayList<String>();

    /**
     * Construct the definition of an object, without statements.
     */
    ObjectDefinition(ObjectGroup ogroup, ObjectName oname, String displayTypeName) {
        this.ogroup = ogroup;
        this.oname = oname;
        this.displayTypeName = displayTypeName;
    }

    /**
     * Two definitions are equal when they define an object of the same type
     * by the same statements.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ObjectDefinition)) {
            return false;
        }
        ObjectDefinition definition = (ObjectDefinition)other;
        return displayTypeName.equals(definition.displayTypeName) && sqls.equals(definition.sqls);
    }

    /**
     * Return the hash code of the statements.
     */
    @Override
    public int hashCode() {
        return sqls.hashCode();
    }
}
