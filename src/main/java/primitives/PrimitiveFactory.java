package primitives;

import java.security.GeneralSecurityException;

import com.google.crypto.tink.shaded.protobuf.MessageLite;

// Makes the primitive of one class from a key.
public abstract class PrimitiveFactory {
    public final Class primitiveClass;

    public PrimitiveFactory(Class primitiveClass) {
        this.primitiveClass = primitiveClass;
    }

    public abstract Object create(MessageLite key) throws GeneralSecurityException;
}
