/*
 * Checks the mod's Jade integration by doing Jade's part by hand. A one-time setup builds the
 * plugin reflectively and lets it fill fresh common and client registrations, which every test
 * then reads providers from. lookAt repeats Jade's two-sided flow: server providers write into a
 * tag, then client components read an accessor over that tag and build the tooltip, which rows
 * splits into lines. The controller test checks the owner, structure, working and progress rows,
 * including how they differ for another viewer and after a casing is broken. The hatch test checks
 * the energy text, the fluid bar ratio and the collected-tooltip callback that rewrites Jade's
 * generic fluid row.
 */
package com.brinetec.modularmachinery.integration.jade;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.machine.ControllerStatus;
import com.brinetec.modularmachinery.machine.MachineSite;
import com.brinetec.modularmachinery.machine.TdMachines;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.Identifiers;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.view.ClientViewGroup;
import snownee.jade.api.view.EnergyView;
import snownee.jade.api.view.FluidView;
import snownee.jade.api.view.IServerExtensionProvider;
import snownee.jade.api.view.ViewGroup;
import snownee.jade.impl.BlockAccessorImpl;
import snownee.jade.impl.Tooltip;
import snownee.jade.impl.WailaClientRegistration;
import snownee.jade.impl.WailaCommonRegistration;

import java.util.Arrays;
import java.util.List;

import static com.brinetec.modularmachinery.machine.MachineSite.item;
import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.tickUntil;
import static org.junit.jupiter.api.Assertions.*;

/** The Jade plugin, with the test playing Jade: it finds the plugin, asks the server for data and builds the tooltip. */
class JadePluginTest {
    /**
     * Fresh registrations that the plugin fills once in jadeLoadsThePlugin; every helper and test
     * reads Jade's providers from these two.
     */
    private static final WailaCommonRegistration common = new WailaCommonRegistration();
    private static final WailaClientRegistration client = new WailaClientRegistration();

    @BeforeAll
    static void jadeLoadsThePlugin() throws ReflectiveOperationException {
        // Called only for its side effect, so the shared server exists before the plugin
        // registers.
        MachineSite.server();
        // Jade finds plugins by this annotation and builds them through a no-argument constructor;
        // the test does both steps itself, with common registration before client registration.
        assertTrue(ModularMachineryJadePlugin.class.isAnnotationPresent(WailaPlugin.class));
        IWailaPlugin plugin = ModularMachineryJadePlugin.class.getDeclaredConstructor().newInstance();
        plugin.register(common);
        plugin.registerClient(client);
    }

    /** Jade on the server writes the block's data, then on the client builds its tooltip and runs the callbacks. */
    private static Tooltip lookAt(ServerPlayer viewer, BlockPos pos) {
        // One tag carries the data. Every server provider whose target class matches the block
        // entity writes into it, and a second accessor over the same tag stands in for the copy
        // the client receives.
        CompoundTag data = new CompoundTag();
        BlockAccessor server = new BlockAccessorImpl(level(), viewer, data, false, pos);
        common.blockDataProviders.stream().filter(e -> e.target().isInstance(server.getBlockEntity()))
                .forEach(e -> e.provider().appendServerData(data, server));
        BlockAccessor accessor = new BlockAccessorImpl(level(), viewer, data, false, pos);
        Tooltip tooltip = new Tooltip();
        // Jade's name row comes first, so the plugin's rows start at index 1, which is why the
        // tests compare subList(1, size).
        tooltip.add(accessor.getBlock().m_49954_(), Identifiers.CORE_OBJECT_NAME);
        // Only client components that target this block's class run, and key -> true turns every
        // config option on.
        client.blockComponents.stream().filter(e -> e.target().isInstance(accessor.getBlock()))
                .forEach(e -> e.provider().appendTooltip(tooltip, accessor, key -> true));
        return tooltip;
    }

    private static List<String> rows(Tooltip tooltip) {
        // One list entry per tooltip line, split on newlines.
        return Arrays.asList(tooltip.getMessage().split("\n"));
    }

    /**
     * Builds the text of one of the plugin's machine keys. For example, tr("progress", "25%")
     * gives the translation of jade.modular_machinery_reborn.machine.progress with 25% filled in.
     */
    private static String tr(String key, Object... args) {
        return Component.m_237110_("jade.modular_machinery_reborn.machine." + key, args).getString();
    }

