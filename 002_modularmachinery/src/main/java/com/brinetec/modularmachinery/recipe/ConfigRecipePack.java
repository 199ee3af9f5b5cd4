/*
 * Serves recipe files held in memory as a data pack under one fixed namespace. The constructor
 * fills a map from resource location to bytes once, from ConfigRecipes.readAll, and every lookup
 * and listing reads that map. Only server data is answered, and root-level lookups never are. Each
 * served stream wraps the stored array anew, so a file can be opened any number of times.
 */
package com.brinetec.modularmachinery.recipe;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.AbstractPackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * An in-memory data pack serving the recipes read by {@link ConfigRecipes#readAll()}. The files are
 * only ever served as {@link PackType#SERVER_DATA}; every other pack type answers nothing.
 *
 * <p>{@code close} is a no-op: nothing here holds a handle.
 */
public final class ConfigRecipePack extends AbstractPackResources {

    private static final String NAMESPACE = "modular_machinery_reborn";

    /**
     * Insertion order is kept, so listings report files in the order readAll returned them.
     */
    private final Map<ResourceLocation, byte[]> files = new LinkedHashMap<>();

    public ConfigRecipePack(String packId) {
        super(packId, true);
        files.putAll(ConfigRecipes.readAll());
    }

    // --- PackResources ---------------------------------------------------------------------------

    @Override
    public @Nullable IoSupplier<InputStream> m_8017_(String... path) {
        return null;
    }

    @Override
    public @Nullable IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        if (type != PackType.SERVER_DATA) {
            return null;
        }
        byte[] data = files.get(location);
        return data == null ? null : () -> new ByteArrayInputStream(data);
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, PackResources.ResourceOutput output) {
        if (type != PackType.SERVER_DATA || !NAMESPACE.equals(namespace)) {
            return;
        }
        for (Map.Entry<ResourceLocation, byte[]> entry : files.entrySet()) {
            // The filter is a plain string prefix on the location's path: path "recipes" matches
            // "recipes/a.json".
            if (!entry.getKey().m_135815_().startsWith(path)) {
                continue;
            }
            byte[] data = entry.getValue();
            output.accept(entry.getKey(), () -> new ByteArrayInputStream(data));
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        // Only the one namespace is reported, the same one the listing above accepts.
        return type == PackType.SERVER_DATA ? Set.of(NAMESPACE) : Set.of();
    }

    @Override
    public void close() {
        // Nothing is held.
    }
}
