/*
 * Wires up the client once Forge fires the client setup event. GeckoLib renderers are queued
 * first, and only when that mod is present. Then a single queued task binds each mod menu type to
 * its screen, puts the listed blocks on the cutout layer, and subscribes the selection highlight
 * and ghost preview handlers to the game event bus. Nothing is registered before the event
 * arrives, and these two queued tasks are the only place the registrations happen.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.client.geo.GeoRenderers;
import com.brinetec.modularmachinery.client.preview.WorldGhostPreview;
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
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-only setup: MenuScreens 注册、方块渲染层、本地方块高亮与虚影预览监听。
 */
public final class ClientSetup {

    /**
     * Holds static entry points only and is never instantiated.
     */
    private ClientSetup() {}

    /**
     * Expected to run once per client setup event. A second call would queue every screen factory,
     * render layer and listener again, registering each of them twice.
     */
    public static void onClientSetup(FMLClientSetupEvent event) {
        // 先注册 GeckoLib renderers, 再通过 enqueueWork 在主线程注册界面与监听器。
        onRegisterRenderers(event);
        // Screen binding, render layers and listener subscriptions run together in one task on the
        // main thread, instead of on the thread that delivered the setup event.
        event.enqueueWork(() -> {
            // The explicit ScreenConstructor cast fixes the menu and screen type arguments so the
            // constructor reference matches the generic register method. The same pattern repeats
            // for all eight menu types below.
            MenuScreens.m_96206_(ModMenus.MACHINE_CONTROLLER.get(),
                (MenuScreens.ScreenConstructor<MachineControllerMenu, MachineControllerScreen>)
                    MachineControllerScreen::new);
            MenuScreens.m_96206_(ModMenus.MACHINE_HATCH.get(),
                (MenuScreens.ScreenConstructor<MachineHatchMenu, MachineHatchScreen>)
                    MachineHatchScreen::new);
            MenuScreens.m_96206_(ModMenus.ME_ITEM_BUS.get(),
                (MenuScreens.ScreenConstructor<MeItemBusMenu, MeItemBusScreen>)
                    MeItemBusScreen::new);
            MenuScreens.m_96206_(ModMenus.ME_PATTERN_PROVIDER.get(),
                (MenuScreens.ScreenConstructor<MePatternProviderMenu, MePatternProviderScreen>)
                    MePatternProviderScreen::new);
            MenuScreens.m_96206_(ModMenus.PARALLEL_CONTROLLER.get(),
                (MenuScreens.ScreenConstructor<ParallelControllerMenu, ParallelControllerScreen>)
                    ParallelControllerScreen::new);
            MenuScreens.m_96206_(ModMenus.HATCH_GROUP.get(),
                (MenuScreens.ScreenConstructor<HatchGroupMenu, HatchGroupScreen>)
                    HatchGroupScreen::new);
            MenuScreens.m_96206_(ModMenus.UPGRADE_BUS.get(),
                (MenuScreens.ScreenConstructor<UpgradeBusMenu, UpgradeBusScreen>)
                    UpgradeBusScreen::new);
            MenuScreens.m_96206_(ModMenus.FACTORY_CONTROLLER.get(),
                (MenuScreens.ScreenConstructor<FactoryControllerMenu, FactoryControllerScreen>)
                    FactoryControllerScreen::new);

            // 这些方块使用 cutout 渲染层。
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.PARALLEL_CONTROLLER.get(), RenderType.m_110463_());
            // Both of these blocks are always registered, so they get the cutout layer
            // unconditionally.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.UPGRADE_BUS.get(), RenderType.m_110463_());
            // The three ME blocks are read through get() only when ModBlocks.AE2_LOADED is set, so
            // their registry objects are never resolved without AE2.
            if (ModBlocks.AE2_LOADED) {
                ItemBlockRenderTypes.setRenderLayer(ModBlocks.ME_ITEM_INPUT_BLOCK.get(), RenderType.m_110463_());
                ItemBlockRenderTypes.setRenderLayer(ModBlocks.ME_ITEM_OUTPUT_BLOCK.get(), RenderType.m_110463_());
                ItemBlockRenderTypes.setRenderLayer(ModBlocks.ME_PATTERN_PROVIDER_BLOCK.get(), RenderType.m_110463_());
            }

            // 选定方块本地高亮:
            //   - RenderLevelStageEvent 用于实际画(渲染阶段)
            //   - LoggingOutEvent 让退地图时清空
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                SelectionHighlight::onRenderLevelStage);
            // Forge picks the event type from each handler's parameter, so this logout listener
            // and the render listener above share the game bus without naming an event class.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                SelectionHighlight::onLoggingOut);

            // 虚影预览：世界叠层 + 客户端 tick + 登出清理。
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                WorldGhostPreview::onRenderLevelStage);
            // A per-tick hook for the ghost overlay, registered alongside its render and logout
            // handlers.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                WorldGhostPreview::onClientTick);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                WorldGhostPreview::onLoggingOut);

        });
    }

    /**
     * GeckoLib 渲染器注册, 通过 enqueueWork 执行。
     */
    public static void onRegisterRenderers(FMLClientSetupEvent event) {
        // GeckoLib 未加载时跳过 renderer 注册。
        if (!net.minecraftforge.fml.ModList.get().isLoaded("geckolib")) return;
        // Renderer registration is deferred to the main thread like the rest of setup, and it is
        // skipped entirely when GeckoLib is absent.
        event.enqueueWork(GeoRenderers::register);
    }
}
