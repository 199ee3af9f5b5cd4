/*
 * Builds the mod's single common Forge config spec and exposes each entry through a static getter.
 * The static initializer creates the two per-tier maps and then calls build(), which defines every
 * key path on one builder, stores each returned value handle in a static field, lets HatchConfig
 * and MagicConfig append their own entries, and produces SPEC; register() hands SPEC to Forge as a
 * COMMON config. Every getter first checks that its handle exists and that SPEC is loaded, and
 * otherwise returns a hard-coded value equal to the defined default, so callers may read settings
 * before the file has been read. Two warning guards keep a bad display unit or a bad
 * structure-check pair from being logged over and over.
 */
package com.brinetec.modularmachinery.config;

import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.block.ParallelControllerTier;
import com.brinetec.modularmachinery.block.UpgradeBusTier;
import com.brinetec.modularmachinery.machine.StructureCheckScheduler;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static state; the private constructor keeps it from being instantiated.
 */
public final class ModConfig {

    /**
     * Assigned once in the static initializer and never replaced. register() passes this same
     * instance to Forge, and every getter tests its loaded state, so a value defined after build()
     * returns would not belong to it.
     */
    public static final ForgeConfigSpec SPEC;
    /**
     * Filled by build() with one handle per ParallelControllerTier constant, keyed by the enum so
     * lookups need no string matching.
     */
    private static final Map<ParallelControllerTier, ForgeConfigSpec.IntValue> PARALLELISM;

    /**
     * Filled by build() with one handle per UpgradeBusTier constant, each limited to
     * 1..MAX_UPGRADE_SLOTS_LIMIT.
     */
    private static final Map<UpgradeBusTier, ForgeConfigSpec.IntValue> UPGRADE_SLOTS;

    // Hard ceiling for the configurable upgrade slot count.
    public static final int MAX_UPGRADE_SLOTS_LIMIT = 18;
    /**
     * Upper and lower bounds of the range for the default factory thread count, so a stored value
     * must lie in 1..100 to pass the range check.
     */
    public static final int DEFAULT_FACTORY_MAX_THREAD_LIMIT = 100;
    public static final int DEFAULT_FACTORY_MAX_THREAD_FLOOR = 1;
    /**
     * Ten threads: both the defined default and what factoryDefaultMaxThread() returns before
     * loading, so the two cannot drift apart.
     */
    private static final int FACTORY_MAX_THREAD_BEFORE_CONFIG = 10;

    /**
     * Key path segments. Each define call combines them into a nested path, such as
     * parallel-controller, then the tier name, then max-parallelism. Renaming a segment moves the
     * key, so a value stored under the old name no longer applies.
     */
    private static final String PARALLEL_ROOT = "parallel-controller";
    private static final String PARALLEL_VALUE = "max-parallelism";
    private static final String UPGRADE_ROOT = "upgrade-bus";
    private static final String UPGRADE_VALUE = "max-upgrade_slot";
    private static final String FACTORY_ROOT = "factory-system";
    private static final String FACTORY_MAX_THREAD = "default-factory-max-thread";
    private static final String FACTORY_ENABLED = "enable-factory-controller-bydefault";
    private static final String SMART_INTERFACE_ROOT = "smart-interface";
    private static final String SMART_INTERFACE_ENABLED = "enable-smart-interface-bydefault";
    private static final String GENERAL_ROOT = "general";
    private static final String MOC_COMPATIBLE = "modular-controller-compatible-mode";
    private static final String MOC_DEPRECATED_TIP = "disable-moc-deprecated-tip";
    private static final String STRUCTURE_CHECK_DELAY = "structure-check-delay";
    private static final String DELAYED_STRUCTURE_CHECK = "delayed-structure-check";
    private static final String MAX_STRUCTURE_CHECK_DELAY = "max-structure-check-delay";
    private static final String ENABLE_FULL_DATA_SYNC = "enable-full-data-sync";
    private static final String ENABLE_SECURITY_SYSTEM = "enable-security-system";
    /**
     * Passed as a single element of a path list rather than as a dotted string path, so it is kept
     * as one segment instead of being split into two levels.
     */
    private static final String DISPLAY_ENERGY_ROOT = "display.energy";
    private static final String DISPLAY_ENERGY_KEY = "Display_Energy_Type";
    private static final String ENABLE_DURATION_MULTIPLIER = "enable-duration-multiplier";
    private static final String GENERAL_CASING_COLOR = "general-casing-color";
    private static final String MACHINE_PARALLELIZE_DEFAULT = "machine-parallelize-enabled-bydefault";
    private static final String MAX_MACHINE_PARALLELISM = "max-machine-parallelism";
    private static final String ENABLE_FLUX_NETWORKS = "enable-flux-networks-integration";
    private static final String ASSEMBLY_ROOT = "auto-assembly";
    private static final String ASSEMBLY_ITEM = "itemName";
    private static final String ASSEMBLY_TICK = "tickBlock";
    private static final String ASSEMBLY_NEED_ALL = "needAllBlocks";

