// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens (plain, written for this project).
package net.minecraft.client.gui.screens;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new ConcurrentHashMap<>();

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        // A second registration for the same type replaces the first here, while Minecraft throws
        // IllegalStateException on a duplicate.
        SCREENS.put(type, constructor);
    }

    // The screen registered for the menu's type, or the plain ContainerScreen.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Screen create(AbstractContainerMenu menu, Inventory inventory, Component title) {
        ScreenConstructor c = menu.getType() == null ? null : SCREENS.get(menu.getType());
        // Minecraft logs a warning and opens no screen for an unregistered type; this stub opens a
        // ContainerScreen instead.
        return c != null ? (Screen) c.create(menu, inventory, title) : new ContainerScreen(menu, inventory, title);
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);
    }
}
