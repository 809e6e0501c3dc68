package base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The state of a work operation; its subclasses name the states.
 */
public abstract class OperationState {
    public static long copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        long copied = 0L;
        for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
            output.write(buffer, 0, read);
            copied += read;
        }
        return copied;
    }
}
