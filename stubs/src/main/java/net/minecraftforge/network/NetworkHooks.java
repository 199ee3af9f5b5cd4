/* Stand-in for Forge's NetworkHooks: opens a server menu and, with a client attached, the client's copy from the extra data. */
package net.minecraftforge.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import java.util.function.Consumer;

public class NetworkHooks {
    /** What the client does when the server opens a menu: builds (and shows) its copy, or returns null. */
    @FunctionalInterface
    public interface ClientMenuOpener {
        AbstractContainerMenu open(ServerPlayer player, MenuType<?> type, int windowId, Component title, FriendlyByteBuf extraData);
    }

    private static volatile ClientMenuOpener clientMenuOpener;

    private NetworkHooks() {
    }

    /** Attaches the in-process client (null detaches it). */
    public static void setClientMenuOpener(ClientMenuOpener opener) {
        clientMenuOpener = opener;
    }

    /** Called by ServerPlayer when a menu opens: the client's copy, or null without a client. */
    public static AbstractContainerMenu openOnClient(ServerPlayer player, AbstractContainerMenu menu, Component title,
                                                     FriendlyByteBuf extraData) {
        ClientMenuOpener opener = clientMenuOpener;
        if (opener == null) {
            return null;
        }
        MenuType<?> type;
        try {
            type = menu.m_6772_();
        } catch (UnsupportedOperationException e) {
            return null;
        }
        FriendlyByteBuf copy = extraData == null ? null : new FriendlyByteBuf(extraData.copy());
        return opener.open(player, type, menu.f_38840_, title, copy);
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) {
        openScreen(player, containerSupplier, buf -> {
        });
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, BlockPos pos) {
        openScreen(player, containerSupplier, buf -> buf.m_130064_(pos));
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        player.openMenu(containerSupplier, extraDataWriter);
    }
}
