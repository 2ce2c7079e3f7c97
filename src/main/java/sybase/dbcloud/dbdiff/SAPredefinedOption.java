package sybase.dbcloud.dbdiff;

/**
 * A database option that SQL Anywhere predefines, with its default value.
 */
class SAPredefinedOption {
    /**
     * The name of the option.
     */
    final String name;

    /**
     * The default value of the option, as it is set by SET OPTION (unquoted).
     */
    final String value;

    /**
     * Construct a predefined option.
     *
     * @param name the name of the option
     * @param value its default value
     */
    SAPredefinedOption(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
