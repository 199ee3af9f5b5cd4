/* Stand-in for Minecraft's Language: the en_us translations found under assets/<namespace>/lang/ on the classpath. */
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static volatile Language instance;

    private final Map<String, String> entries;

    public Language(Map<String, String> entries) {
        this.entries = Map.copyOf(entries);
    }

    /** getInstance: loaded from the classpath on first use. */
    public static Language m_128107_() {
        Language current = instance;
        // The instance is loaded lazily on the first call, under double-checked locking.
        // Minecraft's Language instead fills its instance once, when the class loads.
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = loadFromClasspath();
                }
                current = instance;
            }
        }
        return current;
    }

    /** inject: replaces the current language. */
    public static void m_128114_(Language language) {
        instance = language;
    }

    /** has. */
    public boolean m_6722_(String key) {
        return entries.containsKey(key);
    }

    /** getOrDefault: the translation, or the key. */
    public String m_6834_(String key) {
        return entries.getOrDefault(key, key);
    }

    /** getOrDefault(key, fallback). */
    public String m_118919_(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    private static Language loadFromClasspath() {
        Map<String, String> out = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Language.class.getClassLoader();
        }
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    Path dir = Paths.get(root.toURI());
                    try (Stream<Path> files = Files.list(dir)) {
                        for (Path ns : (Iterable<Path>) files::iterator) {
                            Path lang = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(lang)) {
                                try (InputStream in = Files.newInputStream(lang)) {
                                    read(in, out);
                                }
                            }
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        Enumeration<JarEntry> jarEntries = jar.entries();
                        while (jarEntries.hasMoreElements()) {
                            JarEntry entry = jarEntries.nextElement();
                            if (LANG_FILE.matcher(entry.getName()).matches()) {
                                try (InputStream in = jar.getInputStream(entry)) {
                                    read(in, out);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException | RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger(Language.class).warn("Could not read the language files", e);
        }
        return new Language(out);
    }

    private static void read(InputStream in, Map<String, String> out) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    // Values are stored exactly as written, and non-primitive values are skipped.
                    // Minecraft's loader rewrites %d and %f style placeholders to %s, and it
                    // rejects values that are not strings.
                    out.put(e.getKey(), e.getValue().getAsString());
                }
            }
        }
    }
}