    /**
     * None of these handles has an initializer, so each stays null until build() assigns it from
     * the static initializer. That is why every getter tests for null before reading.
     */
    private static ForgeConfigSpec.ConfigValue<String> DISPLAY_ENERGY_TYPE;

    private static ForgeConfigSpec.IntValue FACTORY_MAX_THREADS;
    private static ForgeConfigSpec.ConfigValue<String> ASSEMBLY_ITEM_NAME;
    private static ForgeConfigSpec.IntValue ASSEMBLY_TICK_BLOCK;
    private static ForgeConfigSpec.BooleanValue ASSEMBLY_NEED_ALL_BLOCKS;
    private static ForgeConfigSpec.BooleanValue FACTORY_ENABLED_BY_DEFAULT;
    private static ForgeConfigSpec.BooleanValue SMART_INTERFACE_ENABLED_BY_DEFAULT;
    private static ForgeConfigSpec.BooleanValue MOC_COMPATIBLE_MODE;
    private static ForgeConfigSpec.BooleanValue DISABLE_MOC_DEPRECATED_TIP;
    private static ForgeConfigSpec.IntValue STRUCTURE_CHECK_DELAY_VALUE;
    private static ForgeConfigSpec.BooleanValue DELAYED_STRUCTURE_CHECK_VALUE;
    private static ForgeConfigSpec.IntValue MAX_STRUCTURE_CHECK_DELAY_VALUE;
    private static ForgeConfigSpec.BooleanValue ENABLE_FULL_DATA_SYNC_VALUE;
    private static ForgeConfigSpec.BooleanValue ENABLE_SECURITY_SYSTEM_VALUE;
    private static ForgeConfigSpec.BooleanValue ENABLE_DURATION_MULTIPLIER_VALUE;
    private static ForgeConfigSpec.ConfigValue<String> GENERAL_CASING_COLOR_VALUE;
    private static ForgeConfigSpec.BooleanValue MACHINE_PARALLELIZE_DEFAULT_VALUE;
    private static ForgeConfigSpec.IntValue MAX_MACHINE_PARALLELISM_VALUE;
    private static ForgeConfigSpec.BooleanValue ENABLE_FLUX_NETWORKS_VALUE;
    /**
     * Flips only once, so the delay/ceiling warning is logged by the first call that sees a bad
     * pair and never again in this process, even if later calls see different values.
     */
    private static final AtomicBoolean WARNED_ABOUT_STRUCTURE_CHECK = new AtomicBoolean(false);
    /**
     * Concurrent set of raw display-unit strings that have already been warned about. add()
     * returns true only for the first caller with a given string, so each distinct bad value is
     * logged once, even across threads.
     */
    private static final Set<String> WARNED_ABOUT_ENERGY_TYPE = ConcurrentHashMap.newKeySet();

    static {
        // Both maps must exist before build() runs, because build() puts into them; SPEC is
        // assigned last, from build()'s result.
        PARALLELISM = new EnumMap<>(ParallelControllerTier.class);
        UPGRADE_SLOTS = new EnumMap<>(UpgradeBusTier.class);
        SPEC = build();
    }

    private ModConfig() {
    }

