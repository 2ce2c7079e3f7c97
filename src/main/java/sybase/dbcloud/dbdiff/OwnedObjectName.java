package sybase.dbcloud.dbdiff;

/**
 * The name of an object that belongs to another: a table of its owner, or an
 * index of its table.
 */
class OwnedObjectName extends ObjectName {
    /**
     * The name of the owning object.
     */
    final ObjectName owner;

    /**
     * The object's own name, unquoted.
     */
    final String name;

    /**
     * Construct the name of an owned object.
     *
     * @param owner the name of the owning object
     * @param name the object's own name, unquoted
     */
    OwnedObjectName(ObjectName owner, String name) {
        super(owner.sqlName + "." + quote(name));
        this.owner = owner;
        this.name = name;
    }
}
