// Stand-in for Firebase core's app options (not served).
package appcore;

public final class AppOptions {
    public final String appId;
    public final String apiKey;
    public final String databaseUrl;
    public final String trackingId;
    public final String messagingSenderId;
    public final String storageBucket;
    public final String extraOption;
    public final String projectId;

    /**
     * Checks nothing, unlike Firebase's options, whose build() rejects a blank application ID.
     */
    public AppOptions(String appId, String apiKey, String databaseUrl, String trackingId,
            String messagingSenderId, String storageBucket, String extraOption, String projectId) {
        this.appId = appId;
        this.apiKey = apiKey;
        this.databaseUrl = databaseUrl;
        this.trackingId = trackingId;
        this.messagingSenderId = messagingSenderId;
        this.storageBucket = storageBucket;
        this.extraOption = extraOption;
        this.projectId = projectId;
    }
}