    /**
     * Defines every entry in a fixed order and returns the finished spec. Each builder.comment
     * call attaches to the next value defined, so moving a define away from its comment would put
     * the wrong text on it in the file.
     */
    private static ForgeConfigSpec build() {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.comment("Defines the max parallelism for the parallel controller.");
        // The comment above labels only the first tier's entry. Each tier gets its own key,
        // defaulting to that tier's defaultMaxParallelism and allowed from 1 up to
        // Integer.MAX_VALUE, so a new enum constant gets a key with no change here.
        for (ParallelControllerTier tier : ParallelControllerTier.values()) {
            List<String> path = Arrays.asList(
                    PARALLEL_ROOT,
                    tier.tierName(),
                    PARALLEL_VALUE
            );
            PARALLELISM.put(
                    tier,
                    builder.defineInRange(path, tier.defaultMaxParallelism(), 1, Integer.MAX_VALUE)
            );
        }

        builder.comment("Defines the max upgrade slot for the upgrade bus.");
        // The ceiling here is MAX_UPGRADE_SLOTS_LIMIT, so a tier whose defaultMaxUpgradeSlots
        // exceeded 18 would have a default outside its own allowed range.
        for (UpgradeBusTier tier : UpgradeBusTier.values()) {
            List<String> path = Arrays.asList(
                    UPGRADE_ROOT,
                    tier.tierName(),
                    UPGRADE_VALUE
            );
            UPGRADE_SLOTS.put(
                    tier,
                    builder.defineInRange(path, tier.defaultMaxUpgradeSlots(), 1, MAX_UPGRADE_SLOTS_LIMIT)
            );
        }

        builder.comment("Defines the factory system's defaults.");
        // Range 1..100 with default 10; the same three constants are reused by
        // factoryDefaultMaxThread() so the pre-load value matches the defined default.
        FACTORY_MAX_THREADS = builder.defineInRange(
                List.of(FACTORY_ROOT, FACTORY_MAX_THREAD),
                FACTORY_MAX_THREAD_BEFORE_CONFIG,
                DEFAULT_FACTORY_MAX_THREAD_FLOOR,
                DEFAULT_FACTORY_MAX_THREAD_LIMIT
        );
        FACTORY_ENABLED_BY_DEFAULT = builder.define(
                List.of(FACTORY_ROOT, FACTORY_ENABLED),
                false
        );

        builder.comment("Defines the smart data interface's defaults.");
        SMART_INTERFACE_ENABLED_BY_DEFAULT = builder.define(
                List.of(SMART_INTERFACE_ROOT, SMART_INTERFACE_ENABLED),
                false
        );

        builder.comment(
                "ModularController merge support (the original's `modular-controller-compatible-mode`).",
                "INERT ON 1.20.1: this key cannot gate anything. The original registered the compatibility blocks",
                "when it was true, but Forge fires the block registry event (LOAD_REGISTRIES) before it has read",
                "any config file (CONFIG_LOAD), so a block id must already exist by then — and a save is loaded",
                "by block id, which means a world holding such a block cannot be opened in order to read this",
                "key. The `modularcontroller` controllers are therefore always registered for every machine",
                "declared in config/modular_machinery_reborn/machinery/ (skip: factory-only). Their items are not",
                "put in the creative tab: they exist so an old save keeps working, not to be handed out. The key",
                "is kept only because the original had it."
        );
        MOC_COMPATIBLE_MODE = builder.define(List.of(GENERAL_ROOT, MOC_COMPATIBLE), false);

        builder.comment(
                "Disable the ModularController is deprecated tooltip (the original's",
                "`disable-moc-deprecated-tip`). Live: a tooltip is built long after the config has been read."
        );
        DISABLE_MOC_DEPRECATED_TIP = builder.define(List.of(GENERAL_ROOT, MOC_DEPRECATED_TIP), false);

        builder.comment(
                "Ticks between structure checks once a controller has formed (the original's",
                "structure-check-delay). Default 30, range 1..1200. Must be smaller than",
                "max-structure-check-delay; otherwise both fall back to 30/100."
        );
        // This range is checked per key only. Whether the delay is below the ceiling is checked
        // later, in structureCheckSettings(), because a single-key range cannot depend on another
        // key.
        STRUCTURE_CHECK_DELAY_VALUE = builder.defineInRange(
                List.of(GENERAL_ROOT, STRUCTURE_CHECK_DELAY),
                StructureCheckScheduler.DEFAULT_DELAY,
                1,
                1200
        );
        builder.comment(
                "Keep the original's adaptive delay (the original's delayed-structure-check).",
                "When false, a controller checks every structure-check-delay ticks exactly, with no",
                "area-change shortcut and no backoff. Default true."
        );
        DELAYED_STRUCTURE_CHECK_VALUE = builder.define(
                List.of(GENERAL_ROOT, DELAYED_STRUCTURE_CHECK),
                true
        );
        builder.comment(
                "Ceiling for the adaptive delay (the original's max-structure-check-delay).",
                "Default 100, range 2..1200. Must be greater than structure-check-delay."
        );
        // The lower bound of 2 leaves room for the smallest delay, 1, to sit below the ceiling.
        MAX_STRUCTURE_CHECK_DELAY_VALUE = builder.defineInRange(
                List.of(GENERAL_ROOT, MAX_STRUCTURE_CHECK_DELAY),
                StructureCheckScheduler.DEFAULT_MAX_DELAY,
                2,
                1200
        );
        builder.comment(
                "Send the controller's full NBT to the client when a recipe starts and finishes",
                "(the original's enable-full-data-sync). Default false. A controller otherwise only sends",
                "a full block-entity update when its structure, failure text, colour or threads change."
        );
        ENABLE_FULL_DATA_SYNC_VALUE = builder.define(
                List.of(GENERAL_ROOT, ENABLE_FULL_DATA_SYNC),
                false
        );
        builder.comment(
                "Only the controller's owner may break it, and only an owner may place a controller that",
                "carries another player's owner tag (the original's enable-security-system). Default false.",
                "The owner is always recorded on placement, whether this is on or off."
        );
        ENABLE_SECURITY_SYSTEM_VALUE = builder.define(
                List.of(GENERAL_ROOT, ENABLE_SECURITY_SYSTEM),
                false
        );

        builder.comment(
                "Scale per-tick energy when a duration modifier shortens or lengthens a craft",
                "(the original's enable-duration-multiplier). Default false, the value the original's",
                "config file actually used. When false, a duration modifier still changes how many ticks",
                "the craft takes, but the energy drawn per tick is not scaled to keep the total constant."
        );
        ENABLE_DURATION_MULTIPLIER_VALUE = builder.define(
                List.of(GENERAL_ROOT, ENABLE_DURATION_MULTIPLIER),
                false
        );
        builder.comment(
                "Default RGB casing tint for machine definitions without an explicit 'color'.",
                "Six hexadecimal digits, without '#'. Default FFFFFF means no tint."
        );
        // The validator accepts exactly six hex digits, so values such as '#FF8800' or 'FFF' fail
        // it. generalCasingColor() can then parse the stored string as hex.
        GENERAL_CASING_COLOR_VALUE = builder.define(
                List.of(GENERAL_ROOT, GENERAL_CASING_COLOR),
                "FFFFFF",
                value -> value instanceof String text && text.matches("[0-9a-fA-F]{6}")
        );
        builder.comment(
                "Whether machine definitions without an explicit 'parallelizable' field may run in parallel.",
                "Default true, matching the original machine default."
        );
        MACHINE_PARALLELIZE_DEFAULT_VALUE = builder.define(
                List.of(GENERAL_ROOT, MACHINE_PARALLELIZE_DEFAULT),
                true
        );
        builder.comment(
                "Default maximum parallelism for machine definitions without 'max-parallelism'.",
                "Default 2048, matching the original Config.maxMachineParallelism."
        );
        // The lower bound is 0, unlike the per-tier parallelism entries, which start at 1.
        MAX_MACHINE_PARALLELISM_VALUE = builder.defineInRange(
                List.of(GENERAL_ROOT, MAX_MACHINE_PARALLELISM),
                2048,
                0,
                Integer.MAX_VALUE
        );

        builder.comment(
                "Let wireless energy hatches join Flux Networks networks and long-width energy APIs reach",
                "energy hatches. Default true; only has an effect with Flux Networks installed."
        );
        ENABLE_FLUX_NETWORKS_VALUE = builder.define(
                List.of(GENERAL_ROOT, ENABLE_FLUX_NETWORKS),
                true
        );

        builder.comment(
                "The unit every energy number is displayed in (the original's `display.energy`).",
                "Available options: " + EnergyDisplay.vocabulary() + " - Default: 'FE'.",
                "DISPLAY ONLY: no stored value is converted. A hatch holding 8192 FE prints as '2048 EU' with",
                "'IC2_EU' selected and still holds 8192 FE, which is what the original did as well — it scaled the",
                "number it printed and nothing else. 'RF' is 1:1, i.e. a label rather than a conversion.",
                "The original's two tooltip switches (IC2_EU_Tooltip / GT_EU_Tooltip) are not implemented: each",
                "only had an effect with that mod installed, and neither IC2 (absent on 1.20.1) nor GregTech is a",
                "dependency of this mod, so both were no-ops here."
        );
        // The default is FE's string form, the same text the energy-display warning names as the
        // fallback.
        DISPLAY_ENERGY_TYPE = builder.define(
                List.of(DISPLAY_ENERGY_ROOT, DISPLAY_ENERGY_KEY),
                EnergyDisplay.FE.m_7912_()
        );

        // HatchConfig and MagicConfig add their values to this same builder. They must be defined
        // before build() is called so they belong to SPEC.
        HatchConfig.define(builder);
        com.brinetec.modularmachinery.magic.MagicConfig.define(builder);

        builder.comment("Defines the auto-assembly defaults (the original's AssemblyConfig).");
        // The item name is stored as plain text with no validator; assemblyTriggerItem() checks it
        // against the item registry each time it is read. The tick value is limited to 1..1000
        // with default 5.
        ASSEMBLY_ITEM_NAME = builder.define(List.of(ASSEMBLY_ROOT, ASSEMBLY_ITEM), "minecraft:stick");
        ASSEMBLY_TICK_BLOCK = builder.defineInRange(List.of(ASSEMBLY_ROOT, ASSEMBLY_TICK), 5, 1, 1000);
        ASSEMBLY_NEED_ALL_BLOCKS = builder.define(List.of(ASSEMBLY_ROOT, ASSEMBLY_NEED_ALL), true);
        return builder.build();
    }

