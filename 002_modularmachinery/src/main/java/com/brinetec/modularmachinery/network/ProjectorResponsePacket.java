package com.brinetec.modularmachinery.network;

import com.brinetec.modularmachinery.client.ClientPreview;
import com.brinetec.modularmachinery.machine.BlockMatcher;
import com.brinetec.modularmachinery.machine.MachinePattern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Sent from the server to a player: a map from machine-relative position to a matcher descriptor
 * list (see {@link BlockMatcher#parse(String)}). The client reconstitutes those into a
 * {@code MachinePattern} and hands it to {@link ClientPreview#ghostPreviewFromServer}.
 */
public final class ProjectorResponsePacket {

    private final BlockPos attached;
    private final Map<BlockPos, List<String>> descriptors;

    public ProjectorResponsePacket(BlockPos attached, Map<BlockPos, List<String>> descriptors) {
        this.attached = attached;
        // Copied into a new LinkedHashMap so later changes to the caller's map do not alter what
        // is sent, and entries go out in the caller's order.
        this.descriptors = new LinkedHashMap<>(descriptors);
    }

    public ProjectorResponsePacket(FriendlyByteBuf buf) {
        this.attached = buf.m_130135_();
        int entries = buf.m_130242_();
        // The starting capacity is capped so a large count from the wire does not allocate a huge
        // table up front. The loop still reads every entry.
        Map<BlockPos, List<String>> read = new LinkedHashMap<>(Math.min(entries, 1024));
        for (int i = 0; i < entries; i++) {
            BlockPos rel = buf.m_130135_();
            int count = buf.m_130242_();
            List<String> raw = new ArrayList<>(Math.min(count, 16));
            for (int j = 0; j < count; j++) raw.add(buf.m_130277_());
            read.put(rel, raw);
        }
        this.descriptors = read;
    }

    public void encode(FriendlyByteBuf buf) {
        // Field order here must match the reading constructor exactly: attached position, entry
        // count, then per entry its position, descriptor count and descriptors.
        buf.m_130064_(attached);
        buf.m_130130_(descriptors.size());
        for (Map.Entry<BlockPos, List<String>> entry : descriptors.entrySet()) {
            buf.m_130064_(entry.getKey());
            List<String> raw = entry.getValue();
            buf.m_130130_(raw.size());
            for (String descriptor : raw) buf.m_130070_(descriptor);
        }
    }

    public static void handle(ProjectorResponsePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // Reconstitute the matcher lists; broken descriptors are skipped so a single bad
            // token does not erase the rest of the pattern.
            MachinePattern.Builder builder = MachinePattern.builder();
            // Stays false only when no descriptor in the whole packet parsed. A position whose
            // descriptors all failed is still added, with an empty matcher list.
            boolean any = false;
            for (Map.Entry<BlockPos, List<String>> entry : message.descriptors.entrySet()) {
                List<BlockMatcher> matchers = new ArrayList<>(entry.getValue().size());
                for (String raw : entry.getValue()) {
                    try {
                        matchers.add(BlockMatcher.parse(raw));
                        any = true;
                    } catch (Exception ignored) {
                        // Skip broken descriptors; the rest is still useful to show.
                    }
                }
                builder.add(entry.getKey(), matchers);
            }
            // With nothing usable, no preview is shown rather than an empty one.
            if (!any) return;
            MachinePattern pattern = builder.build();
            // The preview only exists on the client.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPreview.ghostPreviewFromServer(message.attached, pattern));
        });
        // Marked handled right away; the queued work runs later on the main thread.
        context.setPacketHandled(true);
    }

    public static void sendTo(ServerPlayer player, BlockPos attached, Map<BlockPos, List<String>> descriptors) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ProjectorResponsePacket(attached, descriptors));
    }
}
