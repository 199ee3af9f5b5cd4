/*
 * One machine as a pack author defines it: its id and names, its structure (a fixed pattern plus
 * dynamic patterns), the block and multiblock modifiers that change its recipes while present,
 * and how its controller looks. Values the author left out that come from the config (colour,
 * parallelism) are read from the config when asked, so a definition read before the config file
 * still follows it. Definitions read from JSON keep the JSON a client needs to rebuild them.
 */
package com.brinetec.modularmachinery.machine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.brinetec.modularmachinery.config.ModConfig;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public final class MachineDefinition {
    /** The whole block: the controller's default shape. */
    public static final AABB FULL_CONTROLLER_BOUNDING_BOX = new AABB(0, 0, 0, 1, 1, 1);

    private final ResourceLocation id;
    private final String localizedName;
    @Nullable
    private final String prefix;
    @Nullable
    private final Integer color;
    private final MachinePattern pattern;
    private final List<DynamicPattern> dynamicPatterns;
    private final List<MachineModifier> modifiers;
    private final List<MachineMultiBlockModifier> multiBlockModifiers;
    @Nullable
    private final GeoModelSpec geoModel;
    private final boolean hideComponentsWhenFormed;
    private final AABB controllerBoundingBox;
    private final boolean requiresBlueprint;
    @Nullable
    private final Boolean parallelizable;
    @Nullable
    private final Integer maxParallelism;
    @Nullable
    private final JsonObject synchronizationSource;

    /**
     * A null color, parallelizable or maxParallelism means the config default. A definition made
     * here directly has no synchronization source and is not sent to clients.
     */
    public MachineDefinition(ResourceLocation id, String localizedName, @Nullable String prefix,
                             @Nullable Integer color, MachinePattern pattern, List<DynamicPattern> dynamicPatterns,
                             List<MachineModifier> modifiers, List<MachineMultiBlockModifier> multiBlockModifiers,
                             @Nullable GeoModelSpec geoModel, boolean hideComponentsWhenFormed,
                             @Nullable AABB controllerBoundingBox, boolean requiresBlueprint,
                             @Nullable Boolean parallelizable, @Nullable Integer maxParallelism) {
        this(id, localizedName, prefix, color, pattern, dynamicPatterns, modifiers, multiBlockModifiers, geoModel,
                hideComponentsWhenFormed, controllerBoundingBox, requiresBlueprint, parallelizable, maxParallelism, null);
    }

    private MachineDefinition(ResourceLocation id, String localizedName, @Nullable String prefix,
                              @Nullable Integer color, MachinePattern pattern, List<DynamicPattern> dynamicPatterns,
                              List<MachineModifier> modifiers, List<MachineMultiBlockModifier> multiBlockModifiers,
                              @Nullable GeoModelSpec geoModel, boolean hideComponentsWhenFormed,
                              @Nullable AABB controllerBoundingBox, boolean requiresBlueprint,
                              @Nullable Boolean parallelizable, @Nullable Integer maxParallelism,
                              @Nullable JsonObject synchronizationSource) {
        this.id = Objects.requireNonNull(id, "id");
        this.localizedName = Objects.requireNonNull(localizedName, "localizedName");
        this.prefix = prefix;
        this.color = color;
        this.pattern = Objects.requireNonNull(pattern, "pattern");
        this.dynamicPatterns = List.copyOf(dynamicPatterns);
        this.modifiers = List.copyOf(modifiers);
        this.multiBlockModifiers = List.copyOf(multiBlockModifiers);
        this.geoModel = geoModel;
        this.hideComponentsWhenFormed = hideComponentsWhenFormed;
        this.controllerBoundingBox = controllerBoundingBox == null ? FULL_CONTROLLER_BOUNDING_BOX : controllerBoundingBox;
        this.requiresBlueprint = requiresBlueprint;
        this.parallelizable = parallelizable;
        this.maxParallelism = maxParallelism;
        this.synchronizationSource = synchronizationSource == null ? null : synchronizationSource.deepCopy();
    }

    /** This definition carrying the JSON a client rebuilds it from. */
    MachineDefinition withSynchronizationSource(@Nullable JsonObject source) {
        return new MachineDefinition(id, localizedName, prefix, color, pattern, dynamicPatterns, modifiers,
                multiBlockModifiers, geoModel, hideComponentsWhenFormed, controllerBoundingBox, requiresBlueprint,
                parallelizable, maxParallelism, source);
    }

    public ResourceLocation id() {
        return id;
    }

    /** The name as written in 'localizedname'. */
    public String localizedName() {
        return localizedName;
    }

    @Nullable
    public String prefix() {
        return prefix;
    }

    /** The name shown to players: the prefix, if any, then the localized name. */
    public Component displayName() {
        return Component.m_237113_(prefix == null ? localizedName : prefix + " " + localizedName);
    }

    /** RGB tint of the machine's parts; the config's casing colour when the JSON has none. */
    public int color() {
        return color != null ? color : ModConfig.generalCasingColor();
    }

    public MachinePattern pattern() {
        return pattern;
    }

    public List<DynamicPattern> dynamicPatterns() {
        return dynamicPatterns;
    }

    public boolean hasDynamicPatterns() {
        return !dynamicPatterns.isEmpty();
    }

    public List<MachineModifier> modifiers() {
        return modifiers;
    }

    public List<MachineMultiBlockModifier> multiBlockModifiers() {
        return multiBlockModifiers;
    }

    @Nullable
    public GeoModelSpec geoModel() {
        return geoModel;
    }

    public boolean hideComponentsWhenFormed() {
        return hideComponentsWhenFormed;
    }

    /** The controller's shape, in block units from its corner. */
    public AABB controllerBoundingBox() {
        return controllerBoundingBox;
    }

    public boolean requiresBlueprint() {
        return requiresBlueprint;
    }

    public boolean parallelizable() {
        return parallelizable != null ? parallelizable : ModConfig.machineParallelizeEnabledByDefault();
    }

    /** Largest parallel count; 1 when the machine may not run in parallel. */
    public int maxParallelism() {
        if (!parallelizable()) return 1;
        return maxParallelism != null ? maxParallelism : ModConfig.maxMachineParallelism();
    }

    /** The JSON clients rebuild this definition from, or null for one made directly. */
    @Nullable
    public JsonObject synchronizationSource() {
        return synchronizationSource == null ? null : synchronizationSource.deepCopy();
    }

    /**
     * Reads the 'color' key: a hex string of six digits (an optional '#' or '0x' before them) or a
     * number, as RGB.
     */
    public static int parseColor(JsonObject root, String where) {
        JsonElement raw = root.get("color");
        if (raw != null && raw.isJsonPrimitive()) {
            if (raw.getAsJsonPrimitive().isNumber()) {
                long value;
                try {
                    value = raw.getAsBigDecimal().longValueExact();
                } catch (ArithmeticException e) {
                    throw new JsonParseException("'color' must be a whole number in " + where + ", but " + raw + " was given.");
                }
                if (value < 0 || value > 0xFFFFFF) {
                    throw new JsonParseException("'color' must be within 0..0xFFFFFF in " + where + ", but " + raw + " was given.");
                }
                return (int) value;
            }
            if (raw.getAsJsonPrimitive().isString()) {
                String text = raw.getAsString().trim();
                if (text.startsWith("#")) text = text.substring(1);
                else if (text.startsWith("0x") || text.startsWith("0X")) text = text.substring(2);
                if (text.matches("[0-9a-fA-F]{6}")) return Integer.parseInt(text, 16);
            }
        }
        throw new JsonParseException("'color' must be six hexadecimal digits such as \"FF8000\" in " + where
                + ", but " + raw + " was given.");
    }

    @Override
    public String toString() {
        return "MachineDefinition[" + id + "]";
    }
}