    /**
     * Hands SPEC to Forge as a COMMON config. The fully qualified Forge type avoids a clash with
     * this class's own name. Until Forge loads the file, every getter here returns its built-in
     * default.
     */
    public static void register() {
        ModLoadingContext.get().registerConfig(net.minecraftforge.fml.config.ModConfig.Type.COMMON, SPEC);
    }

    /**
     * Forge refuses to read a value before its config is loaded, so the loaded check comes before
     * value.get() and returns the tier's own default in the meantime.
     */
    public static int maxParallelism(ParallelControllerTier tier) {
        ForgeConfigSpec.IntValue value = PARALLELISM.get(tier);
        if (value == null || !SPEC.isLoaded()) {
            return tier.defaultMaxParallelism();
        }
        return value.get();
    }

    /**
     * Falls back to minecraft:stick in three cases: before loading, when the parse call returns
     * null for the text, and when the id names no registered item. For example, a misspelt but
     * well-formed id like 'minecraft:stik' parses but is absent from ITEMS, so the stick id is
     * returned.
     */
    public static ResourceLocation assemblyTriggerItem() {
        String raw = ASSEMBLY_ITEM_NAME == null || !SPEC.isLoaded() ? "minecraft:stick" : ASSEMBLY_ITEM_NAME.get();
        ResourceLocation id = ResourceLocation.m_135820_(raw);
        return id == null || !ForgeRegistries.ITEMS.containsKey(id)
                ? new ResourceLocation("minecraft", "stick")
                : id;
    }

