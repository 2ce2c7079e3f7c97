package sybase.dbcloud.dbdiff;

/**
 * A statement of a reload script, with the flags that the diff and the
 * writing of the script set on it.
 */
class SAStatement {
    /**
     * The type of the statement.
     */
    final StatementType stype;

    /**
     * The name of the object that the statement defines, or null for an
     * unhandled statement.
     */
    final ObjectName oname;

    /**
     * The text of the statement, without trailing whitespace.
     */
    final String sql;

    /**
     * The SETUSER statement in force when the statement was read, or "" if none.
     */
    final String setuser;

    /**
     * What the statement type read from the statement, or the statement of the
     * object that a comment or an ALTER MATERIALIZED VIEW ... DISABLE belongs to.
     */
    final Object userData;

    /** Set if the other database holds the same statement. */
    private boolean isIdentical;

    /** Set if the identical statement must be executed again. */
    private boolean isToBeReexecuted;

    /** Set if the script drops the object. */
    private boolean isToBeDropped;

    /** Set if the script alters the object by dropping and recreating it. */
    private boolean isToBeAlteredByDropAndRecreate;

    /** Set once the script has dropped the object. */
    private boolean hasBeenDropped;

    /**
     * Construct a statement.
     */
    SAStatement(StatementType stype, ObjectName oname, String sql, String setuser, Object userData) {
        this.stype = stype;
        this.oname = oname;
        this.sql = sql;
        this.setuser = setuser;
        this.userData = userData;
    }

    /**
     * Two statements are equal when their texts are.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof SAStatement && sql.equals(((SAStatement)other).sql);
    }

    /**
     * Return the hash code of the text.
     */
    @Override
    public int hashCode() {
        return sql.hashCode();
    }

    /**
     * Set whether the other database holds the same statement.
     */
    void setIdentical(boolean isIdentical) {
        this.isIdentical = isIdentical;
    }

    /**
     * Return true if the other database holds the same statement.
     */
    boolean isIdentical() {
        return isIdentical;
    }

    /**
     * Set whether the statement, though identical, must be executed again
     * because the object it depends on is dropped and recreated.
     */
    void setToBeReexecuted(boolean isToBeReexecuted) {
        this.isToBeReexecuted = isToBeReexecuted;
    }

    /**
     * Return true if the statement must be executed again.
     */
    boolean isToBeReexecuted() {
        return isToBeReexecuted;
    }

    /**
     * Set whether the script drops the object of the statement.
     */
    void setToBeDropped(boolean isToBeDropped) {
        this.isToBeDropped = isToBeDropped;
    }

    /**
     * Return true if the script drops the object of the statement.
     */
    boolean isToBeDropped() {
        return isToBeDropped;
    }

    /**
     * Set whether the script alters the object by dropping and recreating it.
     */
    void setToBeAlteredByDropAndRecreate(boolean isToBeAlteredByDropAndRecreate) {
        this.isToBeAlteredByDropAndRecreate = isToBeAlteredByDropAndRecreate;
    }

    /**
     * Set whether the object of the statement has been dropped by the script.
     */
    void setHasBeenDropped(boolean hasBeenDropped) {
        this.hasBeenDropped = hasBeenDropped;
    }

    /**
     * Return true if the object of the statement has been dropped by the script.
     */
    boolean hasBeenDropped() {
        return hasBeenDropped;
    }
}
