/*
 * Immutable set of conditions that a piece of work waits for: network type and network request,
 * charging, device idle, battery and storage not low, plus content URI triggers with their two
 * delays. Three constructors build the defaults, a copy or a fully specified set. equals and
 * hashCode use the same fields, with the network request read through its holder.
 */
package work;

import android.net.NetworkRequest;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

public final class Constraints {
    public final boolean requiresCharging;
    public final boolean requiresDeviceIdle;
    public final boolean requiresBatteryNotLow;
    public final boolean requiresStorageNotLow;
    public final long contentTriggerUpdateDelayMillis;
    public final long contentTriggerMaxDelayMillis;
    public final NetworkRequirement requiredNetworkType;
    /**
     * getNetworkRequest reads the request field of this holder. The default constructor puts null
     * there.
     */
    public final network.NetworkRequestHolder requestWrapper;
    public final Set contentUriTriggers;
    /**
     * Shared instance built with the no-argument defaults.
     */
    public static final Constraints NONE = new Constraints();

    /**
     * Copies field by field, so the holder and the trigger set are the same objects as in from,
     * not duplicates.
     */
    public Constraints(Constraints from) {
        this.requiresCharging = from.requiresCharging;
        this.requiresDeviceIdle = from.requiresDeviceIdle;
        this.requestWrapper = from.requestWrapper;
        this.requiredNetworkType = from.requiredNetworkType;
        this.requiresBatteryNotLow = from.requiresBatteryNotLow;
        this.requiresStorageNotLow = from.requiresStorageNotLow;
        this.contentUriTriggers = from.contentUriTriggers;
        this.contentTriggerUpdateDelayMillis = from.contentTriggerUpdateDelayMillis;
        this.contentTriggerMaxDelayMillis = from.contentTriggerMaxDelayMillis;
    }

    public Constraints() {
        this.requestWrapper = new network.NetworkRequestHolder(null);
        this.requiredNetworkType = NetworkRequirement.NOT_REQUIRED;
        this.requiresCharging = false;
        this.requiresDeviceIdle = false;
        this.requiresBatteryNotLow = false;
        this.requiresStorageNotLow = false;
        // Both delays default to -1, which hashCode folds to 0.
        this.contentTriggerUpdateDelayMillis = -1L;
        this.contentTriggerMaxDelayMillis = -1L;
        this.contentUriTriggers = Collections.emptySet();
    }
    
    public Constraints(network.NetworkRequestHolder requestWrapper, NetworkRequirement networkType, boolean charging,
                boolean deviceIdle, boolean batteryNotLow, boolean storageNotLow,
                long updateDelay, long maxDelay, Set triggers) {
        this.requestWrapper = requestWrapper;
        this.requiredNetworkType = networkType;
        this.requiresCharging = charging;
        this.requiresDeviceIdle = deviceIdle;
        this.requiresBatteryNotLow = batteryNotLow;
        this.requiresStorageNotLow = storageNotLow;
        this.contentTriggerUpdateDelayMillis = updateDelay;
        this.contentTriggerMaxDelayMillis = maxDelay;
        this.contentUriTriggers = triggers;
    }

    /**
     * Returns null when the holder was built with null, as in the defaults.
     */
    public final NetworkRequest getNetworkRequest() {
        return (NetworkRequest) this.requestWrapper.request;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Requires the exact same class, so an object of any other type never compares equal.
        if (other == null || !Constraints.class.equals(other.getClass())) {
            return false;
        }
        Constraints otherConstraints = (Constraints) other;
        if (requiresCharging != otherConstraints.requiresCharging) return false;
        if (requiresDeviceIdle != otherConstraints.requiresDeviceIdle) return false;
        if (requiresBatteryNotLow != otherConstraints.requiresBatteryNotLow) return false;
        if (requiresStorageNotLow != otherConstraints.requiresStorageNotLow) return false;
        if (contentTriggerUpdateDelayMillis != otherConstraints.contentTriggerUpdateDelayMillis) return false;
        if (contentTriggerMaxDelayMillis != otherConstraints.contentTriggerMaxDelayMillis) return false;
        // Objects.equals treats two null network requests as equal.
        if (!Objects.equals(getNetworkRequest(), otherConstraints.getNetworkRequest())) return false;
        if (requiredNetworkType != otherConstraints.requiredNetworkType) return false;
        return Objects.equals(contentUriTriggers, otherConstraints.contentUriTriggers);
    }

    @Override
    public int hashCode() {
        // Combines the fields with a multiplier of 31 in a fixed order. Every field that equals
        // compares also feeds the hash, so equal objects hash alike.
        int hash = (requiredNetworkType.hashCode() * 31 + (requiresCharging ? 1 : 0)) * 31
                + (requiresDeviceIdle ? 1 : 0);
        hash = hash * 31 + (requiresBatteryNotLow ? 1 : 0);
        hash = hash * 31 + (requiresStorageNotLow ? 1 : 0);
        long updateDelay = contentTriggerUpdateDelayMillis;
        // Folds the 64-bit value into 32 bits by XOR of its two halves. For -1, 0xFFFFFFFFFFFFFFFF
        // ^ 0x00000000FFFFFFFF gives 0xFFFFFFFF00000000, whose low 32 bits are 0.
        hash = hash * 31 + (int) (updateDelay ^ (updateDelay >>> 32));
        long maxDelay = contentTriggerMaxDelayMillis;
        hash = hash * 31 + (int) (maxDelay ^ (maxDelay >>> 32));
        hash = hash + contentUriTriggers.hashCode();
        hash = hash * 31;
        NetworkRequest network = getNetworkRequest();
        // A null request adds nothing, which matches equals treating two nulls as equal.
        if (network != null) {
            hash += network.hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        // The network request itself is not part of this text.
        StringBuilder sb = new StringBuilder("Constraints{requiredNetworkType=");
        sb.append(requiredNetworkType);
        sb.append(", requiresCharging=");
        sb.append(requiresCharging);
        sb.append(", requiresDeviceIdle=");
        sb.append(requiresDeviceIdle);
        sb.append(", requiresBatteryNotLow=");
        sb.append(requiresBatteryNotLow);
        sb.append(", requiresStorageNotLow=");
        sb.append(requiresStorageNotLow);
        sb.append(", contentTriggerUpdateDelayMillis=");
        sb.append(contentTriggerUpdateDelayMillis);
        sb.append(", contentTriggerMaxDelayMillis=");
        sb.append(contentTriggerMaxDelayMillis);
        sb.append(", contentUriTriggers=");
        sb.append(contentUriTriggers);
        sb.append(", }");
        return sb.toString();
    }
}
