/*
 * Wires up the client when the setup event fires: it links each mod menu type to the screen that
 * displays it, assigns block render layers, and attaches per-frame, per-tick, GUI and logout
 * handlers to the game event bus. onClientSetup first delegates to onRegisterRenderers, which
 * schedules GeckoLib renderers only when that mod is present. It then enqueues the rest as one
 * batch.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.client.preview.PreviewBlockEntities;
import com.brinetec.modularmachinery.client.preview.PreviewDebugOverlay;
import com.brinetec.modularmachinery.client.preview.WorldGhostPreview;
import com.brinetec.modularmachinery.magic.MagicBlocks;
import com.brinetec.modularmachinery.magic.MagicHatchMenu;
import com.brinetec.modularmachinery.menu.FactoryControllerMenu;
import com.brinetec.modularmachinery.menu.HatchGroupMenu;
import com.brinetec.modularmachinery.menu.MachineControllerMenu;
import com.brinetec.modularmachinery.menu.MachineHatchMenu;
import com.brinetec.modularmachinery.menu.MeItemBusMenu;
import com.brinetec.modularmachinery.menu.MePatternProviderMenu;
import com.brinetec.modularmachinery.menu.ModMenus;
import com.brinetec.modularmachinery.menu.ParallelControllerMenu;
import com.brinetec.modularmachinery.menu.UpgradeBusMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class ClientSetup {

    private ClientSetup() {
    }

    public static void onClientSetup(FMLClientSetupEvent event) {
        // Kept in a separate method so the optional GeckoLib renderers are only reached after the
        // mod-presence check in onRegisterRenderers.
        onRegisterRenderers(event);
        // Everything inside is deferred through enqueueWork, which Forge runs on the main thread
        // rather than on the parallel mod-loading thread that delivers this event.
        event.enqueueWork(() -> {
            // Each factory takes the menu type's own menu class, so it needs ModMenus to register
            // this menu type for that class. The lambdas declare their parameter types, as javac
            // can't infer the screen type of an implicit lambda here; being lambdas, they load a
            // screen class only when that screen opens.
            MenuScreens.m_96206_(ModMenus.MACHINE_CONTROLLER.get(),
                    (MachineControllerMenu menu, Inventory inv, Component title) -> new MachineControllerScreen(menu, inv, title)
            );
            MenuScreens.m_96206_(ModMenus.MACHINE_HATCH.get(),
                    (MachineHatchMenu menu, Inventory inv, Component title) -> new MachineHatchScreen(menu, inv, title)
            );
            MenuScreens.m_96206_(ModMenus.MAGIC_HATCH.get(),
                    (MagicHatchMenu menu, Inventory inv, Component title) -> new MagicHatchScreen(menu, inv, title)
            );
            // Every block returned by MagicBlocks.blocks() receives the same render layer that the
            // parallel controller, upgrade bus and ME blocks get below.
            for (Block block : MagicBlocks.blocks()) {
                ItemBlockRenderTypes.setRenderLayer(block, RenderType.m_110463_());
            }
            MenuScreens.m_96206_(ModMenus.ME_ITEM_BUS.get(),
                    (MeItemBusMenu menu, Inventory inv, Component title) -> new MeItemBusScreen(menu, inv, title)
            );
            MenuScreens.m_96206_(ModMenus.ME_PATTERN_PROVIDER.get(),
                    (MePatternProviderMenu menu, Inventory inv, Component title) -> new MePatternProviderScreen(menu, inv, title)
            );
            MenuScreens.m_96206_(ModMenus.PARALLEL_CONTROLLER.get(),
                    (ParallelControllerMenu menu, Inventory inv, Component title) -> new ParallelControllerScreen(menu, inv, title)
            );
            MenuScreens.m_96206_(ModMenus.HATCH_GROUP.get(),
                    (HatchGroupMenu menu, Inventory inv, Component title) -> new HatchGroupScreen(menu, inv, title)
            );
            MenuScreens.m_96206_(ModMenus.UPGRADE_BUS.get(),
                    (UpgradeBusMenu menu, Inventory inv, Component title) -> new UpgradeBusScreen(menu, inv, title));
            MenuScreens.m_96206_(ModMenus.FACTORY_CONTROLLER.get(),
                    (FactoryControllerMenu menu, Inventory inv, Component title) -> new FactoryControllerScreen(menu, inv, title));
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.PARALLEL_CONTROLLER.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.UPGRADE_BUS.get(), RenderType.m_110463_());
            // The four ME blocks are looked up only when ModBlocks.AE2_LOADED is true; without
            // that flag their registry entries are never touched here.
            if (ModBlocks.AE2_LOADED) {
                ItemBlockRenderTypes.setRenderLayer(ModBlocks.ME_ITEM_INPUT_BLOCK.get(), RenderType.m_110463_());
                ItemBlockRenderTypes.setRenderLayer(ModBlocks.ME_ITEM_OUTPUT_BLOCK.get(), RenderType.m_110463_());
                ItemBlockRenderTypes.setRenderLayer(ModBlocks.ME_PATTERN_PROVIDER_BLOCK.get(), RenderType.m_110463_());
                ItemBlockRenderTypes.setRenderLayer(ModBlocks.ME_PATTERN_MIRROR_BLOCK.get(), RenderType.m_110463_());
            }
            // These listeners go on Forge's game event bus, not the mod bus, because render, tick,
            // GUI and logout events are posted there. Most classes pair an onLoggingOut handler
            // with their render or tick handler.
            MinecraftForge.EVENT_BUS.addListener(SelectionHighlight::onRenderLevelStage);
            MinecraftForge.EVENT_BUS.addListener(SelectionHighlight::onLoggingOut);
            MinecraftForge.EVENT_BUS.addListener(SelectionHighlight::onLevelUnload);
            MinecraftForge.EVENT_BUS.addListener(ConstructToolClient::onGui);
            MinecraftForge.EVENT_BUS.addListener(WorldGhostPreview::onRenderLevelStage);
            MinecraftForge.EVENT_BUS.addListener(WorldGhostPreview::onClientTick);
            MinecraftForge.EVENT_BUS.addListener(WorldGhostPreview::onLoggingOut);
            MinecraftForge.EVENT_BUS.addListener(PreviewDebugOverlay::onDebugText);
            MinecraftForge.EVENT_BUS.addListener(PreviewDebugOverlay::onLoggingOut);
            MinecraftForge.EVENT_BUS.addListener(PreviewBlockEntities::onLoggingOut);
            MinecraftForge.EVENT_BUS.addListener(WorldComponentHider::onClientTick);
            MinecraftForge.EVENT_BUS.addListener(WorldComponentHider::onLoggingOut);
            MinecraftForge.EVENT_BUS.addListener(MachineBloom::onRenderLevelStage);
            MinecraftForge.EVENT_BUS.addListener(MachineBloom::onLoggingOut);
        });
    }

    public static void onRegisterRenderers(FMLClientSetupEvent event) {
        // Returns without queuing anything when GeckoLib is absent, so the GeoRenderers method
        // reference below is only evaluated when that mod is loaded.
        if (!net.minecraftforge.fml.ModList.get().isLoaded("geckolib")) {
            return;
        }
        event.enqueueWork(com.brinetec.modularmachinery.client.geo.GeoRenderers::register);
    }

}
