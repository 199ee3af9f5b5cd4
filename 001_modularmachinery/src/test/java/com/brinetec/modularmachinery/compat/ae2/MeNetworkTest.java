/*
 * Exercises the mod's AE2 parts (item buses, pattern provider and pattern mirror) on a live AE2
 * grid. registerTheMeBlocks registers the blocks, block entity types, a memory card and an ae2
 * processing_pattern item once through a private event bus, and stores the entity types in
 * ModBlocks' static fields. The bus test links an input and an output bus and marks rows through
 * MeFluidConfigPacket with the player acting as the client. It checks that moving needs power,
 * that clearing returns stock and that breaking drops what is held. The provider test pushes a
 * crafting job in and sees its inputs again through a mirror linked with a memory card; the last
 * test reads a tank tooltip from the output bus's screen.
 */
package com.brinetec.modularmachinery.compat.ae2;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.implementations.items.IMemoryCard;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import com.brinetec.modularmachinery.block.MeItemBusBlock;
import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.client.MeItemBusScreen;
import com.brinetec.modularmachinery.item.PlayerUse;
import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.menu.MeItemBusMenu;
import com.brinetec.modularmachinery.network.MeFluidConfigPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.brinetec.modularmachinery.machine.MachineSite.item;
import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.player;
import static com.brinetec.modularmachinery.machine.MachineSite.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ME buses, pattern provider and mirror over the AE2 stand-in. AE2 isn't loaded at the mod's start,
 * so the test registers the mod's ME blocks and block entity types under mmtestb the way Ae2Blocks does.
 */
class MeNetworkTest {
    /**
     * Static, so the one-time registration is shared by every test.
     */
    static RegistryObject<Block> input, output, provider, mirror;
    static RegistryObject<Item> card;

    /** An AE2 memory card. */
    static final class Card extends Item implements IMemoryCard {
        Card() {
            super(new Item.Properties());
        }
    }

