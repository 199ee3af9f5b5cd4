/*
 * Server-to-client carrier for the recipe editor state as JSON text, plus an open flag. sendTo
 * serializes the JsonObject with toString. On the client, handle parses the text back and passes
 * the object and the flag to RecipeEditorScreen.accept.
 */
package com.brinetec.modularmachinery.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brinetec.modularmachinery.client.RecipeEditorScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record RecipeEditorStatePacket(String state, boolean open) {
    /**
     * Reading and writing both cap the state string at 262144 characters; the two caps must stay
     * equal.
     */
    public RecipeEditorStatePacket(FriendlyByteBuf b) { this(b.m_130136_(262144), b.readBoolean()); }
    public void encode(FriendlyByteBuf b) { b.m_130072_(state, 262144); b.writeBoolean(open); }

    public static void handle(RecipeEditorStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RecipeEditorScreen.accept(JsonParser.parseString(packet.state).getAsJsonObject(), packet.open)));
        ctx.setPacketHandled(true);
    }

    public static void sendTo(ServerPlayer player, JsonObject state, boolean open) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new RecipeEditorStatePacket(state.toString(), open));
    }
}
