/* Stand-in for Minecraft's ResourceProvider: finds one resource by location. */
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

@FunctionalInterface
public interface ResourceProvider {
    /** getResource. */
    Optional<Resource> m_213713_(ResourceLocation location);

    /** getResourceOrThrow. */
    default Resource m_215593_(ResourceLocation location) throws FileNotFoundException {
        return m_213713_(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }

    /** open. */
    default InputStream m_215595_(ResourceLocation location) throws IOException {
        return m_215593_(location).m_215507_();
    }

    /** openAsReader. */
    default BufferedReader m_215597_(ResourceLocation location) throws IOException {
        return m_215593_(location).m_215508_();
    }
}