    @BeforeAll
    static synchronized void registerTheMeBlocks() {
        // The game must be running before anything is registered.
        server();
        // The synchronized method plus this check keep the registration from running twice.
        if (input != null) return;
        DeferredRegister<Block> blocks = DeferredRegister.create(ForgeRegistries.BLOCKS, "mmtestb");
        DeferredRegister<BlockEntityType<?>> types = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "mmtestb");
        DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, "mmtestb");
        DeferredRegister<Item> ae2 = DeferredRegister.create(ForgeRegistries.ITEMS, "ae2");
        input = blocks.register("me_item_input_bus", () -> new MeItemBusBlock.Input(ModBlocks.hatchProperties()));
        output = blocks.register("me_item_output_bus", () -> new MeItemBusBlock.Output(ModBlocks.hatchProperties()));
        provider = blocks.register("me_pattern_provider", () -> new MePatternProviderBlock(ModBlocks.hatchProperties()));
        mirror = blocks.register("me_pattern_mirror", () -> new MePatternMirrorBlock(ModBlocks.hatchProperties()));
        // The returned entity-type holders go into ModBlocks' static fields.
        ModBlocks.ME_ITEM_BUS_ENTITY = Ae2ItemBusRegistry.register(types, input, output);
        ModBlocks.ME_PATTERN_PROVIDER_ENTITY = Ae2ItemBusRegistry.registerPatternProvider(types, provider);
        ModBlocks.ME_PATTERN_MIRROR_ENTITY = Ae2ItemBusRegistry.registerPatternMirror(types, mirror);
        card = items.register("memory_card", Card::new);
        ae2.register("processing_pattern", () -> new Item(new Item.Properties()));
        // Each register attaches to a private bus. Posting the blocks event first fills the block
        // holders that the entity types are given.
        IEventBus bus = new EventBus();
        for (DeferredRegister<?> register : List.of(blocks, types, items, ae2)) register.register(bus);
        bus.post(new RegisterEvent((ForgeRegistry<?>) ForgeRegistries.BLOCKS));
        bus.post(new RegisterEvent((ForgeRegistry<?>) ForgeRegistries.BLOCK_ENTITY_TYPES));
        bus.post(new RegisterEvent((ForgeRegistry<?>) ForgeRegistries.ITEMS));
    }

    /**
     * Sets the block's default state straight into the level, with no player placing it, and casts
     * the new block entity to the wanted type.
     */
    private static <T> T placed(RegistryObject<Block> block, BlockPos pos, Class<T> type) {
        level().m_46597_(pos, block.get().m_49966_());
        return type.cast(level().m_7702_(pos));
    }

    private static long stored(IGrid grid, AEItemKey key) {
        // Reads the grid's cached inventory, so counts reflect storage as of the ticks already
        // run.
        return grid.getStorageService().getCachedInventory().get(key);
    }

    private static ServerPlayer playerAt(String name, BlockPos pos) {
        ServerPlayer player = player(name, 0f);
        // Stands the player at the block's x+0.5, y+1, z+0.5, on top of it and within reach.
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5);
        return player;
    }

    @Test
    void theInputBusStocksWhatItsGridMarksAskForAndTheOutputBusEmptiesIntoTheNetwork() {
        BlockPos at = new BlockPos(8200, 64, 8000);
        MeItemBusBlockEntity in = placed(input, at, MeItemBusBlockEntity.class);
        MeItemBusBlockEntity out = placed(output, at.m_7918_(2, 0, 0), MeItemBusBlockEntity.class);
        // Linking the two nodes puts both buses on one grid, taken here from the input bus.
        GridHelper.createGridConnection(in.getGridNode(null), out.getGridNode(null));
        IGrid grid = in.getGridNode(null).getGrid();
        MEStorage storage = grid.getStorageService().getInventory();
        AEItemKey iron = AEItemKey.of(new ItemStack(item("minecraft:iron_ingot")));
        // Storage starts with 64 iron ingots plus 4000 and 5000 mB of two fluids.
        storage.insert(iron, 64, Actionable.MODULATE, null);
        storage.insert(AEFluidKey.of(Fluids.f_76193_), 4000, Actionable.MODULATE, null);
        storage.insert(AEFluidKey.of(Fluids.f_76195_), 5000, Actionable.MODULATE, null);

        // The player opens the bus and, holding 8 ingots, marks row 0; then row 1 for 2000 mB of water, row 13 for 1000 of lava.
        ServerPlayer player = playerAt("tb_me", at);
        player.m_5893_(in);
        // The menu's carried stack of 8 ingots is what sendItem marks row 0 with.
        player.f_36096_.m_142503_(new ItemStack(iron.getItem(), 8));
        // Packets sent as the client are handled for this player; the finally block resets it so
        // later tests don't inherit it.
        SimpleChannel.setClientPlayer(player);
        try {
            MeFluidConfigPacket.sendItem(0, player.f_36096_.m_142621_(), false);
            MeFluidConfigPacket.sendFluid(1, Fluids.f_76193_, 2000);
            MeFluidConfigPacket.sendFluid(13, Fluids.f_76195_, 1000);
            out.itemHandler().setStackInSlot(0, new ItemStack(item("minecraft:gold_ingot"), 5));
            server().tick(20);
            // Twenty ticks with no power: nothing is stocked and the 5 gold ingots stay in the
            // output bus.
            assertTrue(in.itemHandler().getStackInSlot(0).m_41619_(), "an unpowered grid moves nothing");
            assertEquals(5, out.itemHandler().getStackInSlot(0).m_41613_());

            grid.getEnergyService().injectPower(100_000, Actionable.MODULATE);
            server().tick(20);
            assertEquals(8, in.itemHandler().getStackInSlot(0).m_41613_());
            // 64 ingots minus the 8 stocked leaves 56 on the grid.
            assertEquals(56, stored(grid, iron));
            // A simulated drain of 8000 reports only what the bus holds: 2000 and 1000 mB as
            // marked, not the 4000 and 5000 in storage.
            assertEquals(2000, in.fluidTanks().drain(new FluidStack(Fluids.f_76193_, 8000), IFluidHandler.FluidAction.SIMULATE).getAmount());
            assertEquals(1000, in.fluidTanks().drain(new FluidStack(Fluids.f_76195_, 8000), IFluidHandler.FluidAction.SIMULATE).getAmount());
            assertTrue(out.itemHandler().getStackInSlot(0).m_41619_());
            assertEquals(5, stored(grid, AEItemKey.of(new ItemStack(item("minecraft:gold_ingot")))));

            // Cleared, the row sends its stock back.
            MeFluidConfigPacket.sendClear(0);
            server().tick(20);
            // Clearing row 0 sends the 8 ingots back, restoring 56 to 64.
            assertTrue(in.itemHandler().getStackInSlot(0).m_41619_());
            assertEquals(64, stored(grid, iron));

            // Broken, the bus drops the stock it holds but not its marks (64 diamonds on row 2).
            player.f_36096_.m_142503_(new ItemStack(item("minecraft:diamond"), 64));
            MeFluidConfigPacket.sendItem(2, player.f_36096_.m_142621_(), false);
            // Two iron ingots are put straight into slot 5 as held stock.
            in.itemHandler().setStackInSlot(5, new ItemStack(iron.getItem(), 2));
            level().m_46961_(at, false);
            // Only the 2 held ingots drop within one block; row 2's diamond mark drops nothing, as
            // the grid never had diamonds to stock.
            assertEquals(List.of("2 minecraft:iron_ingot"), level().m_45976_(ItemEntity.class, new AABB(at).m_82400_(1)).stream()
                    .map(drop -> drop.m_32055_().m_41613_() + " " + ForgeRegistries.ITEMS.getKey(drop.m_32055_().m_41720_())).toList());

            // The output bus's screen opens on a right-click.
            use(player, at.m_7918_(2, 0, 0));
            // The output bus opens a MeItemBusMenu whose isInput is false.
            assertTrue(player.f_36096_ instanceof MeItemBusMenu menu && !menu.isInput());
        } finally {
            SimpleChannel.setClientPlayer(null);
        }
    }

    @Test
    void aCraftingJobPushedIntoTheProviderFeedsItsMachineAndAMirrorLinkedWithAMemoryCard() {
        BlockPos at = new BlockPos(8210, 64, 8000);
        MePatternProviderBlockEntity host = placed(provider, at, MePatternProviderBlockEntity.class);
        MePatternMirrorBlockEntity copy = placed(mirror, at.m_7918_(3, 0, 0), MePatternMirrorBlockEntity.class);
        IGrid grid = host.getGridNode(null).getGrid();
        grid.getEnergyService().injectPower(100_000, Actionable.MODULATE);
        AEItemKey rawIron = AEItemKey.of(new ItemStack(item("minecraft:raw_iron")));
        AEItemKey ingot = AEItemKey.of(new ItemStack(item("minecraft:iron_ingot")));
        // Slot 0 gets a processing pattern: 2 raw iron in, 1 iron ingot out.
        host.setPattern(0, PatternDetailsHelper.encodeProcessingPattern(
                new GenericStack[] {new GenericStack(rawIron, 2)}, new GenericStack[] {new GenericStack(ingot, 1)}));

        // AE2 plans a job for an ingot and pushes the pattern's inputs into the provider.
        ICraftingService crafting = grid.getCraftingService();
        IPatternDetails pattern = crafting.getCraftingFor(ingot).iterator().next();
        KeyCounter inputs = new KeyCounter();
        inputs.add(rawIron, 2);
        // The first provider for the pattern accepts one set of 2 raw iron.
        assertTrue(crafting.getProviders(pattern).iterator().next().pushPattern(pattern, new KeyCounter[] {inputs}));
        // Those 2 raw iron show among the item inputs the provider adds to a machine's ports.
        assertEquals(2, rawIronIn(host::appendInputs));

        // Sneak-use on the provider with a card stores it; a plain use on the mirror links it.
        ServerPlayer player = playerAt("tb_me", at);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(card.get()));
        // Sneaking while using the provider stores it in the card; standing again, a plain use on
        // the mirror reads the card.
        player.m_20260_(true);
        use(player, at);
        player.m_20260_(false);
        use(player, at.m_7918_(3, 0, 0));
        // The link text is the dimension id, a space, and a value taken from the provider's
        // position.
        assertEquals(level().m_46472_().m_135782_() + " " + at.m_123344_(), copy.linkDescription());
        // The mirror's ports show the same 2 raw iron held by the provider.
        assertEquals(2, rawIronIn(copy::appendInputs));
    }

    @Test
    void anOfflineOutputBusShowsTheFluidItHoldsOnItsScreen() {
        BlockPos at = new BlockPos(8200, 64, 8100);
        ServerPlayer player = PlayerUse.player("tb_me_view", at, ItemStack.f_41583_, false);
        Minecraft mc = PlayerUse.client(player);
        MeItemBusBlockEntity out = placed(output, at, MeItemBusBlockEntity.class);
        // The bus is placed and filled with 300 mB without any grid, so it is offline while it
        // holds the fluid.
        server().tick(2);
        out.fluidTanks().fill(new FluidStack(Fluids.f_76195_, 300), IFluidHandler.FluidAction.EXECUTE);
        server().tick(6);
        use(player, at);
        // One client tick puts up the screen for the menu opened on the server.
        mc.runTick();
        MeItemBusScreen screen = assertInstanceOf(MeItemBusScreen.class, mc.f_91080_);
        // The mouse over the first tank's gauge, under the 176 x 195 panel's output strip.
        int left = (screen.f_96543_ - 176) / 2;
        int top = (screen.f_96544_ - 195) / 2;
        List<String> tooltip = mc.renderFrame(0f, left + 12, top + 101).tooltips();
        // 300 mB held in a tank of 8000 capacity.
        assertTrue(tooltip.contains("300 / 8000 mB"), tooltip.toString());
    }

    /**
     * Lets host::appendInputs and copy::appendInputs be passed to one counting helper.
     */
    private interface Inputs {
        void append(HatchCollection.Builder builder, String tag, com.brinetec.modularmachinery.machine.MachineInputProvider.GroupAllocator groups);
    }

    /** The raw iron a machine sees among the item inputs the provider (or mirror) adds to its ports. */
    private static int rawIronIn(Inputs source) {
        HatchCollection.Builder builder = HatchCollection.builder();
        // Empty tag; the allocator grants at least 65536, e.g. preferred 10 gives 65536 and
        // preferred 100000 gives 100000.
        source.append(builder, "", (owner, preferred) -> Math.max(preferred, 65536));
        int count = 0;
        // Sums raw iron over every slot of every item input handler the source added.
        for (IItemHandler handler : builder.build().itemInputs()) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (stack.m_150930_(item("minecraft:raw_iron"))) count += stack.m_41613_();
            }
        }
        return count;
    }

    private static void use(ServerPlayer player, BlockPos pos) {
        // Calls the block state's use handler directly, with a hit on the up face at a point built
        // from pos.
        level().m_8055_(pos).m_60664_(level(), player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }
}
