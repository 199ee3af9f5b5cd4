/*
 * Sends the construct-tool state, as JSON text with an open flag and a tab index, from the server
 * to a single player's client. sendTo turns the JsonObject into a string. On receipt, the queued
 * work runs only on the client side, parses the string back into a JsonObject and passes all three
 * values to ConstructToolClient.accept.
 */
package com.brinetec.modularmachinery.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brinetec.modularmachinery.client.ConstructToolClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record ConstructToolStatePacket(String state, boolean open, int tab) {
    public ConstructToolStatePacket(FriendlyByteBuf buf) {
        // The state text uses the same 128 * 1024 character cap on both read and write, so
        // anything encode accepts can be read back.
        this(buf.m_130136_(128 * 1024), buf.readBoolean(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(state, 128 * 1024);
        buf.writeBoolean(open);
        buf.m_130130_(tab);
    }

    public static void handle(ConstructToolStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ConstructToolClient.accept(
                        JsonParser.parseString(packet.state()).getAsJsonObject(),
                        packet.open(), packet.tab())));
        context.setPacketHandled(true);
    }

    public static void sendTo(ServerPlayer player, JsonObject state, boolean open, int tab) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ConstructToolStatePacket(state.toString(), open, tab));
    }
}
