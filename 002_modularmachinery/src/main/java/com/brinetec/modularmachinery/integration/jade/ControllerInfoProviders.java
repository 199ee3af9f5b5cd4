/*
 * Shows a machine controller's state in the Jade block tooltip. Server copies the controller's
 * state into a tag and writes only the keys that apply, and Client turns that tag into tooltip
 * lines. Client treats whether a key is present as the signal for each optional line. The two
 * classes share only the key names and the ID.
 */
package com.brinetec.modularmachinery.integration.jade;

import com.mojang.authlib.GameProfile;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.machine.ControllerStatus;

import java.text.DecimalFormat;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Server-side data + client-side display for the machine controller. */
public final class ControllerInfoProviders {
    /**
     * Both providers return this uid from getUid.
     */
    public static final ResourceLocation ID =
            new ResourceLocation("modular_machinery_reborn", "controller_info");

    private ControllerInfoProviders() {}

    /**
     * Runs with world access. It writes the keys in a fixed order and stops early for unformed
     * controllers, so their tags hold only owner and structure data.
     */
    public static final class Server implements IServerDataProvider<BlockAccessor> {

        @Override
        public ResourceLocation getUid() {
            return ID;
        }

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            if (!(accessor.getBlockEntity() instanceof MachineControllerBlockEntity controller)) {
                return;
            }
            Player viewer = accessor.getPlayer();
            Level level = accessor.getLevel();

            // The client reads a missing "status" key as having no controller data, so this key is
            // written for every controller.
            data.m_128379_("formed", controller.isFormed());
            data.m_128359_("status", controller.status().translationKey());

            UUID ownerUuid = controller.getOwner();
            if (ownerUuid != null) {
                data.m_128359_("owner", resolveOwnerName(level, ownerUuid, viewer));
                // "owner_self" lets the client show its own localized text instead of the empty
                // name marker.
                data.m_128379_("owner_self", ownerUuid.equals(viewer.m_20148_()));
            }

            if (!controller.isFormed()) {
                return;
            }
            int parallelism = controller.activeParallelism();
            int ceiling = controller.parallelCeiling();
            // The parallelism line appears only when more than one run is active. "ceiling" is
            // written only alongside "parallelism", and the client reads it only in that case.
            if (parallelism > 1) {
                data.m_128405_("parallelism", parallelism);
                data.m_128405_("ceiling", ceiling);
            }
            String failure = controller.startFailureKey();
            if (failure != null) {
                data.m_128359_("failure", failure);
            }
            String failureCause = controller.failureCauseText();
            if (failureCause != null) {
                data.m_128359_("failureCause", failureCause);
            }
            // Progress is sent only while crafting with a positive maxProgress. This keeps the
            // client's division by maxProgress away from zero.
            if (controller.status() == ControllerStatus.CRAFTING && controller.maxProgress() > 0) {
                data.m_128405_("progress", controller.progress());
                data.m_128405_("maxProgress", controller.maxProgress());
            }
            // The array is read as [input, output]. Zero or negative values are left out, and so
            // is their tooltip line.
            long[] energy = controller.energySnapshot(level);
            if (energy[0] > 0) {
                data.m_128356_("energyIn", energy[0]);
            }
            if (energy[1] > 0) {
                data.m_128356_("energyOut", energy[1]);
            }
        }

