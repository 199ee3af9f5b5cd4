/* Stand-in for Minecraft's PathPackResources: a pack read from a folder (<root>/data or assets/<namespace>/<path>). */
package net.minecraft.server.packs;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Resolves the type folder, namespace and path under the root, and opens a file only if it is a
 * regular file; listing walks the start folder in sorted order.
 */
public class PathPackResources extends AbstractPackResources {
    private final Path root;

    public PathPackResources(String name, Path root, boolean isBuiltin) {
        super(name, isBuiltin);
        this.root = root;
    }

    private static IoSupplier<InputStream> open(Path file) {
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public IoSupplier<InputStream> m_8017_(String... path) {
        Path file = root;
        for (String part : path) {
            file = file.resolve(part);
        }
        return open(file);
    }

    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        return open(root.resolve(type.m_10305_()).resolve(location.m_135827_()).resolve(location.m_135815_()));
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        Path nsRoot = root.resolve(type.m_10305_()).resolve(namespace);
        Path start = nsRoot.resolve(path);
        if (!Files.isDirectory(start)) {
            return;
        }
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(start)) {
            walk.filter(Files::isRegularFile).sorted().forEach(files::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Path file : files) {
            String rel = nsRoot.relativize(file).toString().replace('\\', '/');
            ResourceLocation id = ResourceLocation.m_214293_(namespace, rel);
            if (id != null) {
                output.accept(id, () -> Files.newInputStream(file));
            }
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        Set<String> namespaces = new HashSet<>();
        Path dir = root.resolve(type.m_10305_());
        if (Files.isDirectory(dir)) {
            try (Stream<Path> list = Files.list(dir)) {
                // Every folder name counts as a namespace here, unlike Minecraft, which skips
                // names that are not valid namespaces and warns about them.
                list.filter(Files::isDirectory).forEach(p -> namespaces.add(p.getFileName().toString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return namespaces;
    }

    @Override
    public void close() {
    }
}
