package sybase.dbcloud.dbdiff;

import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Helpers shared by the classes of dbdiff.
 */
final class Utils {
    /**
     * The name of the resource bundle family holding the messages.
     */
    private static final String BUNDLE_NAME = "sybase.dbcloud.dbdiff.DbdiffResourceBundle";

    /** Not instantiated. */
    private Utils() {
    }

    /**
     * Return the message of the specified key in the default locale, with the
     * arguments filled in. Single quotes in the message are kept as written.
     *
     * @param key the key of the message in the resource bundle
     * @param args the arguments replacing {0}, {1}, ... in the message
     */
    static String messageFormat(String key, Object... args) {
        String pattern = ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
        return new MessageFormat(pattern.replace("'", "''")).format(args);
    }

    /**
     * Return the text without the whitespace (line separators included) at its end.
     */
    static String stripTrailingWhitespace(String text) {
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * Split the comma-separated list in parentheses that starts at openIdx in sql
     * into its items, trimmed. Commas inside nested parentheses, string literals
     * and quoted identifiers don't separate items.
     *
     * @param sql the statement holding the list
     * @param openIdx the index of the list's opening parenthesis
     * @param items the list to which the items are added
     * @return the index following the list's closing parenthesis
     */
    static int splitList(String sql, int openIdx, List<String> items) {
        int depth = 0;
        int itemStart = openIdx + 1;
        char quote = 0;
        for (int idx = openIdx; idx < sql.length(); idx++) {
            char ch = sql.charAt(idx);
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')' && --depth == 0 || ch == ',' && depth == 1) {
                items.add(sql.substring(itemStart, idx).trim());
                itemStart = idx + 1;
                if (ch == ')') {
                    return itemStart;
                }
            }
        }
        return sql.length();
    }
}
