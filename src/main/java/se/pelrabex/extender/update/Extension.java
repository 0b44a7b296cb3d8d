package se.pelrabex.extender.update;

import java.util.ArrayList;
import java.util.List;

/**
 * An extension: its bundle's symbolic name and version, and, for one the update server offers,
 * the name of its jar there.
 */
public class Extension {

    private final String name;
    private final Version version;
    private final String jar;

    public Extension(String name, Version version, String jar) {
        this.name = name;
        this.version = version;
        this.jar = jar;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }

    public String getJar() {
        return jar;
    }

    /**
     * A version such as 1.0.10, ordered by its numeric parts; a missing part counts as 0 and a
     * qualifier after the numbers is not compared.
     */
    public static class Version implements Comparable<Version> {

        private final String text;
        private final List<Integer> parts = new ArrayList<>();

        public Version(String text) {
            this.text = text;
            for (String part : text.split("\\.")) {
                if (!part.matches("\\d+")) {
                    break;
                }
                parts.add(Integer.parseInt(part));
            }
        }

        @Override
        public int compareTo(Version other) {
            for (int i = 0; i < Math.max(parts.size(), other.parts.size()); i++) {
                int difference = Integer.compare(part(i), other.part(i));
                if (difference != 0) {
                    return difference;
                }
            }
            return 0;
        }

        private int part(int index) {
            return index < parts.size() ? parts.get(index) : 0;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