    /**
     * Returns 5 before loading, the same as the defined default.
     */
    public static int assemblyTickBlock() {
        return ASSEMBLY_TICK_BLOCK == null || !SPEC.isLoaded() ? 5 : ASSEMBLY_TICK_BLOCK.get();
    }

    /**
     * Short-circuit OR: true before loading, otherwise the stored flag.
     */
    public static boolean assemblyNeedAllBlocks() {
        return ASSEMBLY_NEED_ALL_BLOCKS == null || !SPEC.isLoaded() || ASSEMBLY_NEED_ALL_BLOCKS.get();
    }

    /**
     * Example: 'FF8800' parses to 0xFF8800 (16746496), and the default 'FFFFFF' gives 0xFFFFFF.
     * Six hex digits always fit in an int, so the catch only returns that same white value if
     * parsing fails anyway.
     */
    public static int generalCasingColor() {
        String value = GENERAL_CASING_COLOR_VALUE == null || !SPEC.isLoaded()
                ? "FFFFFF"
                : GENERAL_CASING_COLOR_VALUE.get();
        try {
            return Integer.parseInt(value, 16);
        } catch (NumberFormatException ignored) {
            return 0xFFFFFF;
        }
    }

    public static boolean machineParallelizeEnabledByDefault() {
        return MACHINE_PARALLELIZE_DEFAULT_VALUE == null || !SPEC.isLoaded()
                || MACHINE_PARALLELIZE_DEFAULT_VALUE.get();
    }

