/* Stand-in for Minecraft's PackResources: one resource or data pack that serves files by location. */
package net.minecraft.server.packs;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

public interface PackResources extends AutoCloseable {
    /** getRootResource: a file at the pack's top, e.g. pack.mcmeta; null if absent. */
    IoSupplier<InputStream> m_8017_(String... path);

    /** getResource: null if absent. */
    IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location);

    /** listResources: every file of the namespace whose path starts with the given folder. */
    void m_8031_(PackType type, String namespace, String path, ResourceOutput output);

    /** getNamespaces. */
    Set<String> m_5698_(PackType type);

    /** packId. */
    String m_5542_();

    /** isBuiltin. */
    default boolean m_246538_() {
        return false;
    }

    @Override
    void close();

    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }
}
