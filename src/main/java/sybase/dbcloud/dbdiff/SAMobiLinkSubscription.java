package sybase.dbcloud.dbdiff;

/**
 * What a CREATE SYNCHRONIZATION SUBSCRIPTION ... FOR statement defines: the
 * subscription of a MobiLink user to a publication.
 */
class SAMobiLinkSubscription {
    /**
     * The name of the publication.
     */
    final OwnedObjectName publicationOname;

    /**
     * The name of the MobiLink user.
     */
    final ObjectName mobiLinkUserOname;

    /**
     * The name by which SQL refers to the subscription.
     */
    final ObjectName subscriptionOname;

    /**
     * The script version as a SQL literal, e.g. 'v1', or null if none is set.
     */
    final String scriptVersion;

    /**
     * Construct a subscription.
     */
    SAMobiLinkSubscription(OwnedObjectName publicationOname, ObjectName mobiLinkUserOname,
            ObjectName subscriptionOname, String scriptVersion) {
        this.publicationOname = publicationOname;
        this.mobiLinkUserOname = mobiLinkUserOname;
        this.subscriptionOname = subscriptionOname;
        this.scriptVersion = scriptVersion;
    }
}
