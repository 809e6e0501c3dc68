/*
 * Holds one of two setups, depending on which constructor ran. Built from a worker class, it keeps
 * a random UUID in typeId, a WorkSpec in workSpec and a one-element set holding the class name in
 * primitiveClass. build() then validates that spec, fills in a work name and replaces both the id
 * and the spec. Built from a key class and primitive factories, it keeps the key class in typeId
 * and an unmodifiable map from primitive class to factory in workSpec, which getPrimitive
 * consults. Each method casts workSpec to its own expected type, so build() needs the first
 * constructor and getPrimitive needs the second.
 */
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

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.MessageLite;

import collections.CollectionUtils;
import collections.Iterables;
import collections.ListUtils;
import core.WorkSpec;
import errors.Checks;
import keydata.KeyDataInfo;
import keys.registry.KeyManager;
import primitives.PrimitiveFactory;
import ranges.IndexRange;
import sequences.DelimitedSequence;
import sequences.SequenceIterable;
import text.DelimiterSearch;
import text.RangeIterator;
import text.StringUtils;

public abstract class KeyTypeManager {

    /**
     * Holds a WorkSpec or a Map of factories, depending on the constructor.
     */
    public Object workSpec;
    
    /**
     * Holds a random UUID, renewed by each build(), or the key class.
     */
    public Serializable typeId;
    /**
     * Holds a set containing the worker class name, the first factory's primitive class, or
     * Void.class when no factory was given.
     */
    public final Serializable primitiveClass;

