package com.brinetec.modularmachinery.network;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.item.MachineProjectorItem;
import com.brinetec.modularmachinery.machine.BlockMatcher;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachinePattern;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.machine.MachineStructures;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server "send me the world-space ghost pattern for this controller". The server
 * resolves the controller's ghost structure and answers with the block descriptors per position.
 *
 * <p>Requests are guarded: we only answer for a controller at {@code pos} in a loaded chunk,
 * within range of the player, for players holding a projector in either hand, and at most once
 * per few ticks per player.
 */
public final class ProjectorRequestPacket {

    /**
     * 64 blocks, kept squared so it can be compared directly with a squared distance.
     */
    private static final double MAX_REQUEST_RANGE_SQUARED = 64.0 * 64.0;

    private final BlockPos pos;

    public ProjectorRequestPacket(BlockPos pos) {
        this.pos = pos;
    }

    public ProjectorRequestPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
    }

    /** Per-player cooldown to throttle the structure resolve to once per few ticks. */
    private static final Map<ServerPlayer, Long> LAST_REQUEST =
            new WeakHashMap<>();

    public static void handle(ProjectorRequestPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            // The cheap checks run first: range, a projector in either hand, then a loaded chunk.
            // Only after these is the block entity looked up.
            if (player.m_20183_().m_123331_(message.pos) > MAX_REQUEST_RANGE_SQUARED) return;
            if (!(player.m_21205_().m_41720_() instanceof MachineProjectorItem)
                    && !(player.m_21206_().m_41720_() instanceof MachineProjectorItem)) return;
            if (!player.m_9236_().m_46805_(message.pos)) return;

            // throttle: at most one resolve per ~5 ticks per player
            long now = player.m_9236_().m_46467_();
            // The new time is stored even when the request is then dropped. With last 100, a
            // request at 103 is dropped and resets last to 103, so requests less than 5 ticks
            // apart keep being dropped. Keys are weak, so entries do not keep a player object
            // alive.
            Long last = LAST_REQUEST.put(player, now);
            // If the stored time is later than now, the request is answered instead of throttled.
            if (last != null && now >= last && now - last < 5) return;

            BlockEntity be = player.m_9236_().m_7702_(message.pos);
            if (!(be instanceof MachineControllerBlockEntity controller)) return;

            ResourceLocation machineId = controller.previewMachineId();
            // A controller with no preview machine gets no response at all.
            if (machineId == null) return;
            MachineDefinition machine = MachineRegistry.byId(machineId).orElse(null);
            if (machine == null) return;

            MachinePattern structure = MachineStructures.ghostStructure(controller, machine);
            // A LinkedHashMap keeps the structure's position order in the response.
            Map<BlockPos, List<String>> descriptors = new LinkedHashMap<>();
            for (Map.Entry<BlockPos, List<BlockMatcher>> entry
                    : structure.positions().entrySet()) {
                // Each matcher becomes its descriptor string, in the order listed for that
                // position.
                List<String> raw = new ArrayList<>(entry.getValue().size());
                for (BlockMatcher matcher : entry.getValue()) {
                    raw.add(matcher.descriptor());
                }
                descriptors.put(entry.getKey(), raw);
            }
            ProjectorResponsePacket.sendTo(player, message.pos, descriptors);
        });
        context.setPacketHandled(true);
    }

    public static void sendRequest(BlockPos pos) {
        ModNetwork.CHANNEL.sendToServer(new ProjectorRequestPacket(pos));
    }
}
