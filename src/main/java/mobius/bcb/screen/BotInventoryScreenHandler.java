/*
 * Menu that lays out 90 slots: 41 over the bot's container, in the order armor, offhand, main grid
 * and hotbar, then 13 dead padding slots, then 36 over the viewer's own inventory. Both
 * constructors share registerSlots, so client and server use the same slot numbers. The bot's
 * entity id reaches the client through the menu type's int codec. quickMoveStack depends on these
 * fixed index ranges, and TYPE must be set by register or initServer before any instance is built.
 */
package mobius.bcb.screen;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

public class BotInventoryScreenHandler extends AbstractContainerMenu {
    /**
     * Set by whichever of register or initServer runs first; both constructors pass it to the
     * superclass.
     */
    public static MenuType<BotInventoryScreenHandler> TYPE;

    /**
     * Sent to the client through the menu type's codec; the screen looks the bot up by this id.
     */
    public final int botEntityId;

    private static final int BOT_X = 8;          // bot slots left edge
    /**
     * 8 + 176 + 18 = 202, which places the viewer slots 8 pixels into the screen's right panel.
     */
    private static final int VIEW_X = BOT_X + 176 + 18;  // viewer slots left edge

    private static final EquipmentSlot[] ARMOR_SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };
    /**
     * Container indices for head, chest, legs and feet, paired by position with ARMOR_SLOTS and
     * ARMOR_Y; index 40 is used below for the offhand.
     */
    private static final int[] ARMOR_INV_IDX = {39, 38, 37, 36};
    private static final int[] ARMOR_Y = {8, 26, 44, 62};

    // client constructor
    public BotInventoryScreenHandler(int syncId, Inventory viewerInv, int botEntityId) {
        super(TYPE, syncId);
        this.botEntityId = botEntityId;
        // The bot slots are backed by an empty local 41-slot container, which the server's slot
        // updates fill.
        this.registerSlots(new SimpleContainer(41), viewerInv);
    }

    // server constructor
    public BotInventoryScreenHandler(int syncId, Inventory viewerInv, Container botInv, int botEntityId) {
        super(TYPE, syncId);
        this.botEntityId = botEntityId;
        this.registerSlots(botInv, viewerInv);
    }

    private void registerSlots(Container botInv, Inventory viewerInv) {
        // bot armor slots (4, only equippables for the matching slot, one item each)
        for (int i = 0; i < 4; i++) {
            final EquipmentSlot eSlot = ARMOR_SLOTS[i];
            this.addSlot(new Slot(botInv, ARMOR_INV_IDX[i], BOT_X, ARMOR_Y[i]) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    Equippable eq = stack.get(DataComponents.EQUIPPABLE);
                    // Accepts only items whose equippable component targets this exact slot, so a
                    // helmet fits only the head slot; items without the component are refused.
                    return eq != null && eq.slot() == eSlot;
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        // bot offhand (77, 62)
        this.addSlot(new Slot(botInv, 40, BOT_X + 69, 62));
        // bot main (3x9)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Menu slots 5-31 map row by row to container indices 9-35; for example, row 1,
                // column 2 is container index 9 + 9 + 2 = 20.
                this.addSlot(new Slot(botInv, 9 + row * 9 + col, BOT_X + col * 18, 84 + row * 18));
            }
        }
        // bot hotbar (9)
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(botInv, col, BOT_X + col * 18, 142));
        }
        // unusable off-screen padding slots so the viewer slots start at index 54
        SimpleContainer padding = new SimpleContainer(13);
        for (int i = 0; i < 13; i++) {
            this.addSlot(new Slot(padding, i, -1000, -1000) {
                @Override public boolean mayPlace(ItemStack s) { return false; }
                @Override public boolean mayPickup(Player p) { return false; }
            });
        }
        // viewer inv (3x9)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // These are menu slots 54-80, and the hotbar below is 81-89, over the viewer's
                // inventory indices 9-35 and 0-8.
                this.addSlot(new Slot(viewerInv, 9 + row * 9 + col, VIEW_X + col * 18, 84 + row * 18));
            }
        }
        // viewer hotbar (9)
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(viewerInv, col, VIEW_X + col * 18, 142));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(slotIndex);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        result = stack.copy();
        // bot slots: 0-40 (41 total); viewer inventory: 54-89
        boolean isBotSlot = slotIndex < 41;
        // Ranges are end-exclusive: a bot slot moves into 54-89, and any other slot moves into
        // 0-40, starting at the armor slots, whose mayPlace still applies.
        int toStart = isBotSlot ? 54 : 0;
        int toEnd = isBotSlot ? 90 : 41;
        if (!this.moveItemStackTo(stack, toStart, toEnd, false)) {
            return ItemStack.EMPTY;
        }
        // A fully moved stack empties the source slot; after a partial move the slot keeps the
        // remainder and is marked changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    public static void register() {
        // Returns early if TYPE is already set, so calling initServer first makes a later register
        // leave the type unregistered.
        if (TYPE != null) return;
        TYPE = Registry.register(
            BuiltInRegistries.MENU,
            Identifier.fromNamespaceAndPath("baritone-carpet-bot-mod", "bot_inventory"),
            new ExtendedMenuType<BotInventoryScreenHandler, Integer>(
                (syncId, viewerInv, botEntityId) -> new BotInventoryScreenHandler(syncId, viewerInv, botEntityId),
                StreamCodec.ofMember(
                    (value, buf) -> buf.writeInt(value),
                    buf -> buf.readInt()
                )
            )
        );
    }

    // creates the MenuType without registering it
    public static void initServer() {
        if (TYPE != null) return;
        // Builds the same factory and int codec as register but never adds the type to the menu
        // registry.
        TYPE = new ExtendedMenuType<BotInventoryScreenHandler, Integer>(
            (syncId, viewerInv, botEntityId) -> new BotInventoryScreenHandler(syncId, viewerInv, botEntityId),
            StreamCodec.ofMember(
                (value, buf) -> buf.writeInt(value),
                buf -> buf.readInt()
            )
        );
    }
}
