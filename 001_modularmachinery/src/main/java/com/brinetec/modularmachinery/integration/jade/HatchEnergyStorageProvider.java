/*
 * Shows a hatch's stored and maximum energy in Jade. On the server, SERVER packs the amount and
 * capacity of the hatch's energy storage into one view group, and hatches without storage
 * contribute nothing. On the client, the provider from client() decodes each group into an
 * EnergyView and replaces its text with grouped plain numbers. Both sides share one UID, which
 * pairs the client decoder with the server data.
 */
package com.brinetec.modularmachinery.integration.jade;

import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.energy.EnergyAccess;

import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.energy.EnergyStorage;

import snownee.jade.api.Accessor;
import snownee.jade.api.view.ClientViewGroup;
import snownee.jade.api.view.EnergyView;
import snownee.jade.api.view.IClientExtensionProvider;
import snownee.jade.api.view.IServerExtensionProvider;
import snownee.jade.api.view.ViewGroup;

/**
 * 机械舱的能量存储在 Jade 里的显示：服务端发送存量与容量，客户端以 “A / B FE” 文本显示。
 */
public final class HatchEnergyStorageProvider {
    
    private static final ResourceLocation UID = new ResourceLocation("modular_machinery_reborn", "hatch_energy_storage");
    
    /**
     * A single shared server instance is used, while client() builds a new decoder on each call.
     */
    public static final IServerExtensionProvider<MachineHatchBlockEntity, CompoundTag> SERVER = new Server();
    
    private HatchEnergyStorageProvider() {
    }
    
    public static IClientExtensionProvider<CompoundTag, EnergyView> client() {
        return new Client();
    }
    
    /**
     * 服务端采集能量存量与容量，写成 {@link EnergyView}。
     */
    private static final class Server implements IServerExtensionProvider<MachineHatchBlockEntity, CompoundTag> {
        @Override
        public List<ViewGroup<CompoundTag>> getGroups(ServerPlayer player, ServerLevel level, MachineHatchBlockEntity hatch, boolean showDetails) {
            EnergyStorage storage = hatch.energyStorage();
            if (storage == null) {
                return List.of(); // 没有能量存储的舱不显示能量条
            }
            // One group holding one view is sent, so Jade shows a single energy entry per hatch.
            return List.of(new ViewGroup<>(List.of(EnergyView.of(EnergyAccess.stored(storage), EnergyAccess.capacity(storage)))));
        }
        
        @Override
        public ResourceLocation getUid() {
            return UID;
        }
        
        @Override
        public int getDefaultPriority() {
            // A negative default priority places this provider's entry before default-priority
            // providers.
            return -1000;
        }
    }
    
    private static final class Client implements IClientExtensionProvider<CompoundTag, EnergyView> {
        @Override
        public List<ClientViewGroup<EnergyView>> getClientGroups(Accessor<?> accessor, List<ViewGroup<CompoundTag>> groups) {
            return ClientViewGroup.map(groups, tag -> {
                // The text Jade would build is overridden by the values under the Cur and Capacity
                // keys. For example, 12345 and 100000 format as "12,345 / 100,000 FE" under
                // Locale.ROOT, whatever the client's locale is.
                EnergyView view = EnergyView.read(tag, "FE");
                view.overrideText = Component.m_237113_(String.format(Locale.ROOT, "%,d / %,d FE",
                        tag.m_128454_("Cur"), tag.m_128454_("Capacity")));
                return view;
            }, null);
        }
        
        @Override
        public ResourceLocation getUid() {
            return UID;
        }
    }
}
