/*
 * Reads and writes whole texts as UTF-8, either from a file or by draining a Reader.
 */
package files;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileUtils {
    private FileUtils() {
    }

    public static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static String readText(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[8192];
        // The loop ends when read returns -1; the reader is not closed here, so the caller keeps
        // that job.
        for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
            builder.append(buffer, 0, read);
        }
        return builder.toString();
    }

    public static void writeText(File file, String text) throws IOException {
        // Files.write with no options creates the file or truncates an existing one.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
