/*
 * The mod's blocks, their items and block entity types, as deferred registers.
 *
 * - The generic controller (machine_controller) and, for every machine definition loaded when the
 *   block registry fills, a controller bound to that machine (<path>_controller) plus a legacy
 *   "modularcontroller" controller of the same machine (MOC_CONTROLLERS, for old saves). All
 *   controllers share the machine_controller block entity type, and so does the generic factory
 *   controller (factory_controller), the same block class with factory=true, which runs several
 *   recipe threads.
 * - The casing block (one block, one item per CasingType) with its block entity.
 * - One block per standard hatch kind (items, fluids, energy, and the auto-I/O variants), with one
 *   item per tier, sharing the machine_hatch block entity type.
 * - The AE2 and Flux Networks fields stay null unless that mod is loaded and its compat registrar
 *   (compat.ae2.Ae2Blocks, compat.fluxnetworks.FluxBlocks) has run; magic hatches come from
 *   MagicBlocks. Both put their entries into these registers.
 * - The mod's creative tab (main): every item above except the legacy controllers, the mod's own
 *   items (ModItems) and the magic hatches.
 *
 * register(bus) joins these registers to the mod bus; it must run before the registry events fire.
 */
package com.brinetec.modularmachinery.block;

import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.item.MachineControllerItem;
import com.brinetec.modularmachinery.item.ModItems;
import com.brinetec.modularmachinery.item.MocMachineControllerItem;
import com.brinetec.modularmachinery.item.PropertyBlockItem;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.magic.MagicBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks {
    public static final String MODID = "modular_machinery_reborn";
    /** Namespace of the legacy controllers that old saves name. */
    public static final String MOC_NAMESPACE = "modularcontroller";

    public static final boolean AE2_LOADED = isLoaded("ae2");
    public static final boolean FLUX_NETWORKS_LOADED = isLoaded("fluxnetworks");

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MODID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, MODID);
    public static final DeferredRegister<Block> MOC_BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MOC_NAMESPACE);
    public static final DeferredRegister<Item> MOC_ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOC_NAMESPACE);
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, MODID);

    // --- controllers ---

    public static final RegistryObject<Block> MACHINE_CONTROLLER =
            BLOCKS.register("machine_controller", () -> new MachineControllerBlock(controllerProperties()));
    public static final RegistryObject<Item> MACHINE_CONTROLLER_ITEM = ITEMS.register("machine_controller",
            () -> new MachineControllerItem(MACHINE_CONTROLLER.get(), null, new Item.Properties()));
    public static final RegistryObject<Block> FACTORY_CONTROLLER =
            BLOCKS.register("factory_controller", () -> new MachineControllerBlock(null, true, controllerProperties()));
    public static final RegistryObject<Item> FACTORY_CONTROLLER_ITEM = ITEMS.register("factory_controller",
            () -> new MachineControllerItem(FACTORY_CONTROLLER.get(), null, new Item.Properties()));

    /** Machine id to the controller bound to it, filled by registerControllers. */
    private static final Map<ResourceLocation, RegistryObject<Block>> BOUND_CONTROLLERS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, RegistryObject<Item>> BOUND_CONTROLLER_ITEMS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, RegistryObject<Block>> MOC_CONTROLLER_MAP = new LinkedHashMap<>();
    /** Machine id to its legacy modularcontroller block. */
    public static final Map<ResourceLocation, RegistryObject<Block>> MOC_CONTROLLERS =
            Collections.unmodifiableMap(MOC_CONTROLLER_MAP);
    private static boolean controllersRegistered;

    public static final RegistryObject<BlockEntityType<MachineControllerBlockEntity>> MACHINE_CONTROLLER_ENTITY =
            BLOCK_ENTITIES.register("machine_controller", () -> BlockEntityType.Builder
                    .m_155273_(MachineControllerBlockEntity::new, controllerBlocks()).m_58966_(null));

    // --- casing ---

    public static final RegistryObject<Block> BLOCK_CASING =
            BLOCKS.register("casing", () -> new BlockCasing(BlockBehaviour.Properties.m_284310_().m_60978_(2.0F)));
    public static final Map<CasingType, RegistryObject<Item>> CASING_ITEMS = casingItems();
    public static final RegistryObject<BlockEntityType<MachineCasingBlockEntity>> CASING_ENTITY =
            BLOCK_ENTITIES.register("casing", () -> BlockEntityType.Builder
                    .m_155273_(MachineCasingBlockEntity::new, BLOCK_CASING.get()).m_58966_(null));

    // --- hatches ---

    private static final Map<HatchKind, RegistryObject<Block>> HATCH_BLOCKS = new EnumMap<>(HatchKind.class);
    /** The items of every registered hatch tier, per kind in ladder order. */
    public static final Map<HatchKind, List<RegistryObject<Item>>> HATCH_ITEMS = new EnumMap<>(HatchKind.class);

    static {
        for (HatchKind kind : HatchKind.values()) {
            if (kind.isMeBus() || kind.isWirelessEnergy()) continue;
            RegistryObject<Block> block = BLOCKS.register(kind.blockName(),
                    () -> new MachineHatchBlock(kind, hatchProperties()));
            registerHatch(kind, block);
        }
    }

    public static final RegistryObject<BlockEntityType<MachineHatchBlockEntity>> MACHINE_HATCH_ENTITY =
            BLOCK_ENTITIES.register("machine_hatch", () -> BlockEntityType.Builder
                    .m_155273_(MachineHatchBlockEntity::new, standardHatchBlocks()).m_58966_(null));

    // --- parallel controller (one block, one item per tier setting its TYPE state) ---

    public static final RegistryObject<Block> PARALLEL_CONTROLLER =
            BLOCKS.register("parallel_controller", () -> new ParallelControllerBlock(controllerProperties()));
    public static final Map<ParallelControllerTier, RegistryObject<Item>> PARALLEL_CONTROLLER_ITEMS =
            parallelControllerItems();
    public static final RegistryObject<BlockEntityType<ParallelControllerBlockEntity>> PARALLEL_CONTROLLER_ENTITY =
            BLOCK_ENTITIES.register("parallel_controller", () -> BlockEntityType.Builder
                    .m_155273_(ParallelControllerBlockEntity::new, PARALLEL_CONTROLLER.get()).m_58966_(null));

    // --- upgrade bus (one block, one item per tier setting its TYPE state) ---

    public static final RegistryObject<Block> UPGRADE_BUS =
            BLOCKS.register("upgrade_bus", () -> new UpgradeBusBlock(hatchProperties()));
    public static final Map<UpgradeBusTier, RegistryObject<Item>> UPGRADE_BUS_ITEMS = upgradeBusItems();
    public static final RegistryObject<BlockEntityType<UpgradeBusBlockEntity>> UPGRADE_BUS_ENTITY =
            BLOCK_ENTITIES.register("upgrade_bus", () -> BlockEntityType.Builder
                    .m_155273_(UpgradeBusBlockEntity::new, UPGRADE_BUS.get()).m_58966_(null));

    // --- AE2 (filled by compat.ae2.Ae2Blocks.register() when AE2_LOADED) ---

    @Nullable public static RegistryObject<Block> ME_ITEM_INPUT_BLOCK;
    @Nullable public static RegistryObject<Block> ME_ITEM_OUTPUT_BLOCK;
    @Nullable public static RegistryObject<BlockEntityType<?>> ME_ITEM_BUS_ENTITY;
    @Nullable public static RegistryObject<Block> ME_PATTERN_PROVIDER_BLOCK;
    @Nullable public static RegistryObject<BlockEntityType<?>> ME_PATTERN_PROVIDER_ENTITY;
    @Nullable public static RegistryObject<Block> ME_PATTERN_MIRROR_BLOCK;
    @Nullable public static RegistryObject<BlockEntityType<?>> ME_PATTERN_MIRROR_ENTITY;

    // --- Flux Networks (filled by compat.fluxnetworks.FluxBlocks.register() when FLUX_NETWORKS_LOADED) ---

    @Nullable public static RegistryObject<Block> WIRELESS_ENERGY_INPUT_BLOCK;
    @Nullable public static RegistryObject<Block> WIRELESS_ENERGY_OUTPUT_BLOCK;
    @Nullable public static RegistryObject<BlockEntityType<?>> WIRELESS_ENERGY_INPUT_ENTITY;
    @Nullable public static RegistryObject<BlockEntityType<?>> WIRELESS_ENERGY_OUTPUT_ENTITY;

    // --- creative tab (its items are read when the tab is built, after registration) ---

    public static final RegistryObject<CreativeModeTab> TAB = TABS.register("main", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup." + MODID))
            .m_257737_(() -> new ItemStack(MACHINE_CONTROLLER_ITEM.get()))
            .m_257501_((parameters, output) -> {
                controllerItems().forEach(item -> output.m_246326_(item.get()));
                CASING_ITEMS.values().forEach(item -> output.m_246326_(item.get()));
                HATCH_ITEMS.values().forEach(items -> items.forEach(item -> output.m_246326_(item.get())));
                if (ME_PATTERN_PROVIDER_BLOCK != null) output.m_246326_(ME_PATTERN_PROVIDER_BLOCK.get());
                if (ME_PATTERN_MIRROR_BLOCK != null) output.m_246326_(ME_PATTERN_MIRROR_BLOCK.get());
                PARALLEL_CONTROLLER_ITEMS.values().forEach(item -> output.m_246326_(item.get()));
                UPGRADE_BUS_ITEMS.values().forEach(item -> output.m_246326_(item.get()));
                MagicBlocks.creative(output);
                ModItems.ITEMS.getEntries().forEach(item -> output.m_246326_(item.get()));
            })
            .m_257652_());

    private ModBlocks() {
    }

    /**
     * Joins these registers, the creative tab's included, to the mod bus (ModItems.ITEMS is joined
     * apart). Controllers bound to machines are added when the block registry event arrives, from the
     * definitions MachineRegistry holds then.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(EventPriority.HIGH, false, RegisterEvent.class, event -> {
            if (event.getRegistryKey().m_135782_().equals(ForgeRegistries.BLOCKS.getRegistryKey().m_135782_())) {
                registerControllers();
            }
        });
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MOC_BLOCKS.register(modBus);
        MOC_ITEMS.register(modBus);
        TABS.register(modBus);
    }

    /**
     * Adds a bound controller and a legacy controller for every loaded machine definition. Runs
     * once; later calls (and machines loaded later) add nothing, as block ids are fixed from then on.
     */
    public static synchronized void registerControllers() {
        if (controllersRegistered) return;
        controllersRegistered = true;
        for (MachineDefinition definition : MachineRegistry.all()) {
            ResourceLocation machine = definition.id();
            String path = controllerPath(machine);
            try {
                RegistryObject<Block> block = BLOCKS.register(path,
                        () -> new MachineControllerBlock(machine, controllerProperties()));
                RegistryObject<Item> item = ITEMS.register(path,
                        () -> new MachineControllerItem(block.get(), machine, new Item.Properties()));
                BOUND_CONTROLLERS.put(machine, block);
                BOUND_CONTROLLER_ITEMS.put(machine, item);
                RegistryObject<Block> moc = MOC_BLOCKS.register(path,
                        () -> new MachineControllerBlock(machine, controllerProperties()));
                MOC_ITEMS.register(path, () -> new MocMachineControllerItem(moc.get(), machine, new Item.Properties()));
                MOC_CONTROLLER_MAP.put(machine, moc);
            } catch (IllegalArgumentException | IllegalStateException clash) {
                ModularMachineryReborn.LOGGER.warn("[{}] No controller block for machine {}: {}",
                        MODID, machine, clash.getMessage());
            }
        }
    }

    /** Registry path of a machine's controller: its path (namespace first unless it is this mod's) plus _controller. */
    public static String controllerPath(ResourceLocation machine) {
        String base = MODID.equals(machine.m_135827_()) ? machine.m_135815_() : machine.m_135827_() + "_" + machine.m_135815_();
        return base.replace('/', '_').toLowerCase(Locale.ROOT) + "_controller";
    }

    /** Every controller block: the generic one, the bound ones and the legacy ones. Only after registration. */
    public static Block[] controllerBlocks() {
        List<Block> blocks = new ArrayList<>();
        blocks.add(MACHINE_CONTROLLER.get());
        blocks.add(FACTORY_CONTROLLER.get());
        BOUND_CONTROLLERS.values().forEach(block -> blocks.add(block.get()));
        MOC_CONTROLLER_MAP.values().forEach(block -> blocks.add(block.get()));
        return blocks.toArray(new Block[0]);
    }

    /** The items of the generic and the bound controllers (not the legacy ones). */
    public static List<RegistryObject<Item>> controllerItems() {
        List<RegistryObject<Item>> items = new ArrayList<>();
        items.add(MACHINE_CONTROLLER_ITEM);
        items.add(FACTORY_CONTROLLER_ITEM);
        items.addAll(BOUND_CONTROLLER_ITEMS.values());
        return items;
    }

    /** The controller item bound to a machine, or the generic controller item when it has none. */
    public static Item controllerItemFor(@Nullable ResourceLocation machine) {
        RegistryObject<Item> bound = machine == null ? null : BOUND_CONTROLLER_ITEMS.get(machine);
        return bound != null && bound.isPresent() ? bound.get() : MACHINE_CONTROLLER_ITEM.get();
    }

    /** The bound controllers (machine id to block): they ship no asset files, so theirs are generated. */
    public static Map<ResourceLocation, RegistryObject<Block>> controllersNeedingGeneratedAssets() {
        return Collections.unmodifiableMap(BOUND_CONTROLLERS);
    }

    /** The block of a hatch kind, or null when that kind has no block here (e.g. its mod is absent). */
    @Nullable
    public static RegistryObject<Block> hatchBlock(HatchKind kind) {
        return HATCH_BLOCKS.get(kind);
    }

    /**
     * Records a hatch block of a kind and registers one PropertyBlockItem per tier of its ladder.
     * The compat registrars call this for their hatch blocks too.
     */
    public static void registerHatch(HatchKind kind, RegistryObject<Block> block) {
        HATCH_BLOCKS.put(kind, block);
        List<RegistryObject<Item>> items = new ArrayList<>();
        // Registered largest tier first: the last item registered for a block becomes the block's
        // own item (pick-block), and that should be the smallest tier.
        List<HatchTier> ladder = kind.ladder();
        for (int i = ladder.size() - 1; i >= 0; i--) {
            HatchTier tier = ladder.get(i);
            items.add(0, ITEMS.register(kind.itemName(tier), () -> new PropertyBlockItem(block.get(),
                    ((MachineHatchBlock) block.get()).sizeProperty(), tier, kind.itemTranslationKey(tier),
                    new Item.Properties())));
        }
        HATCH_ITEMS.put(kind, List.copyOf(items));
    }

    private static Block[] standardHatchBlocks() {
        List<Block> blocks = new ArrayList<>();
        HATCH_BLOCKS.forEach((kind, block) -> {
            if (!kind.isMeBus() && !kind.isWirelessEnergy()) blocks.add(block.get());
        });
        return blocks.toArray(new Block[0]);
    }

    private static Map<ParallelControllerTier, RegistryObject<Item>> parallelControllerItems() {
        Map<ParallelControllerTier, RegistryObject<Item>> items = new EnumMap<>(ParallelControllerTier.class);
        // NORMAL last, so it is the block's own item (see registerHatch).
        ParallelControllerTier[] tiers = ParallelControllerTier.values();
        for (int i = tiers.length - 1; i >= 0; i--) {
            ParallelControllerTier tier = tiers[i];
            String name = "parallel_controller_" + tier.tierName();
            items.put(tier, ITEMS.register(name, () -> new PropertyBlockItem(PARALLEL_CONTROLLER.get(),
                    ParallelControllerBlock.TYPE, tier, "block." + MODID + "." + name, new Item.Properties())));
        }
        return Collections.unmodifiableMap(items);
    }

    private static Map<UpgradeBusTier, RegistryObject<Item>> upgradeBusItems() {
        Map<UpgradeBusTier, RegistryObject<Item>> items = new EnumMap<>(UpgradeBusTier.class);
        // NORMAL last, so it is the block's own item (see registerHatch).
        UpgradeBusTier[] tiers = UpgradeBusTier.values();
        for (int i = tiers.length - 1; i >= 0; i--) {
            UpgradeBusTier tier = tiers[i];
            String name = "upgrade_bus_" + tier.tierName();
            items.put(tier, ITEMS.register(name, () -> new PropertyBlockItem(UPGRADE_BUS.get(),
                    UpgradeBusBlock.TYPE, tier, "block." + MODID + "." + name, new Item.Properties())));
        }
        return Collections.unmodifiableMap(items);
    }

    private static Map<CasingType, RegistryObject<Item>> casingItems() {
        Map<CasingType, RegistryObject<Item>> items = new EnumMap<>(CasingType.class);
        // PLAIN last, so it is the casing block's own item (see registerHatch).
        CasingType[] types = CasingType.values();
        for (int i = types.length - 1; i >= 0; i--) {
            CasingType type = types[i];
            items.put(type, ITEMS.register(type.itemName(), () -> new PropertyBlockItem(BLOCK_CASING.get(),
                    BlockCasing.CASING, type, "block." + MODID + "." + type.itemName(), new Item.Properties())));
        }
        return Collections.unmodifiableMap(items);
    }

    public static BlockBehaviour.Properties controllerProperties() {
        return BlockBehaviour.Properties.m_284310_().m_60978_(3.5F).m_60955_();
    }

    public static BlockBehaviour.Properties hatchProperties() {
        return BlockBehaviour.Properties.m_284310_().m_60978_(3.5F);
    }

    private static boolean isLoaded(String modId) {
        return ModList.get() != null && ModList.get().isLoaded(modId);
    }
}