    public KeyTypeManager(Class workerClass) {
        UUID uuid = UUID.randomUUID();
        this.typeId = uuid;
        // Only the id and the worker class name are given here. The other arguments are null or
        // zero.
        this.workSpec = new WorkSpec(
                Objects.requireNonNull(((UUID) this.typeId).toString()), 
                null, 
                workerClass.getName(), 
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
        String tagName = workerClass.getName();
        String[] elementsArray = new String[] {tagName};
        // Sized by mapCapacity for a single element. LinkedHashSet keeps insertion order.
        LinkedHashSet elementSet = new LinkedHashSet(CollectionUtils.mapCapacity(elementsArray.length));
        elementSet.add(elementsArray[0]);
        this.primitiveClass = (Serializable) elementSet;
    }

    public abstract String getTypeUrl();

    public abstract WorkRequest createWorkRequest();

    public abstract KeyManager getKeyFormat();

    public abstract KeyDataInfo getKeyData();

    public abstract MessageLite parseKey(ByteString serializedKey)
            throws InvalidProtocolBufferException;

    public abstract void validateKey(MessageLite key) throws GeneralSecurityException;

    /**
     * Returns 1 unless a subclass overrides it.
     */
    public int getVersion() {
        return 1;
    }

    public Object getPrimitive(MessageLite key, Class requestedClass) throws GeneralSecurityException {
        // Looks up the factory keyed by exactly the requested class. This needs the factory
        // constructor, whose workSpec is a Map.
        PrimitiveFactory factory = (PrimitiveFactory) ((Map) this.workSpec).get(requestedClass);
        if (factory == null) {
            throw new IllegalArgumentException("Requested primitive class " + requestedClass.getCanonicalName() + " not supported.");
        }
        return factory.create(key);
    }

    public KeyTypeManager(Class keyClass, PrimitiveFactory... factories) {
        this.typeId = keyClass;
        HashMap factoriesByClass = new HashMap();
        for (PrimitiveFactory factory : factories) {
            // A second factory for the same primitive class fails construction through Checks.fail
            // instead of replacing the first factory.
            boolean duplicate = factoriesByClass.containsKey(factory.primitiveClass);
            Class primitive = factory.primitiveClass;
            if (duplicate) {
                StringBuilder message = new StringBuilder("KeyTypeManager constructed with duplicate factories for primitive ");
                Checks.fail(Messages.appendClass(message, primitive));
                throw null;
            }
            factoriesByClass.put(primitive, factory);
        }
        // The first factory given decides primitiveClass. With no factories it is Void.class.
        if (factories.length > 0) {
            this.primitiveClass = factories[0].primitiveClass;
        } else {
            this.primitiveClass = Void.class;
        }
        // Wrapped read-only, so the factory lookup cannot be changed after construction.
        this.workSpec = Collections.unmodifiableMap(factoriesByClass);
    }

    public WorkRequest build() {
        // The request is created before the checks and before typeId and workSpec are replaced
        // below, so it sees the state as it was when build() was called.
        WorkRequest request = this.createWorkRequest();
        Constraints specConstraints = ((WorkSpec) this.workSpec).constraints;
        boolean deviceConstraint = false;
        // Content URI triggers, battery, charging and idle count as device constraints. Network
        // type and storage are not part of this check.
        if (!specConstraints.contentUriTriggers.isEmpty() || specConstraints.requiresBatteryNotLow || specConstraints.requiresCharging || specConstraints.requiresDeviceIdle) {
            deviceConstraint = true;
        }
        WorkSpec spec = (WorkSpec) this.workSpec;
        // Expedited work must have no device constraint and no positive initial delay. Either
        // failure goes to Checks.fail, and build returns null if that call returns.
        if (spec.expedited) {
            if (deviceConstraint) {
                Checks.fail("Expedited jobs only support network and storage constraints");
                return null;
            }
            if (spec.initialDelay > 0L) {
                Checks.fail("Expedited jobs cannot be delayed");
                return null;
            }
        }
        String workName = spec.workName;
        if (workName == null) {
            // Without an explicit name, the last dot-separated part of the class name is used
            String className = spec.workerClassName;
            String[] delimiters = new String[] {"."};
            className.getClass();
            String delimiter = delimiters[0];
            List parts;
            if (delimiter.length() == 0) {
                List delimiterList = Arrays.asList(delimiters);
                DelimiterSearch search = new DelimiterSearch(0, delimiterList);
                DelimitedSequence pieces = new DelimitedSequence(className, search);
                SequenceIterable pieceRanges = new SequenceIterable(pieces);
                int capacity = Iterables.sizeOrDefault(pieceRanges);
                ArrayList list = new ArrayList(capacity);
                parts = list;
                Iterator rangeIterator = pieceRanges.iterator();
                while (true) {
                    RangeIterator rangeCursor = (RangeIterator) rangeIterator;
                    if (!rangeCursor.hasNext()) {
                        break;
                    }
                    IndexRange range = (IndexRange) rangeCursor.next();
                    String part = className.subSequence(range.first, range.last + 1).toString();
                    list.add(part);
                }
            } else {
                // Splits on each "." from left to right. For com.example.MyWorker, the pieces are
                // com, example and MyWorker.
                int end = StringUtils.indexOf(className, delimiter, 0, false);
                if (end != -1) {
                    ArrayList pieces = new ArrayList(10);
                    int start = 0;
                    do {
                        String part = className.subSequence(start, end).toString();
                        pieces.add(part);
                        // start moves past the delimiter, so "a.b" yields "a" then "b", and a
                        // trailing dot yields an empty last piece.
                        start = delimiter.length() + end;
                        end = StringUtils.indexOf(className, delimiter, start, false);
                    } while (end != -1);
                    String lastPart = className.subSequence(start, className.length()).toString();
                    pieces.add(lastPart);
                    parts = pieces;
                } else {
                    // A name with no dot stays whole as the single piece.
                    String wholeName = className.toString();
                    parts = Arrays.asList(wholeName);
                }
            }
            // Takes the last piece as the name, so com.example.MyWorker yields MyWorker.
            String simpleName = parts
                    .size() == 1 ? (String) parts.get(0) : (String) ListUtils.last(parts);
            // A derived name longer than 127 characters is shortened by StringUtils.truncate. An
            // explicit name of that length is shortened the same way in the else branch.
            if (simpleName.length() > 127) {
                spec.workName = StringUtils.truncate(simpleName);
            } else {
                spec.workName = simpleName;
            }
        } else if (workName.length() > 127) {
            spec.workName = StringUtils.truncate(workName);
        }
        // A fresh UUID and a rebuilt WorkSpec replace the current ones, so the next build() starts
        // from a new id while keeping every other field.
        UUID uuid = UUID.randomUUID();
        this.typeId = uuid;
        String stringId = uuid.toString();
        String workerClassName = spec.workerClassName;
        WorkStatus status = spec.status;
        String inputMergerClassName = spec.inputMergerClassName;
        WorkData inputData = new WorkData(spec.inputData);
        WorkData outputData = new WorkData(spec.outputData);
        long initialDelay = spec.initialDelay;
        long startTime = spec.startTime;
        long completionTime = spec.completionTime;
        // Makes a new Constraints object, though its trigger set and request holder are still
        // shared with the old spec.
        Constraints constraints = new Constraints(spec.constraints);
        int attemptCount = spec.attemptCount;
        RetryPolicy attemptStrategy = spec.attemptStrategy;
        long lastAttemptTime = spec.lastAttemptTime;
        long scheduledTime = spec.scheduledTime;
        long endTime = spec.endTime;
        long lostLeaseTime = spec.lostLeaseTime;
        boolean expedited = spec.expedited;
        SchedulePolicy scheduleStrategy = spec.scheduleStrategy;
        int stopReason = spec.stopReason;
        long nextScheduleTime = spec.nextScheduleTime;
        int runAttempts = spec.runAttempts;
        int generation = spec.generation;
        String name = spec.workName;
        Boolean debugTag = spec.debugTag;
        this.workSpec = new WorkSpec(stringId, status, workerClassName, inputMergerClassName, inputData, outputData, initialDelay, startTime, completionTime, constraints, 
                attemptCount, attemptStrategy, lastAttemptTime, scheduledTime, endTime, lostLeaseTime, expedited, scheduleStrategy, 
                stopReason, nextScheduleTime, runAttempts, generation, name, debugTag, 524288);
        return request;
    }
}
