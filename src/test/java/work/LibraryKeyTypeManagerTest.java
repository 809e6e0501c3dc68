/*
 * Checks two KeyTypeManager rules through a minimal subclass. build() names the work spec after
 * the part of the tag class's name that follows its last dot. The constructor rejects two
 * factories for the same primitive class with an IllegalArgumentException.
 */
package work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.MessageLite;

import java.util.LinkedHashSet;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import primitives.PrimitiveFactory;

@RunWith(RobolectricTestRunner.class)
public class LibraryKeyTypeManagerTest {
    static class Manager extends KeyTypeManager {
        Manager(Class tag) {
            super(tag);
        }

        Manager(Class tag, PrimitiveFactory... factories) {
            super(tag, factories);
        }

        @Override public String getTypeUrl() { return null; }
        @Override public WorkRequest createWorkRequest() {
            // Wraps the manager's current workSpec, cast to core.WorkSpec, with a fresh UUID and
            // an empty set.
            return new WorkRequestSpec(UUID.randomUUID(), (core.WorkSpec) workSpec, new LinkedHashSet());
        }
        @Override public keys.registry.KeyManager getKeyFormat() { return null; }
        @Override public keydata.KeyDataInfo getKeyData() { return null; }
        @Override public MessageLite parseKey(ByteString serializedKey) { return null; }
        @Override public void validateKey(MessageLite key) { }
    }

    static PrimitiveFactory factory(Class type) {
        return new PrimitiveFactory(type) {
            @Override public Object create(MessageLite key) { return null; }
        };
    }

    @Test
    public void buildNamesTheWorkAfterTheClassNamesLastPart() {
        Manager manager = new Manager(Manager.class);
        manager.build();
        // Class.getName() gives "work.LibraryKeyTypeManagerTest$Manager", and the part after the
        // last dot is the expected name, with the nested-class $ kept.
        assertEquals("LibraryKeyTypeManagerTest$Manager", ((core.WorkSpec) manager.workSpec).workName);
        Manager undotted = new Manager(int.class);
        undotted.build();
        // The name of int.class has no dot, so the whole name is kept.
        assertEquals("int", ((core.WorkSpec) undotted.workSpec).workName);
    }

    @Test
    public void duplicateFactoriesFail() {
        try {
            // Both factories are for String, so construction must throw; fail() runs only if it
            // does not.
            new Manager(String.class, factory(String.class), factory(String.class));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("KeyTypeManager constructed with duplicate factories for primitive java.lang.String", e.getMessage());
        }
    }
}
