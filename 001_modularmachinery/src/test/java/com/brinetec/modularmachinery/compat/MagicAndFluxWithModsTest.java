/*
 * Checks what the mod registered for the magic mods and Flux Networks; it runs only when the
 * mm.test.mods property mentions fluxnetworks. The first test walks every MagicFamily in both
 * directions and resolves each hatch's block and item by id. It checks the block's fields, the one
 * shared block entity type, the block item, the creative tab entry and the render layer, then the
 * entity type's id and the menu's screen. The second places a wireless flux energy input hatch,
 * sets its stored energy, and runs it through the Jade plugin's server provider and client handler
 * to compare the text.
 */
package com.brinetec.modularmachinery.compat;

import com.brinetec.modularmachinery.TestGame;
import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.compat.fluxnetworks.WirelessFluxHatchBlockEntity;
import com.brinetec.modularmachinery.integration.jade.ModularMachineryJadePlugin;
import com.brinetec.modularmachinery.machine.MachineSite;
import com.brinetec.modularmachinery.magic.MagicBlocks;
import com.brinetec.modularmachinery.magic.MagicFamily;
import com.brinetec.modularmachinery.magic.MagicHatchBlock;
import com.brinetec.modularmachinery.menu.ModMenus;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.view.IServerExtensionProvider;
import snownee.jade.api.view.ViewGroup;
import snownee.jade.impl.BlockAccessorImpl;
import snownee.jade.impl.WailaClientRegistration;
import snownee.jade.impl.WailaCommonRegistration;

import java.util.List;

import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The blocks the mod adds when the magic mods and Flux Networks are loaded at its start: what the mod
 * registers for the magic hatches (magic/MagicHatchesWithModsTest places and runs them).
 */
@EnabledIfSystemProperty(named = "mm.test.mods", matches = ".*fluxnetworks.*")
class MagicAndFluxWithModsTest {
    private static final String MOD = "modular_machinery_reborn";

    @Test
    void eachLoadedMagicModGetsAnInputAndAnOutputHatchInTheTabWithItsScreenAndRenderLayer() {
        // Client-side registrations such as screens and render layers are only there once the
        // client is started.
        TestGame.client();
        CreativeModeTab tab = BuiltInRegistries.f_279662_.m_7745_(new ResourceLocation(MOD, "main"));
        // The tab's contents are built with fresh display parameters before its items are read.
        tab.m_269498_(new CreativeModeTab.ItemDisplayParameters());
        List<Item> shown = tab.m_260957_().stream().map(ItemStack::m_41720_).toList();
        for (MagicFamily family : MagicFamily.values()) {
            for (boolean input : new boolean[] {true, false}) {
                // Ids are the family's path plus "_input_hatch" or "_output_hatch".
                ResourceLocation id = new ResourceLocation(MOD, family.path() + (input ? "_input_hatch" : "_output_hatch"));
                Block block = ForgeRegistries.BLOCKS.getValue(id);
                MagicHatchBlock hatch = assertInstanceOf(MagicHatchBlock.class, block, id.toString());
                assertEquals(family, hatch.family);
                assertEquals(input, hatch.input);
                // One block entity type must accept every family's default state.
                assertTrue(MagicBlocks.TYPE.get().m_155262_(block.m_49966_()), "its block entity type");
                Item item = ForgeRegistries.ITEMS.getValue(id);
                assertSame(block, assertInstanceOf(BlockItem.class, item).m_40614_());
                assertTrue(shown.contains(item), id + " in the tab");
                // Each hatch's default state must map to the very same render type object.
                assertSame(RenderType.m_110463_(), ItemBlockRenderTypes.m_109282_(block.m_49966_()));
            }
        }
        assertEquals(new ResourceLocation(MOD, "magic_hatch"), ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(MagicBlocks.TYPE.get()));
        assertNotNull(MenuScreens.m_96199_(ModMenus.MAGIC_HATCH.get()), "the hatch screen opens for its menu");
    }

    @Test
    @SuppressWarnings("unchecked")
    void jadeShowsTheEnergyBufferOfAPlacedWirelessFluxHatch() {
        ServerPlayer player = MachineSite.player("tm_flux", 0f);
        BlockPos pos = new BlockPos(18200, 64, 18000);
        // The first item listed for the wireless energy input kind.
        Item tiny = ModBlocks.HATCH_ITEMS.get(HatchKind.WIRELESS_ENERGY_INPUT).get(0).get();
        // Placement must succeed before the position's block entity can be cast.
        assertTrue(MachineSite.place(player, new ItemStack(tiny), pos).m_19077_());
        WirelessFluxHatchBlockEntity hatch = assertInstanceOf(WirelessFluxHatchBlockEntity.class, level().m_7702_(pos));
        // 1234 stored shows as "1,234" with ROOT-locale grouping.
        hatch.energyStorage().setStored(1234);

        // Jade loads the plugin and asks the server for the hatch's energy, then the client builds the text.
        WailaCommonRegistration common = new WailaCommonRegistration();
        WailaClientRegistration client = new WailaClientRegistration();
        ModularMachineryJadePlugin plugin = new ModularMachineryJadePlugin();
        plugin.register(common);
        plugin.registerClient(client);
        List<WailaCommonRegistration.Entry<IServerExtensionProvider<?, CompoundTag>>> providers =
                common.energyStorageProviders.stream().filter(e -> e.target().isInstance(hatch)).toList();
        assertEquals(1, providers.size());
        var provider = (IServerExtensionProvider<WirelessFluxHatchBlockEntity, CompoundTag>) providers.get(0).provider();
        List<ViewGroup<CompoundTag>> groups = provider.getGroups(player, level(), hatch, false);
        BlockAccessor accessor = new BlockAccessorImpl(level(), player, new CompoundTag(), false, pos);
        // The first client handler turns the server's groups into views, and the first view's
        // override text is the display line.
        String text = client.energyStorageClients.get(0).getClientGroups(accessor, groups).get(0).views.get(0).overrideText.getString();
        // Stored and capacity are both grouped the same way, e.g. 1234 gives "1,234 / <capacity>
        // FE".
        assertEquals(String.format(java.util.Locale.ROOT, "1,234 / %,d FE", hatch.energyStorage().getMaxEnergyStoredL()), text);
    }
}
