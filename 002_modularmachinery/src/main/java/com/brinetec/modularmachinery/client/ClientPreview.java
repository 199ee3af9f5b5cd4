package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.client.preview.BlueprintPreviewScreen;
import com.brinetec.modularmachinery.client.preview.WorldGhostPreview;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachinePattern;
import com.brinetec.modularmachinery.network.ProjectorRequestPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Client-only 预览功能。
 *
 * <ul>
 *   <li>蓝图预览（{@link BlueprintPreviewScreen}）：直接打开，无需网络往返。</li>
 *   <li>虚影预览（{@link WorldGhostPreview}）：走请求-响应：客户端只发位置，服务端返回模式。</li>
 * </ul>
 */
public final class ClientPreview {

    private ClientPreview() {}

    // ── 蓝图预览 ────────────────────────────────────────────────────────

    /** Opens the read-only blueprint for a loaded machine definition. */
    public static void openBlueprint(MachineDefinition definition) {
        // Opens directly from the local definition, with no request to the server.
        Minecraft.m_91087_().m_91152_(new BlueprintPreviewScreen(definition));
    }

    // ── 虚影预览 ────────────────────────────────────────────────────────

    /**
     * Toggles the ghost overlay: clears it when it is already shown at this position,
     * otherwise asks the server for the pattern to project.
     */
    public static void toggleGhostPreview(MachineControllerBlockEntity controller,
                                          BlockPos pos, Player player) {
        // A second toggle at the same position turns the overlay off. Any other position asks the
        // server.
        if (WorldGhostPreview.isActiveAt(pos)) {
            WorldGhostPreview.clear();
            player.m_5661_(
                    Component.m_237115_("message.machine_projector.cleared"), true);
            return;
        }
        // Ask the server for the pattern.
        ProjectorRequestPacket.sendRequest(pos);
    }

    /** Projects a pattern the server chose — the answer to a projector's request. */
    public static void ghostPreviewFromServer(BlockPos attached, MachinePattern rawPattern) {
        // Feedback is shown only when the projection actually started. The player can be null if
        // the answer arrives after leaving.
        if (WorldGhostPreview.startFromRaw(attached, rawPattern)) {
            Player player = Minecraft.m_91087_().f_91074_;
            if (player != null) {
                player.m_5661_(
                        Component.m_237115_("message.machine_projector.projected"), true);
            }
        }
    }

}