    @Test
    void controllerTooltipShowsOwnerStructureWorkAndProgress() {
        ServerPlayer owner = MachineSite.player("td_jade_owner", 0f);
        MachineSite.Machine press = TdMachines.press(owner, new BlockPos(12100, 64, 12000));
        MachineControllerBlockEntity controller = press.controller();
        press.hatch(press.input()).itemHandler().insertItem(0, new ItemStack(item("minecraft:raw_gold"), 1), false);
        // Waits for crafting with progress at least 10, then computes the expected percent with
        // integer division, e.g. progress 12 of 40 gives 1200 / 40 = 30. No tick runs before
        // lookAt, so progress does not move in between.
        tickUntil(() -> controller.status() == ControllerStatus.CRAFTING && controller.progress() >= 10, 60, "crafting");
        int percent = controller.progress() * 100 / controller.maxProgress();

        List<String> rows = rows(lookAt(owner, press.controllerPos()));
        // The owner looking sees the owner label followed by the self text, then the structure
        // found, working and progress rows in that order.
        assertEquals(List.of(tr("owner") + tr("owner.self"), tr("structure.found"), tr("working"), tr("progress", percent + "%")),
                rows.subList(1, rows.size()));

        ServerPlayer other = MachineSite.player("td_jade_viewer", 0f);
        // Another player sees the owner's name in place of the self text.
        assertEquals(tr("owner") + "td_jade_owner", rows(lookAt(other, press.controllerPos())).get(1));

        // The break event is posted as the owner before the block is removed without drops. Within
        // 5 ticks the controller must unform, leaving only the owner row and the no-structure row.
        ForgeHooks.onBlockBreakEvent(level(), owner, press.casing());      // the owner breaks the casing
        level().m_46961_(press.casing(), false);
        tickUntil(() -> !controller.isFormed(), 5, "unformed");
        List<String> unformed = rows(lookAt(owner, press.controllerPos()));
        assertEquals(List.of(tr("owner") + tr("owner.self"), tr("structure.none")), unformed.subList(1, unformed.size()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void hatchesShowTheirEnergyAsNumbersAndTheirFluidAsTheModsOwnBarUnderTheHatchName() {
        ServerPlayer viewer = MachineSite.player("td_jade_owner", 0f);
        Minecraft mc = TdMachines.client(viewer);
        // Two tiny hatches two blocks apart, one for energy and one for fluid, both placed as this
        // player.
        BlockPos energyPos = new BlockPos(12110, 64, 12000);
        BlockPos fluidPos = new BlockPos(12112, 64, 12000);
        MachineSite.place(viewer, "modular_machinery_reborn:energy_input_hatch_tiny", energyPos);
        MachineSite.place(viewer, "modular_machinery_reborn:fluid_input_hatch_tiny", fluidPos);
        MachineHatchBlockEntity energy = (MachineHatchBlockEntity) level().m_7702_(energyPos);
        MachineHatchBlockEntity fluid = (MachineHatchBlockEntity) level().m_7702_(fluidPos);
        // Energy is set before the 2 ticks that carry the new hatches to the client. The fluid is
        // filled after them, and 6 more ticks plus a client tick bring the 500 mB to the client's
        // copy.
        energy.energyStorage().setStored(1234);
        MachineSite.server().tick(2);                       // the placed hatches reach the client
        fluid.fluidTank().fill(new FluidStack(Fluids.f_76193_, 500), IFluidHandler.FluidAction.EXECUTE);
        MachineSite.server().tick(6);
        mc.runTick();
        // The energy accessor reads the server level, while the fluid accessor reads the client
        // level, so the fluid view and the callback see the synced hatch.
        BlockAccessor energyAccessor = new BlockAccessorImpl(level(), viewer, new CompoundTag(), false, energyPos);
        // The client's Jade looks at its own copy of the hatch.
        BlockAccessor fluidAccessor = new BlockAccessorImpl(mc.f_91073_, viewer, new CompoundTag(), false, fluidPos);

        // The first registered energy provider is cast to its server-extension form to get the
        // groups that would be sent; the first client energy handler then turns them into views.
        var energyServer = (IServerExtensionProvider<MachineHatchBlockEntity, CompoundTag>) common.energyStorageProviders.get(0).provider();
        List<ViewGroup<CompoundTag>> energyGroups = energyServer.getGroups(viewer, level(), energy, false);
        List<ClientViewGroup<EnergyView>> energyViews = client.energyStorageClients.get(0).getClientGroups(energyAccessor, energyGroups);
        // The expected text uses the capacity the server put in the view's Capacity tag, formatted
        // with ROOT grouping, e.g. a capacity of 10000 gives "1,234 / 10,000 FE".
        long capacity = energyGroups.get(0).views.get(0).m_128454_("Capacity");
        assertEquals(String.format(java.util.Locale.ROOT, "1,234 / %,d FE", capacity),
                energyViews.get(0).views.get(0).overrideText.getString());

        var fluidServer = (IServerExtensionProvider<MachineHatchBlockEntity, CompoundTag>) common.fluidStorageProviders.get(0).provider();
        // An energy hatch gives the fluid provider an empty group list, so no fluid bar is drawn
        // for it.
        assertEquals(List.of(), fluidServer.getGroups(viewer, level(), energy, false), "no fluid bar on an energy hatch");
        List<ViewGroup<CompoundTag>> fluidGroups = fluidServer.getGroups(viewer, level(), fluid, false);
        FluidView view = client.fluidStorageClients.get(0).getClientGroups(fluidAccessor, fluidGroups).get(0).views.get(0);
        // The bar's ratio is 500 over the tank's capacity, e.g. 0.5 for a 1000 mB tank, checked to
        // within 1e-6.
        assertEquals(500f / fluid.fluidTank().getCapacity(), view.ratio, 1e-6f);

        // Jade's generic rows (name, then its own fluid bar), rewritten by the plugin's collected-tooltip callback.
        Tooltip tooltip = new Tooltip();
        // The block's name goes first, then the fluid element tagged with the universal fluid
        // storage id, so that the callback can find it.
        tooltip.add(fluidAccessor.getBlock().m_49954_(), Identifiers.CORE_OBJECT_NAME);
        tooltip.add(view.overlay.tag(Identifiers.UNIVERSAL_FLUID_STORAGE));
        // After the callback, the first row is the hatch's own display name, the tagged element is
        // gone and the view's current amount appears in the text. A second run must not add the
        // name again.
        client.onTooltipCollected(tooltip, fluidAccessor);
        assertEquals(fluid.m_5446_().getString(), rows(tooltip).get(0));
        assertTrue(tooltip.get(Identifiers.UNIVERSAL_FLUID_STORAGE).isEmpty());
        assertTrue(tooltip.getMessage().contains(view.current), tooltip.getMessage());
        client.onTooltipCollected(tooltip, fluidAccessor);
        assertEquals(1, rows(tooltip).stream().filter(row -> row.equals(fluid.m_5446_().getString())).count(), "once only");
    }
}
