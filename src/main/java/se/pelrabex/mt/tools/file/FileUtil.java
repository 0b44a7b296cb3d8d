package se.pelrabex.mt.tools.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File operations on whole directories.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Copies the contents of source into target, creating target when missing and replacing files
     * that already exist there.
     */
    public static void copyOverwriteDirectory(File source, File target) throws IOException {
        Path from = source.toPath();
        Path to = target.toPath();
        List<Path> paths;
        try (Stream<Path> stream = Files.walk(from)) {
            paths = stream.collect(Collectors.toList());
        }
        for (Path path : paths) {
            Path dest = to.resolve(from.relativize(path).toString());
            if (Files.isDirectory(path)) {
                Files.createDirectories(dest);
            } else {
                Files.copy(path, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void deltree(File file) throws IOException {
        List<Path> paths;
        try (Stream<Path> stream = Files.walk(file.toPath())) {
            paths = stream.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path path : paths) {
            Files.delete(path);
        }
    }
}
