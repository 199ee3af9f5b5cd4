/* Stand-in for KubeJS's KubeJSPlugins: finds each mod's plugin through its kubejs.plugins.txt and constructs it. */
package dev.latvian.mods.kubejs.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;

import dev.latvian.mods.kubejs.KubeJSPlugin;
import net.minecraftforge.fml.ModList;

public final class KubeJSPlugins {
    private static final List<KubeJSPlugin> LIST = new ArrayList<>();

    private KubeJSPlugins() {
    }

    /**
     * Reads every kubejs.plugins.txt on the class path: one plugin class a line, optionally followed by
     * the mod ids it needs ('#' starts a comment). Replaces the plugins loaded before.
     */
    public static synchronized List<KubeJSPlugin> load() {
        LIST.clear();
        try {
            Enumeration<URL> files = Thread.currentThread().getContextClassLoader().getResources("kubejs.plugins.txt");
            while (files.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        load(line);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return getAll();
    }

    private static void load(String line) {
        int comment = line.indexOf('#');
        String[] parts = (comment < 0 ? line : line.substring(0, comment)).trim().split("\\s+");
        if (parts[0].isEmpty()) {
            return;
        }
        for (int i = 1; i < parts.length; i++) {
            if (!ModList.get().isLoaded(parts[i])) {
                return;
            }
        }
        try {
            // A plugin class that can't be found or constructed throws here and ends the whole
            // load; KubeJS logs the failure and goes on with the remaining plugins.
            Class<?> type = Class.forName(parts[0], true, Thread.currentThread().getContextClassLoader());
            LIST.add((KubeJSPlugin) type.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't construct KubeJS plugin " + parts[0], e);
        }
    }

    public static synchronized List<KubeJSPlugin> getAll() {
        return Collections.unmodifiableList(new ArrayList<>(LIST));
    }

    public static void forEachPlugin(Consumer<KubeJSPlugin> callback) {
        getAll().forEach(callback);
    }
}
