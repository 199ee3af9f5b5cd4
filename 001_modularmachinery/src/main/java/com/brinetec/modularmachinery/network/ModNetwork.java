/*
 * Creates the mod's single SimpleChannel and registers every packet type on it. Each registration
 * has a fixed numeric discriminator, an encoder, a decoding constructor, a handler and the one
 * direction the packet may travel. register must run before any of these packets are sent. Both
 * sides must map the same ids to the same classes, because the discriminator alone tells the
 * receiver which decoder to use. Request packets and their reply packets sit on adjacent ids, for
 * example 10 and 11 for the projector and 14 and 15 for the recipe editor.
 */
package com.brinetec.modularmachinery.network;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * 模组网络通道注册中心（Forge {@link SimpleChannel}）。
 *
 * <p>当前维护的数据包：
 * <ul>
 *   <li>{@link ParallelControllerUpdatePacket}：并行控制器界面操作（客户端→服务端）；</li>
 *   <li>{@link SmartInterfaceUpdatePacket}：智能接口界面操作（客户端→服务端）；</li>
 *   <li>{@link SelectionSyncPacket}：选区下发（服务端→客户端）；</li>
 *   <li>{@link MachineDefinitionSyncPacket}：机械定义下发（服务端→客户端）；</li>
 *   <li>{@link HatchGroupUpdatePacket}：仓室分组更新（客户端→服务端）；</li>
 *   <li>{@link ClipboardCopyPacket}：剪贴板复制内容下发（服务端→客户端）；</li>
 *   <li>{@link MeFluidConfigPacket}：ME 流体输入槽配置（客户端→服务端）；</li>
 *   <li>{@link MePatternPacket}：ME 样板供应仓库样板操作（客户端→服务端）；</li>
 *   <li>{@link MePatternSyncPacket}：ME 样板供应仓库状态同步（服务端→客户端）；</li>
 *   <li>{@link MePatternProviderActionPacket}：ME 样板供应仓库操作（客户端→服务端）；</li>
 *   <li>{@link ProjectorRequestPacket}/{@link ProjectorResponsePacket}：投影结构预览请求与下发；</li>
 *   <li>{@link ConstructToolActionPacket}/{@link ConstructToolStatePacket}：构建工具操作与状态；</li>
 *   <li>{@link RecipeEditorActionPacket}/{@link RecipeEditorStatePacket}：配方编辑器操作与状态；</li>
 *   <li>{@link ControllerRecipeLockPacket}：控制器配方锁操作（客户端→服务端）。</li>
 * </ul>
 * 由于使用 {@link SimpleChannel}，同一网络两端必须安装协议版本号一致的 mod，
 * 否则连接握手即失败。</p>
 */
public final class ModNetwork {

    /**
     * Offered by both sides and compared by exact string equality. Any change to an id or a
     * packet's wire layout needs a new value here, so mismatched installs are refused at
     * connection time instead of misreading packets.
     */
    private static final String PROTOCOL_VERSION = "14";

    /**
     * Discriminators must stay unique within the channel; two classes sharing a number would
     * collide on decode.
     */
    private static final int ID_PARALLEL_CONTROLLER_UPDATE = 0;
    private static final int ID_SMART_INTERFACE_UPDATE = 1;
    private static final int ID_SELECTION_SYNC = 2;
    private static final int ID_MACHINE_DEFINITION_SYNC = 3;
    private static final int ID_HATCH_GROUP_UPDATE = 4;
    private static final int ID_CLIPBOARD_COPY = 5;
    private static final int ID_ME_FLUID_CONFIG = 6;
    private static final int ID_ME_PATTERN = 7;
    private static final int ID_ME_PATTERN_SYNC = 8;
    private static final int ID_ME_PATTERN_PROVIDER_ACTION = 9;
    private static final int ID_PROJECTOR_REQUEST = 10;
    private static final int ID_PROJECTOR_RESPONSE = 11;
    private static final int ID_CONSTRUCT_ACTION = 12;
    private static final int ID_CONSTRUCT_STATE = 13;
    private static final int ID_RECIPE_EDITOR_ACTION = 14;
    private static final int ID_RECIPE_EDITOR_STATE = 15;
    private static final int ID_CONTROLLER_RECIPE_LOCK = 16;

