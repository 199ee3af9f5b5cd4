/*
 * Carries a preview chosen by the server to one client: an anchor position plus, for each relative
 * position, the block descriptor strings allowed there. On the client, handle parses each string
 * with BlockMatcher.parse and builds a MachinePattern from the positions that yielded at least one
 * matcher. It then passes that pattern with the anchor to ClientPreview.ghostPreviewFromServer.
 * sendTo is the server's entry point for one player.
 */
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

public final class ProjectorResponsePacket {
    private final BlockPos attached;
    private final Map<BlockPos, List<String>> descriptors;

    public ProjectorResponsePacket(BlockPos attached, Map<BlockPos, List<String>> descriptors) {
        this.attached = attached;
        // Copied into a LinkedHashMap so the encoded order follows the caller's iteration order,
        // and later changes to the caller's map leave this packet unchanged.
        this.descriptors = new LinkedHashMap<>(descriptors);
    }

    public ProjectorResponsePacket(FriendlyByteBuf buffer) {
        this.attached = buffer.m_130135_();
        int entries = buffer.m_130242_();
        // Initial capacities are capped at 1024 entries and 16 strings so a large declared count
        // does not preallocate memory. The loops still read every declared item.
        Map<BlockPos, List<String>> read = new LinkedHashMap<>(Math.min(entries, 1024));
        for (int index = 0; index < entries; index++) {
            BlockPos relative = buffer.m_130135_();
            int count = buffer.m_130242_();
            List<String> values = new ArrayList<>(Math.min(count, 16));
            for (int candidate = 0; candidate < count; candidate++) values.add(buffer.m_130277_());
            read.put(relative, values);
        }
        this.descriptors = read;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130064_(attached);
        buffer.m_130130_(descriptors.size());
        for (Map.Entry<BlockPos, List<String>> entry : descriptors.entrySet()) {
            buffer.m_130064_(entry.getKey());
            List<String> values = entry.getValue();
            buffer.m_130130_(values.size());
            for (String value : values) buffer.m_130070_(value);
        }
    }

    public static void handle(ProjectorResponsePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            MachinePattern.Builder builder = MachinePattern.builder();
            boolean any = false;
            for (Map.Entry<BlockPos, List<String>> entry : packet.descriptors.entrySet()) {
                List<BlockMatcher> matchers = new ArrayList<>(entry.getValue().size());
                for (String value : entry.getValue()) {
                    // 无法解析的描述符直接跳过
                    try { matchers.add(BlockMatcher.parse(value)); any = true; } catch (Exception ignored) { }
                }
                // A position whose strings all failed to parse is left out of the pattern rather
                // than added with no matchers.
                if (!matchers.isEmpty()) builder.add(entry.getKey(), matchers);
            }
            // When nothing parsed at all, no preview is shown, rather than an empty pattern.
            if (!any) return;
            MachinePattern pattern = builder.build();
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPreview.ghostPreviewFromServer(packet.attached, pattern));
        });
        context.setPacketHandled(true);
    }

    public static void sendTo(ServerPlayer player, BlockPos attached,
                              Map<BlockPos, List<String>> descriptors) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ProjectorResponsePacket(attached, descriptors));
    }
}
