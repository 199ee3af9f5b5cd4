/* Stand-in for Minecraft's ResourceLocation: a namespaced id "namespace:path". */
package net.minecraft.resources;

import java.util.Objects;

/**
 * Checks namespace and path when built, and uses the minecraft namespace when the text has no
 * colon before its path; the try methods give null instead of throwing.
 */
public class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!isValidNamespace(namespace) || !isValidPath(path)) {
            // This stub throws one message for a bad namespace or path, while Minecraft's message
            // names which part failed.
            throw new ResourceLocationException("Non [a-z0-9_.-] character in location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String location) {
        this(namespaceOf(location), pathOf(location));
    }

    private static String namespaceOf(String location) {
        int colon = location.indexOf(':');
        return colon > 0 ? location.substring(0, colon) : DEFAULT_NAMESPACE;
    }

    private static String pathOf(String location) {
        int colon = location.indexOf(':');
        return colon >= 0 ? location.substring(colon + 1) : location;
    }

    /** tryParse: the location, or null when the text is not a valid one. */
    public static ResourceLocation m_135820_(String location) {
        if (location == null) {
            return null;
        }
        try {
            return new ResourceLocation(location);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    /** tryBuild. */
    public static ResourceLocation m_214293_(String namespace, String path) {
        return isValidNamespace(namespace) && isValidPath(path) ? new ResourceLocation(namespace, path) : null;
    }

    public static boolean isValidNamespace(String namespace) {
        return namespace != null && namespace.chars().allMatch(c -> c == '_' || c == '-' || c == '.'
                || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'));
    }

    public static boolean isValidPath(String path) {
        return path != null && path.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c == '/'
                || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'));
    }

    /** getPath. */
    public String m_135815_() {
        return path;
    }

    /** getNamespace. */
    public String m_135827_() {
        return namespace;
    }

    /** withPath. */
    public ResourceLocation m_247266_(String newPath) {
        return new ResourceLocation(namespace, newPath);
    }

    /** toLanguageKey. */
    public String m_214298_() {
        return namespace + "." + path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int c = path.compareTo(other.path);
        return c != 0 ? c : namespace.compareTo(other.namespace);
    }
}
