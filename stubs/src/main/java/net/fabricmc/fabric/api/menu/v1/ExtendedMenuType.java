// Stand-in for Fabric API's net.fabricmc.fabric.api.menu.v1.ExtendedMenuType (plain, written for this project).
package net.fabricmc.fabric.api.menu.v1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

// A menu type whose client side needs opening data D; create(id, inv) alone is refused.
public class ExtendedMenuType<T extends AbstractContainerMenu, D> extends MenuType<T> {
    private final ExtendedFactory<T, D> factory;
    private final StreamCodec<? super RegistryFriendlyByteBuf, D> streamCodec;

    public ExtendedMenuType(ExtendedFactory<T, D> factory, StreamCodec<? super RegistryFriendlyByteBuf, D> streamCodec) {
        super((id, inv) -> { throw new UnsupportedOperationException("extended menu type needs opening data"); });
        this.factory = factory;
        this.streamCodec = streamCodec;
    }

    public T create(int containerId, Inventory inventory, D data) { return factory.create(containerId, inventory, data); }

    public StreamCodec<? super RegistryFriendlyByteBuf, D> getStreamCodec() { return streamCodec; }

    @FunctionalInterface
    public interface ExtendedFactory<T extends AbstractContainerMenu, D> {
        T create(int syncId, Inventory inventory, D data);
    }
}