        /**
         * Returns "" when the viewer is the owner, or the cached profile name. If there is no
         * server or the cache has no entry, it returns "? (UUID: …)".
         */
        private static String resolveOwnerName(Level level, UUID ownerUuid, Player viewer) {
            // The viewer is the owner → empty marker; the client shows its own localized text.
            if (ownerUuid.equals(viewer.m_20148_())) {
                return "";
            }
            // Look the owner up in the server's profile cache.
            MinecraftServer server = level.m_7654_();
            GameProfile profile = server == null ? null
                    : server.m_129927_().m_11002_(ownerUuid).orElse(null);
            return profile == null ? "? (UUID: " + ownerUuid + ")" : profile.getName();
        }
    }

    /**
     * Builds the tooltip from the tag. The owner line, if any, comes first, then the structure
     * line; the remaining lines appear only for formed structures.
     */
    public static final class Client implements IBlockComponentProvider {

        @Override
        public ResourceLocation getUid() {
            return ID;
        }

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            CompoundTag data = accessor.getServerData();
            if (data.m_128456_() || !data.m_128441_("status")) {
                return;
            }
            if (data.m_128441_("owner")) {
                String owner = data.m_128461_("owner");
                // The name text is ignored when the viewer is the owner.
                Component ownerValue = data.m_128471_("owner_self")
                        ? Component.m_237115_("jade.modular_machinery_reborn.machine.owner.self")
                        : Component.m_237113_(owner);
                tooltip.add(Component.m_237115_("jade.modular_machinery_reborn.machine.owner")
                        .m_7220_(ownerValue));
            }
            boolean formed = data.m_128471_("formed");
            tooltip.add(Component.m_237115_(data.m_128471_("formed")
                    ? "jade.modular_machinery_reborn.machine.structure.found"
                    : "jade.modular_machinery_reborn.machine.structure.none"));
            if (!formed) {
                return;
            }
            String status = data.m_128461_("status");
            // A status key ending in ".crafting" is shown as the generic working text. Any other
            // status string is used directly as a translation key.
            boolean crafting = status.endsWith(".crafting");
            tooltip.add(Component.m_237115_(crafting
                    ? "jade.modular_machinery_reborn.machine.working" : status));
            if (data.m_128441_("parallelism")) {
                tooltip.add(Component.m_237110_("jade.modular_machinery_reborn.machine.parallelism",
                        data.m_128451_("parallelism"), data.m_128451_("ceiling")));
            }
            if (data.m_128441_("failure")) {
                tooltip.add(Component.m_237115_(data.m_128461_("failure")).m_130940_(ChatFormatting.RED));
            }
            if (data.m_128441_("failureCause")) {
                String cause = data.m_128461_("failureCause");
                // Text containing a dot is treated as a translation key; otherwise it is shown as
                // literal text.
                MutableComponent causeComponent = cause.contains(".")
                        ? Component.m_237115_(cause) : Component.m_237113_(cause);
                tooltip.add(causeComponent.m_130940_(ChatFormatting.RED));
            }
            if (data.m_128441_("progress")) {
                int progress = data.m_128451_("progress");
                int max = data.m_128451_("maxProgress");
                // The long multiply keeps progress * 100 from overflowing int. With progress 50
                // and max 200, the result is 5000 / 200 = 25, giving "25%". In the detailed view,
                // ticks are divided by 20, giving "2.5 s / 10.0 s".
                int percent = (int) (progress * 100L / max);
                String amount = accessor.showDetails()
                        ? String.format("%.1f s / %.1f s", progress / 20f, max / 20f)
                        : percent + "%";
                tooltip.add(Component.m_237110_("jade.modular_machinery_reborn.machine.progress",
                        amount));
            }
            if (data.m_128441_("energyIn")) {
                tooltip.add(Component.m_237110_("jade.modular_machinery_reborn.machine.energy.in",
                        formatEnergy(accessor, data.m_128454_("energyIn"))));
            }
            if (data.m_128441_("energyOut")) {
                tooltip.add(Component.m_237110_("jade.modular_machinery_reborn.machine.energy.out",
                        formatEnergy(accessor, data.m_128454_("energyOut"))));
            }
        }

        /**
         * The detailed view shows raw digits. Otherwise the default locale's integer format adds
         * grouping, so 1234567 becomes "1,234,567" in an English locale.
         */
        private static String formatEnergy(BlockAccessor accessor, long value) {
            return accessor.showDetails()
                    ? Long.toString(value)
                    : DecimalFormat.getIntegerInstance().format(value);
        }
    }
}
