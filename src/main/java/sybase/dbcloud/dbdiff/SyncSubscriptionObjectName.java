package sybase.dbcloud.dbdiff;

/**
 * The name of a synchronization subscription of a MobiLink user to a
 * publication. Its SQL form is TO "owner"."publication" FOR "user", which
 * identifies the subscription; its own name is only shown.
 */
class SyncSubscriptionObjectName extends ObjectName {
    /**
     * The subscription's own name, unquoted, or "" if it has none.
     */
    private final String subscriptionName;

    /** Construct the name from its SQL form and the subscription's own name. */
    private SyncSubscriptionObjectName(String sqlName, String subscriptionName) {
        super(sqlName);
        this.subscriptionName = subscriptionName;
    }

    /**
     * Return the name of the subscription.
     *
     * @param publicationOwnerSqlName the owner of the publication, as SQL writes it
     * @param publicationName the name of the publication, unquoted
     * @param mobiLinkUserSqlName the MobiLink user, as SQL writes it
     * @param subscriptionName the subscription's own name, unquoted, or ""
     */
    static SyncSubscriptionObjectName getInstance(String publicationOwnerSqlName, String publicationName,
            String mobiLinkUserSqlName, String subscriptionName) {
        return new SyncSubscriptionObjectName("TO " + publicationOwnerSqlName + "." + quote(publicationName)
                + " FOR " + mobiLinkUserSqlName, subscriptionName);
    }

    /**
     * Return the subscription's own name, if any, followed by the SQL form.
     */
    @Override
    public String toString() {
        return subscriptionName.isEmpty() ? sqlName : quote(subscriptionName) + " " + sqlName;
    }
}