    /**
     * Returns 2048 before loading; once loaded, the stored value may be as low as 0.
     */
    public static int maxMachineParallelism() {
        return MAX_MACHINE_PARALLELISM_VALUE == null || !SPEC.isLoaded()
                ? 2048
                : MAX_MACHINE_PARALLELISM_VALUE.get();
    }

    /**
     * Same short-circuit OR pattern as assemblyNeedAllBlocks().
     */
    public static boolean enableFluxNetworksIntegration() {
        // true before loading, matching the defined default.
        return ENABLE_FLUX_NETWORKS_VALUE == null || !SPEC.isLoaded() || ENABLE_FLUX_NETWORKS_VALUE.get();
    }

    /**
     * Same pattern as maxParallelism(): the tier's own default until SPEC is loaded.
     */
    public static int maxUpgradeSlots(UpgradeBusTier tier) {
        ForgeConfigSpec.IntValue value = UPGRADE_SLOTS.get(tier);
        if (value == null || !SPEC.isLoaded()) {
            return tier.defaultMaxUpgradeSlots();
        }
        return value.get();
    }

    public static int factoryDefaultMaxThread() {
        if (FACTORY_MAX_THREADS == null || !SPEC.isLoaded()) {
            return FACTORY_MAX_THREAD_BEFORE_CONFIG;
        }
        return FACTORY_MAX_THREADS.get();
    }

    /**
     * Returns FE before loading, and also whenever the stored text matches no EnergyDisplay, so
     * callers never receive null.
     */
    public static EnergyDisplay energyDisplay() {
        if (DISPLAY_ENERGY_TYPE == null || !SPEC.isLoaded()) {
            return EnergyDisplay.FE;
        }
        String raw = DISPLAY_ENERGY_TYPE.get();
        EnergyDisplay parsed = EnergyDisplay.find(raw);
        if (parsed == null) {
            // Warn once per bad value and fall back to FE.
            if (WARNED_ABOUT_ENERGY_TYPE.add(String.valueOf(raw))) {
                ModularMachineryReborn.LOGGER.warn(
                        "[{}] {}.{} is '{}', which is not one of {}; displaying energy as '{}' instead. "
                                + "The value is a display choice only — no stored amount is converted.",
                        "modular_machinery_reborn",
                        DISPLAY_ENERGY_ROOT,
                        DISPLAY_ENERGY_KEY,
                        raw,
                        EnergyDisplay.vocabulary(),
                        EnergyDisplay.FE.m_7912_()
                );
            }
            // FE is returned on every call with a bad value; only the log message is limited to
            // once per distinct value.
            return EnergyDisplay.FE;
        }
        return parsed;
    }

