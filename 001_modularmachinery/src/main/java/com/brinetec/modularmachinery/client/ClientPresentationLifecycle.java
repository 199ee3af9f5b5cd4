/*
 * Subscribes, on the client's mod event bus, a resource reload listener that clears cached client
 * model data and resets MachineBloom every time resources reload.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.script.ClientModelRegistry;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "modular_machinery_reborn", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientPresentationLifecycle {

    @SubscribeEvent
    public static void register(RegisterClientReloadListenersEvent event) {
        // The cast makes ResourceManagerReloadListener the lambda's target type, so this single
        // callback runs after each reload.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            ClientModelRegistry.invalidateCaches();
            MachineBloom.reset();
        });
    }
}
