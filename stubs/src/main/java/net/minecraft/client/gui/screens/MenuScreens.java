/* Stand-in for Minecraft's MenuScreens: the screen factory registered per menu type, and opening that screen
   when the server opens a menu for the player. */
package net.minecraft.client.gui.screens;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new ConcurrentHashMap<>();

    /** register. */
    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void m_96206_(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        ScreenConstructor<?, ?> previous = SCREENS.put(type, factory);
        if (previous != null) {
            throw new IllegalStateException("Duplicate attempt to register a screen for " + type);
        }
    }

    /** getConstructor. */
    public static ScreenConstructor<?, ?> m_96199_(MenuType<?> type) {
        return SCREENS.get(type);
    }

    /**
     * What the client does when the server opens a menu (the stand-in of the open-screen packet): builds the client's
     * copy of the menu from the type and the extra data the server wrote, opens the screen registered for the type
     * over it and makes it the local player's open menu. Returns the client menu, or null when no screen is
     * registered for the type (the game then opens nothing either).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static AbstractContainerMenu openFromServer(MenuType<?> type, int windowId, Component title,
            FriendlyByteBuf extraData) {
        Minecraft minecraft = Minecraft.m_91087_();
        ScreenConstructor constructor = SCREENS.get(type);
        if (constructor == null || minecraft.f_91074_ == null) {
            return null;
        }
        Inventory inventory = minecraft.f_91074_.m_150109_();
        AbstractContainerMenu menu = extraData == null ? type.m_39985_(windowId, inventory)
                : type.create(windowId, inventory, extraData);
        Screen screen = (Screen) constructor.m_96214_(menu, inventory, title);
        minecraft.f_91074_.f_36096_ = menu;
        minecraft.m_91152_(screen);
        return menu;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        /** create. */
        U m_96214_(T menu, Inventory inventory, Component title);
    }
}
