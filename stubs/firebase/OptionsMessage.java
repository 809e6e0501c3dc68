// Stand-in for the Firebase core plugin's options message from Dart (not served).
package firebase;

public final class OptionsMessage {
    public String apiKey;
    public String appId;
    public String databaseUrl;
    public String messagingSenderId;
    public String projectId;
    public String storageBucket;
    public String trackingId;
    public String extraOption;
    public String authDomain;
}
