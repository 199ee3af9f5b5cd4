/* Stand-in for Minecraft's Pack: an entry of a pack repository that opens its PackResources on demand. */
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class Pack {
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

    /** readMetaAndCreate (pack metadata isn't modelled here, so every pack is created). */
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources,
                                 PackType type, Position position, PackSource source) {
        return new Pack(id, title, required, resources, position, false, source);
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

    public enum Position {
        TOP,
        BOTTOM
    }
}
