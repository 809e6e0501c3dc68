package work;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import keydata.KeyDataInfo;

/**
 * The two constructors leave different shapes. One puts a core.WorkSpec in workSpec and a
 * one-element name set in primitiveClass; the other puts an unmodifiable factory map in workSpec.
 * getPrimitive works only after the factory constructor, and build only after the Class-only one.
 */
public abstract class KeyTypeManager {

    public Object workSpec;
    
    public Serializable typeId;
    public final Serializable primitiveClass;

    public KeyTypeManager(Class tag) {
        // This random UUID becomes both typeId and the spec id; build replaces both with a fresh
        // one.
        UUID uuid = UUID.randomUUID();
        uuid.getClass();
        this.typeId = uuid;
        this.workSpec = new core.WorkSpec(
                Objects.requireNonNull(((UUID) this.typeId).toString()), 
                null, 
                tag.getName(), 
                null, null, null, 
                0L, 0L, 0L, 
                null, 
                0, null, 
                0L, 0L, 0L, 0L, 
                false, null, 
                0, 0L, 0, 0, 
                null, null, 
                33554426
        );
        // Here primitiveClass holds a set containing the class name, not a Class.
        String tagName = tag.getName();
        String[] elementsArray = new String[] {tagName};
        LinkedHashSet elementSet = new LinkedHashSet(collections.CollectionUtils.mapCapacity(elementsArray.length));
        elementSet.add(elementsArray[0]);
        this.primitiveClass = (Serializable) elementSet;
    }

    public abstract String getTypeUrl();

    public abstract WorkRequest createWorkRequest();

    public abstract keys.registry.KeyManager getKeyFormat();

    public abstract KeyDataInfo getKeyData();

    public abstract com.google.crypto.tink.shaded.protobuf.MessageLite parseKey(com.google.crypto.tink.shaded.protobuf.ByteString serializedKey)
            throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

    public abstract void validateKey(com.google.crypto.tink.shaded.protobuf.MessageLite workerParams) throws GeneralSecurityException;

    public int getVersion() {
        return 1;
    }

    /**
     * Looks up the factory for the requested class; an unregistered class throws
     * IllegalArgumentException naming it.
     */
    public Object getPrimitive(com.google.crypto.tink.shaded.protobuf.MessageLite precondition, Class errorMessage) throws GeneralSecurityException {
        primitives.PrimitiveFactory byteProtoFieldMask = (primitives.PrimitiveFactory) ((Map) this.workSpec).get(errorMessage);
        if (byteProtoFieldMask == null) {
            throw new IllegalArgumentException("Requested primitive class " + errorMessage.getCanonicalName() + " not supported.");
        }
        return byteProtoFieldMask.create(precondition);
    }

    public KeyTypeManager(Class tag, primitives.PrimitiveFactory... extensionRegistryArray) {
        this.typeId = tag;
        HashMap badFields = new HashMap();
        // A duplicate primitive class goes to Checks.fail. throw null is reached only if that call
        // returns, and then raises NullPointerException.
        for (primitives.PrimitiveFactory extensionRegistry : extensionRegistryArray) {
            boolean containsField = badFields.containsKey(extensionRegistry.primitiveClass);
            Class field = extensionRegistry.primitiveClass;
            if (containsField) {
                StringBuilder message = new StringBuilder("KeyTypeManager constructed with duplicate factories for primitive ");
                errors.Checks.fail(Messages.appendClass(message, field));
                throw null;
            }
            badFields.put(field, extensionRegistry);
        }
        // The first factory's class becomes the default primitive; with no factories it is
        // Void.class.
        if (extensionRegistryArray.length > 0) {
            this.primitiveClass = extensionRegistryArray[0].primitiveClass;
        } else {
            this.primitiveClass = Void.class;
        }
        this.workSpec = Collections.unmodifiableMap(badFields);
    }

