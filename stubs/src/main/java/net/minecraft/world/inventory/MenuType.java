// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType (plain, written for this project).
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = generic("generic_9x1", 1);
    public static final MenuType<ChestMenu> GENERIC_9x2 = generic("generic_9x2", 2);
    public static final MenuType<ChestMenu> GENERIC_9x3 = generic("generic_9x3", 3);
    public static final MenuType<ChestMenu> GENERIC_9x4 = generic("generic_9x4", 4);
    public static final MenuType<ChestMenu> GENERIC_9x5 = generic("generic_9x5", 5);
    public static final MenuType<ChestMenu> GENERIC_9x6 = generic("generic_9x6", 6);

    private final MenuSupplier<T> constructor;

    /**
     * Takes only the supplier, while Minecraft's MenuType constructor also takes a FeatureFlagSet.
     */
    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }

    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }

    @SuppressWarnings("unchecked")
    private static MenuType<ChestMenu> generic(String name, int rows) {
        MenuType<ChestMenu>[] self = new MenuType[1];
        self[0] = new MenuType<>((id, inv) -> new ChestMenu(self[0], id, inv, new SimpleContainer(rows * 9), rows));
        return Registry.register(BuiltInRegistries.MENU, Identifier.withDefaultNamespace(name), self[0]);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