    /**
     * This and the boolean getters below return false before loading, matching their defined
     * defaults; delayedStructureCheck() is the exception and returns true.
     */
    public static boolean factoryControllerEnabledByDefault() {
        if (FACTORY_ENABLED_BY_DEFAULT == null || !SPEC.isLoaded()) {
            return false;
        }
        return FACTORY_ENABLED_BY_DEFAULT.get();
    }

    public static boolean smartInterfaceEnabledByDefault() {
        if (SMART_INTERFACE_ENABLED_BY_DEFAULT == null || !SPEC.isLoaded()) {
            return false;
        }
        return SMART_INTERFACE_ENABLED_BY_DEFAULT.get();
    }

    public static boolean mocCompatibleMode() {
        if (MOC_COMPATIBLE_MODE == null || !SPEC.isLoaded()) {
            return false;
        }
        return MOC_COMPATIBLE_MODE.get();
    }

    public static boolean disableMocDeprecatedTip() {
        if (DISABLE_MOC_DEPRECATED_TIP == null || !SPEC.isLoaded()) {
            return false;
        }
        return DISABLE_MOC_DEPRECATED_TIP.get();
    }

    /**
     * Falls back to the same scheduler constant that build() uses as this key's default.
     */
    public static int structureCheckDelay() {
        if (STRUCTURE_CHECK_DELAY_VALUE == null || !SPEC.isLoaded()) {
            // These are the same defaults as in build(). The delay must stay below the
            // ceiling or structureCheckSettings() will warn.
            return StructureCheckScheduler.DEFAULT_DELAY;
        }
        return STRUCTURE_CHECK_DELAY_VALUE.get();
    }

    /**
     * True before loading, matching the defined default, so the adaptive delay stays on until the
     * file says otherwise.
     */
    public static boolean delayedStructureCheck() {
        if (DELAYED_STRUCTURE_CHECK_VALUE == null || !SPEC.isLoaded()) {
            return true;
        }
        return DELAYED_STRUCTURE_CHECK_VALUE.get();
    }

    public static int maxStructureCheckDelay() {
        if (MAX_STRUCTURE_CHECK_DELAY_VALUE == null || !SPEC.isLoaded()) {
            return StructureCheckScheduler.DEFAULT_MAX_DELAY;
        }
        return MAX_STRUCTURE_CHECK_DELAY_VALUE.get();
    }

    /**
     * When false, a controller relies on the narrower updates described in the key's file comment.
     */
    public static boolean enableFullDataSync() {
        if (ENABLE_FULL_DATA_SYNC_VALUE == null || !SPEC.isLoaded()) {
            return false;
        }
        return ENABLE_FULL_DATA_SYNC_VALUE.get();
    }

    /**
     * The owner is recorded either way; this flag only decides whether ownership is enforced.
     */
    public static boolean enableSecuritySystem() {
        if (ENABLE_SECURITY_SYSTEM_VALUE == null || !SPEC.isLoaded()) {
            return false;
        }
        return ENABLE_SECURITY_SYSTEM_VALUE.get();
    }

    public static boolean enableDurationMultiplier() {
        if (ENABLE_DURATION_MULTIPLIER_VALUE == null || !SPEC.isLoaded()) {
            return false;
        }
        return ENABLE_DURATION_MULTIPLIER_VALUE.get();
    }

    /**
     * Reads all three structure-check values at once; warns a single time when the delay is not
     * below the ceiling.
     */
    public static StructureCheckScheduler.Settings structureCheckSettings() {
        int delay = structureCheckDelay();
        boolean adaptive = delayedStructureCheck();
        int max = maxStructureCheckDelay();
        // Example: delay 100 with max 100 triggers the warning, while delay 30 with max 100 does
        // not. compareAndSet lets only the first such call log. This method passes the three
        // values to StructureCheckScheduler.of unchanged either way.
        if (delay >= max && WARNED_ABOUT_STRUCTURE_CHECK.compareAndSet(false, true)) {
            ModularMachineryReborn.LOGGER.warn(
                    "[{}] structure-check-delay ({}) is bigger than or equal max-structure-check-delay ({}); "
                            + "using the original's fallback 30/100.",
                    "modular_machinery_reborn",
                    delay,
                    max
            );
        }
        return StructureCheckScheduler.of(delay, adaptive, max);
    }
}
