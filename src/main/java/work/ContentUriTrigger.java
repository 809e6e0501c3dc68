/*
 * Pairs a content Uri with a flag for whether changes below it also count. Two triggers are equal
 * only when both the uri and the flag match.
 */
package work;

import android.net.Uri;

public final class ContentUriTrigger {
    public final Uri uri;
    public final boolean triggerForDescendants;

    public ContentUriTrigger(boolean descendants, Uri uri) {
        this.uri = uri;
        this.triggerForDescendants = descendants;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other != null && ContentUriTrigger.class.equals(other.getClass())) {
            ContentUriTrigger otherTrigger = (ContentUriTrigger) other;
            if (uri.equals(otherTrigger.uri)) {
                return triggerForDescendants == otherTrigger.triggerForDescendants;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal triggers hash alike.
        int result = uri.hashCode();
        return result * 31 + Boolean.hashCode(triggerForDescendants);
    }
}
