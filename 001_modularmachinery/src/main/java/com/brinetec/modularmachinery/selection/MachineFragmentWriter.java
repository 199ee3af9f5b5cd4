/*
 * Builds a filesystem-friendly, timestamped export name and writes JSON to it without replacing
 * any existing file. A name from fileNameFor always passes the pattern check in write, because the
 * lowercased player name, the timestamp digits and separators, and ".json" use only allowed
 * characters. On a name clash, write retries with numbered suffixes.
 */
package com.brinetec.modularmachinery.selection;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Writes exported machine JSON fragments without overwriting existing files. */
public final class MachineFragmentWriter {
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss", Locale.ROOT);

    private MachineFragmentWriter() {
    }

    public static String fileNameFor(String playerName, LocalDateTime time) {
        // Any character outside lowercase letters, digits, underscore, dot and dash becomes an
        // underscore, so "Steve Q" gives "steve_q".
        String safeName = playerName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        return "machine-" + safeName + "-" + TIMESTAMP.format(time) + ".json";
    }

    public static Path write(Path directory, String fileName, String json) throws IOException {
        // Uppercase letters, slashes, spaces and other extensions are rejected before any
        // directory is created. The pattern also guarantees a '.' for the suffix logic below.
        if (!fileName.matches("[a-z0-9_.-]+\\.(json|js)")) {
            throw new IOException("Invalid export file name: " + fileName);
        }
        Files.createDirectories(directory);
        // The loop has no exit condition; it ends only by returning a written path or by
        // rethrowing a non-collision error.
        for (int collision = 0; ; collision++) {
            // The counter goes before the extension, so "a.json" becomes "a_1.json", then
            // "a_2.json".
            String candidate = collision == 0
                    ? fileName
                    : fileName.substring(0, fileName.lastIndexOf('.')) + "_" + collision
                    + fileName.substring(fileName.lastIndexOf('.'));
            Path target = directory.resolve(candidate);
            // CREATE_NEW makes the existence check and the creation one atomic step, so an
            // existing file raises FileAlreadyExistsException instead of being truncated.
            try (OutputStream stream = Files.newOutputStream(target,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                stream.write(json.getBytes(StandardCharsets.UTF_8));
                return target;
            } catch (FileAlreadyExistsException retry) {
                // Never overwrite an existing file; try the next numbered name.
            } catch (IOException error) {
                try {
                    // Removes the partly written target so a failed export leaves no truncated
                    // file. A failure during cleanup is attached to the original error rather than
                    // replacing it.
                    Files.deleteIfExists(target);
                } catch (IOException cleanup) {
                    error.addSuppressed(cleanup);
                }
                throw error;
            }
        }
    }
}
