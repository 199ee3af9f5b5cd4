/* Stand-in for Minecraft's Resource: one file found in a pack, opened on demand. */
package net.minecraft.server.packs.resources;

import net.minecraft.server.packs.PackResources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Unlike Minecraft's Resource, this stub keeps no metadata supplier, so a resource's .mcmeta
 * cannot be read.
 */
public class Resource {
    private final PackResources source;
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(PackResources source, IoSupplier<InputStream> streamSupplier) {
        this.source = source;
        this.streamSupplier = streamSupplier;
    }

    /** source. */
    public PackResources m_247173_() {
        return source;
    }

    /** sourcePackId. */
    public String m_215506_() {
        return source.m_5542_();
    }

    /** open. */
    public InputStream m_215507_() throws IOException {
        return streamSupplier.m_247737_();
    }

    /** openAsReader. */
    public BufferedReader m_215508_() throws IOException {
        return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8));
    }
}
