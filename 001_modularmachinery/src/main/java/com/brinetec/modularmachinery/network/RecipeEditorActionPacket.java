/*
 * Client-to-server request for the recipe editor, carrying a session token, the revision the
 * client last saw, the action, a recipe id, its source text and its format. handle forwards every
 * field, together with the sending player, to RecipeEditorService.handle on the server thread.
 */
package com.brinetec.modularmachinery.network;

import com.brinetec.modularmachinery.authoring.RecipeDocument;
import com.brinetec.modularmachinery.authoring.RecipeEditorService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record RecipeEditorActionPacket(UUID token, long revision,
                                       RecipeEditorService.Action action,
                                       String id, String source,
                                       RecipeDocument.Format format) {
    /**
     * Reads the fields in the same order encode writes them and with the same length caps, 256 for
     * id and 16000 for source. Changing a cap on one side requires the same change on the other.
     */
    public RecipeEditorActionPacket(FriendlyByteBuf b) {
        this(b.m_130259_(), b.readLong(),
                b.m_130066_(RecipeEditorService.Action.class), b.m_130136_(256),
                b.m_130136_(16000),
                b.m_130066_(RecipeDocument.Format.class));
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130077_(token);
        b.writeLong(revision);
        b.m_130068_(action);
        b.m_130072_(id, 256);
        b.m_130072_(source, 16000);
        b.m_130068_(format);
    }

    public static void handle(RecipeEditorActionPacket packet,
                              Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The service receives whatever getSender returns, along with the packet fields unchanged.
        ctx.enqueueWork(() -> RecipeEditorService.handle(ctx.getSender(), packet.token,
                packet.revision, packet.action, packet.id, packet.source, packet.format));
        ctx.setPacketHandled(true);
    }
}