    public WorkRequest build() {
        // createWorkRequest runs first, so it sees the spec before the name is defaulted and
        // before the id is replaced.
        WorkRequest spec = this.createWorkRequest();
        Constraints validateKey = ((core.WorkSpec) this.workSpec).constraints;
        // Only triggers, battery-not-low, charging and device-idle count; network and storage
        // constraints are allowed for expedited work.
        boolean requirement = false;
        if (!validateKey.contentUriTriggers.isEmpty() || validateKey.requiresBatteryNotLow || validateKey.requiresCharging || validateKey.requiresDeviceIdle) {
            requirement = true;
        }
        core.WorkSpec inputValidator = (core.WorkSpec) this.workSpec;
        if (inputValidator.expedited) {
            if (requirement) {
                // If Checks.fail returns, build returns null instead of a request.
                errors.Checks.fail("Expedited jobs only support network and storage constraints");
                return null;
            }
            if (inputValidator.initialDelay > 0L) {
                errors.Checks.fail("Expedited jobs cannot be delayed");
                return null;
            }
        }
        String workName = inputValidator.workName;
        if (workName == null) {
            // Without an explicit name, the last dot-separated part of the class name is used
            String tagList = inputValidator.workerClassName;
            // The worker class name is split on "." and the last piece is kept, e.g.
            // "com.example.SyncWorker" gives "SyncWorker". A name without dots is kept whole.
            String[] tempSegments = new String[] {"."};
            tagList.getClass();
            String pattern = tempSegments[0];
            List tagComponents;
            if (pattern.length() == 0) {
                List asList = Arrays.asList(tempSegments);
                asList.getClass();
                text.DelimiterSearch range = new text.DelimiterSearch(0, asList);
                sequences.DelimitedSequence cycleIterator = new sequences.DelimitedSequence(tagList, range);
                sequences.SequenceIterable head = new sequences.SequenceIterable(cycleIterator);
                int maxIterations = collections.Iterables.sizeOrDefault(head);
                ArrayList list = new ArrayList(maxIterations);
                tagComponents = list;
                Iterator rangeIterator = head.iterator();
                while (true) {
                    text.RangeIterator rangeCursor = (text.RangeIterator) rangeIterator;
                    if (!rangeCursor.hasNext()) {
                        break;
                    }
                    ranges.IndexRange kRange = (ranges.IndexRange) rangeCursor.next();
                    kRange.getClass();
                    String subSub = tagList.subSequence(kRange.first, kRange.last + 1).toString();
                    list.add(subSub);
                }
            } else {
                int firstEnd = text.StringUtils.indexOf(tagList, pattern, 0, false);
                if (firstEnd != -1) {
                    ArrayList subseq = new ArrayList(10);
                    int head = 0;
                    do {
                        String subString = tagList.subSequence(head, firstEnd).toString();
                        subseq.add(subString);
                        // head moves past the delimiter, so "a.b" yields "a" then "b", and a
                        // trailing dot yields an empty last piece.
                        head = pattern.length() + firstEnd;
                        firstEnd = text.StringUtils.indexOf(tagList, pattern, head, false);
                    } while (firstEnd != -1);
                    String lastSub = tagList.subSequence(head, tagList.length()).toString();
                    subseq.add(lastSub);
                    tagComponents = subseq;
                } else {
                    String singleSub = tagList.toString();
                    tagComponents = Arrays.asList(singleSub);
                }
            }
            String working = tagComponents
                    .size() == 1 ? (String) tagComponents.get(0) : (String) collections.ListUtils.last(tagComponents);
            // Names over 127 characters go through StringUtils.truncate; an explicit name gets the
            // same limit below.
            if (working.length() > 127) {
                String truncated = text.StringUtils.truncate(working);
                (((core.WorkSpec) this.workSpec)).workName = truncated;
            } else {
                (((core.WorkSpec) this.workSpec)).workName = working;
            }
        } else if (workName.length() > 127) {
            String truncated = text.StringUtils.truncate(workName);
            (((core.WorkSpec) this.workSpec)).workName = truncated;
        }
        // Each build draws a new UUID, so specs built in turn from one manager never share an id.
        UUID uuid = UUID.randomUUID();
        uuid.getClass();
        this.typeId = uuid;
        String stringId = uuid.toString();
        stringId.getClass();
        core.WorkSpec workMetadata = (core.WorkSpec) this.workSpec;
        workMetadata.getClass();
        String data = workMetadata.workerClassName;
        WorkStatus status = workMetadata.status;
        String kClass = workMetadata.inputMergerClassName;
        WorkData emptyData = WorkData.EMPTY;
        // Data and constraints are copied, so the spec kept for the next build does not share them
        // with earlier ones.
        WorkData inputData = new WorkData(workMetadata.inputData);
        WorkData outputData = new WorkData(workMetadata.outputData);
        long delay = workMetadata.initialDelay;
        long startTime = workMetadata.startTime;
        long completionTime = workMetadata.completionTime;
        Constraints constraints = new Constraints(workMetadata.constraints);
        int attemptCount = workMetadata.attemptCount;
        RetryPolicy attemptStrategy = workMetadata.attemptStrategy;
        long lastAttemptTime = workMetadata.lastAttemptTime;
        long scheduledTime = workMetadata.scheduledTime;
        long endTime = workMetadata.endTime;
        long lostLeaseTime = workMetadata.lostLeaseTime;
        boolean isPeriodic = workMetadata.expedited;
        SchedulePolicy scheduleStrategy = workMetadata.scheduleStrategy;
        int stopReason = workMetadata.stopReason;
        long initialDelay = workMetadata.nextScheduleTime;
        int runAttempts = workMetadata.runAttempts;
        int generation = workMetadata.generation;
        String expression = workMetadata.workName;
        Boolean debugTag = workMetadata.debugTag;
        // Arguments are positional: isPeriodic carries the expedited flag and initialDelay carries
        // nextScheduleTime.
        this.workSpec = new core.WorkSpec(stringId, status, data, kClass, inputData, outputData, delay, startTime, completionTime, constraints, 
                attemptCount, attemptStrategy, lastAttemptTime, scheduledTime, endTime, lostLeaseTime, isPeriodic, scheduleStrategy, 
                stopReason, initialDelay, runAttempts, generation, expression, debugTag, 524288);
        return spec;
    }
}
