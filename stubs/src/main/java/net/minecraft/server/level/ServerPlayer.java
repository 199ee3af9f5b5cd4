/* Stand-in for Minecraft's ServerPlayer: a player on the server, with menus it opens and the messages it was sent. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.NetworkHooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

public class ServerPlayer extends Player implements CommandSource {
    /** server. */
    public final MinecraftServer f_8924_;
    private final List<Component> chat = Collections.synchronizedList(new ArrayList<>());
    private final List<Component> actionBar = Collections.synchronizedList(new ArrayList<>());
    private int containerCounter;
    private AbstractContainerMenu clientMenu;
    private Connection connection;

    private final ContainerSynchronizer synchronizer = new ContainerSynchronizer() {
        @Override
        public void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack) {
            if (mirrors(menu)) {
                clientMenu.m_182406_(slot, 0, stack);
            }
        }

        @Override
        public void m_142529_(AbstractContainerMenu menu, ItemStack stack) {
            if (mirrors(menu)) {
                clientMenu.m_142503_(stack);
            }
        }

        @Override
        public void m_142145_(AbstractContainerMenu menu, int id, int value) {
            if (mirrors(menu)) {
                clientMenu.m_7511_(id, value);
            }
        }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    private boolean mirrors(AbstractContainerMenu menu) {
        return clientMenu != null && clientMenu != menu && clientMenu.f_38840_ == menu.f_38840_;
    }

    /** serverLevel. */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /** tick: PlayerTickEvent around sending the open menu's changes; a menu no longer valid closes. */
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        f_36096_.m_38946_();
        if (!f_36096_.m_6875_(this)) {
            m_6915_();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    /** openMenu: the provider builds the menu, which becomes containerMenu; empty if it built none. */
    public OptionalInt m_5893_(MenuProvider provider) {
        return openMenu(provider, null);
    }

    /**
     * Opens a menu as Forge's NetworkHooks.openScreen does: extra data (e.g. a block position) is written
     * for the client menu. If a client is attached (NetworkHooks.setClientMenuOpener), its menu is built
     * from that data and mirrors this one's slots and data from then on.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (f_36096_ != f_36095_) {
            m_6915_();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        FriendlyByteBuf extraData = null;
        if (extraDataWriter != null) {
            extraData = new FriendlyByteBuf(Unpooled.buffer());
            extraDataWriter.accept(extraData);
        }
        f_36096_ = menu;
        clientMenu = NetworkHooks.openOnClient(this, menu, provider.m_5446_(), extraData);
        menu.m_150416_(synchronizer);
        return OptionalInt.of(containerCounter);
    }

    /** Stand-in hook: the server's end of the link to this player's client (null detaches it; see Minecraft.joinWorld). */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /** connection.send: the packet goes to this player's client, if one is attached. */
    public void send(Packet<?> packet) {
        if (connection != null) {
            connection.m_129512_(packet);
        }
    }

    /** The client's copy of the open menu, or null without a client. */
    public AbstractContainerMenu clientMenu() {
        return clientMenu;
    }

    /** A click on the open menu as the client sends it: ignored unless the id is the open menu's. */
    public void clickMenu(int containerId, int slotId, int button, ClickType clickType) {
        if (f_36096_.f_38840_ != containerId || !f_36096_.m_6875_(this)) {
            return;
        }
        f_36096_.m_150399_(slotId, button, clickType, this);
        f_36096_.m_38946_();
    }

    /** A menu button press as the client sends it. */
    public void clickMenuButton(int containerId, int buttonId) {
        if (f_36096_.f_38840_ == containerId && f_36096_.m_6875_(this) && f_36096_.m_6366_(this, buttonId)) {
            f_36096_.m_38946_();
        }
    }

    @Override
    public void m_6915_() {
        super.m_6915_();
        clientMenu = null;
    }

    /** teleportTo: moves the player, to another level too (PlayerChangedDimensionEvent then). */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        m_6034_(x, y, z);
        if (from != level) {
            from.removePlayer(this);
            m_284535_(level);
            level.m_8834_(this);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), level.m_46472_()));
        }
    }

    /** The player's permission level (the server's operator level when op). */
    public int permissionLevel() {
        return f_8924_.m_129944_(m_36316_());
    }

    @Override
    public boolean m_20310_(int level) {
        return permissionLevel() >= level;
    }

    /** createCommandSourceStack: commands run as this player; its feedback comes to its chat. */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), m_284548_(), permissionLevel(), m_36316_().getName(),
                m_7755_(), f_8924_, this);
    }

    @Override
    public void m_213846_(Component message) {
        chat.add(message);
    }

    @Override
    public void m_5661_(Component message, boolean onActionBar) {
        (onActionBar ? actionBar : chat).add(message);
    }

    /** Chat messages this player was sent, in order. */
    public List<Component> chatMessages() {
        synchronized (chat) {
            return List.copyOf(chat);
        }
    }

    /** Action-bar messages this player was sent, in order. */
    public List<Component> actionBarMessages() {
        synchronized (actionBar) {
            return List.copyOf(actionBar);
        }
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    @Override
    public boolean m_6102_() {
        return true;
    }
}
