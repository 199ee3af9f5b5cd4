/* Stand-in for Minecraft's Pack: an entry of a pack repository that opens its PackResources on demand. */
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.world.flag.FeatureFlagSet;
import org.slf4j.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Keeps an id, title and placement settings, and opens the pack's resources through the supplier
 * on each call; readMetaAndCreate opens them once to read pack.mcmeta, then closes them.
 */
public class Pack {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final String id;
    private final Component title;
    private final boolean required;
    private final ResourcesSupplier resources;
    private final Position defaultPosition;
    private final boolean fixedPosition;
    private final PackSource packSource;

    private Pack(String id, Component title, boolean required, ResourcesSupplier resources,
                 Position defaultPosition, boolean fixedPosition, PackSource packSource) {
        this.id = id;
        this.title = title;
        this.required = required;
        this.resources = resources;
        this.defaultPosition = defaultPosition;
        this.fixedPosition = fixedPosition;
        this.packSource = packSource;
    }

    /** readMetaAndCreate: the info is read from the pack's root pack.mcmeta; null (and a warning) without one. */
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources,
                                 PackType type, Position position, PackSource source) {
        Info info;
        try (PackResources pack = resources.m_247679_(id)) {
            IoSupplier<InputStream> meta = pack.m_8017_("pack.mcmeta");
            if (meta == null) {
                LOGGER.warn("Missing metadata in pack {}", id);
                return null;
            }
            try (Reader reader = new InputStreamReader(meta.m_247737_(), StandardCharsets.UTF_8)) {
                JsonObject section = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("pack");
                info = new Info(Component.Serializer.m_130691_(section.get("description")),
                        section.get("pack_format").getAsInt(), FeatureFlagSet.m_246902_());
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to read pack metadata of {}", id, e);
            return null;
        }
        return m_245512_(id, title, required, resources, info, type, position, false, source);
    }

    /** create: a pack with the info given. */
    public static Pack m_245512_(String id, Component title, boolean required, ResourcesSupplier resources, Info info,
                                 PackType type, Position position, boolean fixedPosition, PackSource source) {
        // This stub drops the info and type arguments and keeps no description or format, unlike
        // Minecraft's Pack, which stores the info and judges compatibility from the format.
        return new Pack(id, title, required, resources, position, fixedPosition, source);
    }

    /** getId. */
    public String m_10446_() {
        return id;
    }

    /** getTitle. */
    public Component m_10429_() {
        return title;
    }

    /** open. */
    public PackResources m_10445_() {
        return resources.m_247679_(id);
    }

    /** isRequired. */
    public boolean m_10449_() {
        return required;
    }

    /** isFixedPosition. */
    public boolean m_10450_() {
        return fixedPosition;
    }

    /** getDefaultPosition. */
    public Position m_10451_() {
        return defaultPosition;
    }

    /** getPackSource. */
    public PackSource m_10453_() {
        return packSource;
    }

    @FunctionalInterface
    public interface ResourcesSupplier {
        /** open. */
        PackResources m_247679_(String id);
    }

    /** The pack's description, format and requested features. */
    public record Info(Component description, int format, FeatureFlagSet requestedFeatures) {
    }

    public enum Position {
        TOP,
        BOTTOM
    }
}
