package sybase.dbcloud.dbdiff;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The kind of synchronization and the articles that a CREATE PUBLICATION
 * statement defines.
 */
class SAPublication {
    /**
     * The name of the publication.
     */
    final OwnedObjectName oname;

    /**
     * WITH SCRIPTED UPLOAD, FOR DOWNLOAD ONLY, or "" for a plain publication.
     */
    private final String syncType;

    /**
     * The articles, TABLE "owner"."table" ..., by the names of their tables.
     */
    final Map<OwnedObjectName, String> articlesMap = new LinkedHashMap<OwnedObjectName, String>();

    /**
     * Read the publication from its CREATE PUBLICATION statement.
     *
     * @param oname the name of the publication
     * @param sql the statement
     * @param nameEnd the index following the publication's name in the statement
     */
    SAPublication(OwnedObjectName oname, String sql, int nameEnd) {
        this.oname = oname;
        // The kind of synchronization is the text between the name and the first '(': "WITH
        // SCRIPTED UPLOAD" in the tests, and "" for a plain publication. A statement without a '('
        // after the name makes substring throw.
        int openIdx = sql.indexOf('(', nameEnd);
        syncType = sql.substring(nameEnd, openIdx).trim();
        List<String> articles = new ArrayList<String>();
        Utils.splitList(sql, openIdx, articles);
        for (String article : articles) {
            // Keyed by the first two identifiers, the table's owner and name. A second article on
            // the same table replaces the first.
            articlesMap.put((OwnedObjectName)ObjectName.getName(ObjectName.getIdentifiers(article).subList(0, 2)),
                    article);
        }
    }

    /**
     * Return the tables whose articles differ between the publications of the
     * two statements: added, changed or dropped.
     */
    static Set<OwnedObjectName> willAlter(Dbdiff dbdiff, SASchema source, SAStatement stmt, SAStatement stmt2) {
        Map<OwnedObjectName, String> articles = ((SAPublication)stmt.userData).articlesMap;
        Map<OwnedObjectName, String> articles2 = ((SAPublication)stmt2.userData).articlesMap;
        // Target tables come first, then the tables only in the source, so drops follow every add
        // and alter.
        Set<OwnedObjectName> tables = new LinkedHashSet<OwnedObjectName>(articles2.keySet());
        tables.addAll(articles.keySet());
        Iterator<OwnedObjectName> tableIt = tables.iterator();
        while (tableIt.hasNext()) {
            OwnedObjectName table = tableIt.next();
            // Articles are compared as exact text. A table absent on one side gets null there and
            // so always stays.
            if (Objects.equals(articles.get(table), articles2.get(table))) {
                tableIt.remove();
            }
        }
        return tables;
    }

    /**
     * Write the statements altering the articles of the source publication into
     * those of the target, and a comment if the kind of synchronization differs.
     */
    static void alter(Dbdiff dbdiff, SASchema source, SAStatement stmt, SASchema target, SAStatement stmt2)
            throws IOException {
        SAPublication pub = (SAPublication)stmt.userData;
        SAPublication pub2 = (SAPublication)stmt2.userData;
        // The articles are still altered, although the kind can't be.
        if (!pub.syncType.equals(pub2.syncType)) {
            dbdiff.writeComments(Utils.messageFormat("COMMENT_MODIFYING_PUBLICATION_NOT_SUPPORTED", pub.oname));
        }
        for (OwnedObjectName table : willAlter(dbdiff, source, stmt, stmt2)) {
            String article2 = pub2.articlesMap.get(table);
            // A table only in the source gets DROP, one in both gets ALTER, and one only in the
            // target gets ADD. ALTER and ADD carry the target's whole article.
            dbdiff.writeStatement("ALTER PUBLICATION " + pub.oname + (article2 == null ? " DROP TABLE " + table
                    : (pub.articlesMap.containsKey(table) ? " ALTER " : " ADD ") + article2));
        }
    }
}