    /** 主通信通道，协议版本不一致的两端不兼容 */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("modular_machinery_reborn", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /** 注册所有数据包 */
    public static void register() {
        // PLAY_TO_SERVER limits this message to travel from client to server; the same applies to
        // every entry marked that way below.
        CHANNEL.registerMessage(ID_PARALLEL_CONTROLLER_UPDATE,
                ParallelControllerUpdatePacket.class,
                ParallelControllerUpdatePacket::encode,
                ParallelControllerUpdatePacket::new,
                ParallelControllerUpdatePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        CHANNEL.registerMessage(ID_SMART_INTERFACE_UPDATE,
                SmartInterfaceUpdatePacket.class,
                SmartInterfaceUpdatePacket::encode,
                SmartInterfaceUpdatePacket::new,
                SmartInterfaceUpdatePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        // PLAY_TO_CLIENT entries such as this one travel only from server to client.
        CHANNEL.registerMessage(ID_SELECTION_SYNC,
                SelectionSyncPacket.class,
                SelectionSyncPacket::encode,
                SelectionSyncPacket::new,
                SelectionSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        CHANNEL.registerMessage(ID_MACHINE_DEFINITION_SYNC,
                MachineDefinitionSyncPacket.class,
                MachineDefinitionSyncPacket::encode,
                MachineDefinitionSyncPacket::new,
                MachineDefinitionSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        CHANNEL.registerMessage(ID_HATCH_GROUP_UPDATE,
                HatchGroupUpdatePacket.class,
                HatchGroupUpdatePacket::encode,
                HatchGroupUpdatePacket::new,
                HatchGroupUpdatePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        CHANNEL.registerMessage(ID_CLIPBOARD_COPY,
                ClipboardCopyPacket.class,
                ClipboardCopyPacket::encode,
                ClipboardCopyPacket::new,
                ClipboardCopyPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        CHANNEL.registerMessage(ID_ME_FLUID_CONFIG,
                MeFluidConfigPacket.class,
                MeFluidConfigPacket::encode,
                MeFluidConfigPacket::new,
                MeFluidConfigPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        CHANNEL.registerMessage(ID_ME_PATTERN,
                MePatternPacket.class,
                MePatternPacket::encode,
                MePatternPacket::new,
                MePatternPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        // This is the reply that MePatternProviderActionPacket's handler sends after every
        // recognised action that gets past its checks.
        CHANNEL.registerMessage(ID_ME_PATTERN_SYNC,
                MePatternSyncPacket.class,
                MePatternSyncPacket::encode,
                MePatternSyncPacket::new,
                MePatternSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        CHANNEL.registerMessage(ID_ME_PATTERN_PROVIDER_ACTION,
                MePatternProviderActionPacket.class,
                MePatternProviderActionPacket::encode,
                MePatternProviderActionPacket::new,
                MePatternProviderActionPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        // The projector request and its response are paired: the response carries descriptor
        // strings that the client parses into a preview pattern.
        CHANNEL.registerMessage(ID_PROJECTOR_REQUEST,
                ProjectorRequestPacket.class,
                ProjectorRequestPacket::encode,
                ProjectorRequestPacket::new,
                ProjectorRequestPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        CHANNEL.registerMessage(ID_PROJECTOR_RESPONSE,
                ProjectorResponsePacket.class,
                ProjectorResponsePacket::encode,
                ProjectorResponsePacket::new,
                ProjectorResponsePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        CHANNEL.registerMessage(ID_CONSTRUCT_ACTION,
                ConstructToolActionPacket.class,
                ConstructToolActionPacket::encode,
                ConstructToolActionPacket::new,
                ConstructToolActionPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        CHANNEL.registerMessage(ID_CONSTRUCT_STATE,
                ConstructToolStatePacket.class,
                ConstructToolStatePacket::encode,
                ConstructToolStatePacket::new,
                ConstructToolStatePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        // Editor actions go to the server with a token and a revision, and RecipeEditorStatePacket
        // carries the editor state back as JSON text.
        CHANNEL.registerMessage(ID_RECIPE_EDITOR_ACTION,
                RecipeEditorActionPacket.class,
                RecipeEditorActionPacket::encode,
                RecipeEditorActionPacket::new,
                RecipeEditorActionPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        CHANNEL.registerMessage(ID_RECIPE_EDITOR_STATE,
                RecipeEditorStatePacket.class,
                RecipeEditorStatePacket::encode,
                RecipeEditorStatePacket::new,
                RecipeEditorStatePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        CHANNEL.registerMessage(ID_CONTROLLER_RECIPE_LOCK,
                ControllerRecipeLockPacket.class,
                ControllerRecipeLockPacket::encode,
                ControllerRecipeLockPacket::new,
                ControllerRecipeLockPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
    }

    /**
     * Private constructor: the class holds only static members and is never instantiated.
     */
    private ModNetwork() {
    }
}
