package sybase.dbcloud.dbdiff;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The name of a database object, as SQL writes it. Names are ordered by
 * Dbdiff.COLLATOR.
 */
public class ObjectName implements Comparable<ObjectName> {
    /**
     * The regular expression of a double-quoted identifier.
     */
    static final String IDENTIFIER = "\"(?:[^\"]|\"\")*\"";

    /**
     * The regular expression of a name: double-quoted identifiers separated by dots.
     */
    static final String NAME = IDENTIFIER + "(?:\\." + IDENTIFIER + ")*";

    /**
     * A double-quoted identifier; group 1 holds its text, with doubled quotes.
     */
    private static final Pattern QUOTED_IDENTIFIER = Pattern.compile("\"((?:[^\"]|\"\")*)\"");

    /**
     * The name as SQL writes it, e.g. "DBA".
     */
    public final String sqlName;

    /**
     * Construct a name from its SQL form.
     *
     * @param sqlName the name as SQL writes it
     */
    ObjectName(String sqlName) {
        this.sqlName = sqlName;
    }

    /**
     * Return the identifier double-quoted, as SQL writes it.
     */
    static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    /**
     * Return the texts of the double-quoted identifiers in the text, in order.
     */
    static List<String> getIdentifiers(String text) {
        List<String> identifiers = new ArrayList<String>();
        Matcher matcher = QUOTED_IDENTIFIER.matcher(text);
        while (matcher.find()) {
            identifiers.add(matcher.group(1).replace("\"\"", "\""));
        }
        return identifiers;
    }

    /**
     * Return the name made of the identifiers, each but the first owning the
     * next one: ["DBA", "T"] is "DBA"."T".
     */
    static ObjectName getName(List<String> identifiers) {
        int count = identifiers.size();
        return count == 1 ? new ObjectName(quote(identifiers.get(0)))
                : new OwnedObjectName(getName(identifiers.subList(0, count - 1)), identifiers.get(count - 1));
    }

    /**
     * Compare the names by Dbdiff.COLLATOR, and by their characters when the
     * collator finds them equal.
     */
    @Override
    public int compareTo(ObjectName other) {
        int comp = Dbdiff.COLLATOR.compare(sqlName, other.sqlName);
        return comp != 0 ? comp : sqlName.compareTo(other.sqlName);
    }

    /**
     * Two names are equal when SQL writes them alike.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectName && sqlName.equals(((ObjectName)other).sqlName);
    }

    /**
     * Return the hash code of the SQL form.
     */
    @Override
    public int hashCode() {
        return sqlName.hashCode();
    }

    /**
     * Return the name as SQL writes it.
     */
    @Override
    public String toString() {
        return sqlName;
    }
}
