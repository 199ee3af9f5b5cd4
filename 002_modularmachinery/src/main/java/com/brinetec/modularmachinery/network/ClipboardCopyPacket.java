package com.brinetec.modularmachinery.network;

import com.brinetec.modularmachinery.client.ClientClipboard;

import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-to-client request to write a string to the player's clipboard.
 *
 * <p>The client writes it through {@link com.brinetec.modularmachinery.client.ClientClipboard};
 * the write only runs on the client dist.
 */
public final class ClipboardCopyPacket {

    /**
     * Ceiling on one clipboard payload, in bytes.
     *
     * <p>A decoded length outside this range fails loudly instead of attempting the allocation.
     */
    private static final int MAX_LENGTH_BYTES = 2097152;

    private final String text;

    public ClipboardCopyPacket(String text) {
        this.text = text;
    }

    public ClipboardCopyPacket(FriendlyByteBuf buf) {
        // The prefix counts UTF-8 bytes, not characters; "é" adds 2.
        int length = buf.readInt();
        // 2097152 is 2 MiB; a prefix of exactly that size is still accepted.
        if (length < 0 || length > MAX_LENGTH_BYTES) {
            throw new IllegalStateException(
                    "Clipboard message length out of range: " + length);
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        this.text = new String(bytes, StandardCharsets.UTF_8);
    }

    public String text() {
        return text;
    }

    public void encode(FriendlyByteBuf buf) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Writes the int byte count and then the raw bytes, the order the buffer constructor reads
        // them.
        buf.writeInt(bytes.length);
        buf.writeBytes(bytes);
    }

    /** Client-only; the clipboard write is queued onto the main thread before {@link ClientClipboard} touches {@code Minecraft}. */
    public static void handle(ClipboardCopyPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The nested lambda keeps ClientClipboard from being referenced outside the client dist.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientClipboard.copy(message.text())));
        // Marked handled at once; the queued work runs later on the main thread.
        context.setPacketHandled(true);
    }

    /** Sends {@code text} to {@code player} with the instruction to place it on their clipboard. */
    public static void sendTo(ServerPlayer player, String text) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ClipboardCopyPacket(text));
    }
}
