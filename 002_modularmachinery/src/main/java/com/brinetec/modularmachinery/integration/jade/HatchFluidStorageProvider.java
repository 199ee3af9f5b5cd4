/*
 * Answers Jade's fluid-storage request for machine hatches and records a running diagnostic of
 * those requests. On the server, ServerProvider checks that the hatch is a fluid hatch with a tank
 * and writes one fluid view tag holding the fluid and the tank capacity. On the client,
 * ClientProvider decodes those tags back into fluid views. Both sides share UID so their data is
 * paired. Each server request updates shared counters and a last-result text that diagnostics()
 * reports.
 */
package com.brinetec.modularmachinery.integration.jade;

import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fluids.FluidStack;

import snownee.jade.api.Accessor;
import snownee.jade.api.fluid.JadeFluidObject;
import snownee.jade.api.view.ClientViewGroup;
import snownee.jade.api.view.FluidView;
import snownee.jade.api.view.IClientExtensionProvider;
import snownee.jade.api.view.IServerExtensionProvider;
import snownee.jade.api.view.ViewGroup;

/**
 * Supplies the contents of a fluid hatch's tank to Jade's fluid storage view and keeps simple
 * request diagnostics.
 */
public final class HatchFluidStorageProvider {

    /**
     * The server and client providers return this same id, so the tags written by one are decoded
     * by the other.
     */
    private static final ResourceLocation UID = new ResourceLocation("modular_machinery_reborn", "hatch_fluid_storage");

    /**
     * One shared server instance, while client() builds a new client provider on each call.
     */
    public static final IServerExtensionProvider<MachineHatchBlockEntity, CompoundTag> SERVER =
            new ServerProvider();
    /**
     * Counts every server request, including those that end with no fluid bar.
     */
    private static final AtomicInteger REQUESTS = new AtomicInteger();
    /**
     * Counts only requests that returned a fluid bar, so the gap to REQUESTS is the number of
     * rejected or empty hatches.
     */
    private static final AtomicInteger PROVIDED = new AtomicInteger();
    /**
     * Volatile so a read on another thread sees the latest text written by getGroups.
     */
    private static volatile String lastResult = "尚未收到 Jade 请求";

    public static IClientExtensionProvider<CompoundTag, FluidView> client() {
        return new ClientProvider();
    }

    private HatchFluidStorageProvider() {
    }

    /**
     * The three values are read one by one, so a request running at the same time can leave them
     * one step apart.
     */
    public static String diagnostics() {
        return "服务端请求 " + REQUESTS.get() + " 次 / 返回流体条 " + PROVIDED.get() + " 次；最近一次: " + lastResult;
    }

    private static final class ServerProvider
            implements IServerExtensionProvider<MachineHatchBlockEntity, CompoundTag> {

        @Override
        public List<ViewGroup<CompoundTag>> getGroups(ServerPlayer player, ServerLevel level,
                                                      MachineHatchBlockEntity hatch, boolean showDetails) {
            REQUESTS.incrementAndGet();
            // An empty list makes Jade show no fluid bar from this provider for hatches of another
            // family or with no tank.
            if (hatch.kind().family() != HatchKind.Family.FLUID || hatch.fluidTank() == null) {
                lastResult = "非流体仓";
                return List.of();
            }
            FluidStack fluid = hatch.fluidTank().getFluid();
            // The raw amount is logged beside the empty reading, so a hatch that reads empty while
            // holding 500 mB can be spotted in diagnostics().
            if (fluid.isEmpty()) {
                lastResult = hatch.m_58899_().m_123344_() + " 仓内读为空；原始量="
                        + hatch.realFluidAmount() + " mB";
                return List.of();
            }
            PROVIDED.incrementAndGet();
            lastResult = hatch.m_58899_().m_123344_() + " "
                    + fluid.getFluid().m_205069_().m_205785_().m_135782_() + " "
                    + fluid.getAmount() + "/" + hatch.fluidTank().getCapacity() + " mB";
            // The amount is written against the tank capacity, so 4000 mB in an 8000 mB tank gives
            // a half-full bar.
            CompoundTag view = FluidView.writeDefault(
                    JadeFluidObject.of(fluid.getFluid(), fluid.getAmount()),
                    hatch.fluidTank().getCapacity());
            // Always one group with exactly one view.
            return List.of(new ViewGroup<>(List.of(view)));
        }

        @Override
        public ResourceLocation getUid() {
            return UID;
        }

        @Override
        public int getDefaultPriority() {
            return -1000;
        }
    }

    private static final class ClientProvider implements IClientExtensionProvider<CompoundTag, FluidView> {
        @Override
        public List<ClientViewGroup<FluidView>> getClientGroups(Accessor<?> accessor,
                List<ViewGroup<CompoundTag>> groups) {
            // Decodes each tag with FluidView::readDefault, so it depends on the server side
            // writing tags with writeDefault.
            return ClientViewGroup.map(groups, FluidView::readDefault, null);
        }

        @Override
        public ResourceLocation getUid() {
            return UID;
        }
    }
}
