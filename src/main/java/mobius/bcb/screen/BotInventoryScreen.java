/*
 * Client-side screen that lays two vanilla inventory backgrounds side by side, draws the bot's
 * model in the left one and the viewer's model in the right, and leaves slot placement to the
 * menu, whose slot coordinates assume the same 18-pixel gap. The bot is looked up once in init by
 * the entity id the menu carries. All drawing happens in extractBackground, while the built-in
 * labels are pushed off-screen and their draw hook is left empty.
 */
package mobius.bcb.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;

/** Dual-panel view: the bot's own inventory on the left and the viewer's inventory on the right. */
@Environment(EnvType.CLIENT)
public class BotInventoryScreen extends AbstractContainerScreen<BotInventoryScreenHandler> {
    private static final Identifier TEXTURE =
        Identifier.withDefaultNamespace("textures/gui/container/inventory.png");

    private static final int PANEL_GAP = 18;
    private static final int PANEL_W = 176;
    private static final int PANEL_H = 166;

    private LivingEntity botEntity;

    public BotInventoryScreen(BotInventoryScreenHandler handler, Inventory inventory, Component title) {
        // Total width is 176 * 2 + 18 = 370 pixels, so the leftPos that the superclass centres
        // covers both panels.
        super(handler, inventory, title, PANEL_W * 2 + PANEL_GAP, PANEL_H);
    }

    @Override
    protected void init() {
        super.init();
        if (this.minecraft != null && this.minecraft.level != null) {
            Entity e = this.minecraft.level.getEntity(this.menu.botEntityId);
            // If the id is not found or is not a living entity, botEntity stays null and the left
            // panel falls back to the viewer's own model.
            if (e instanceof LivingEntity le) this.botEntity = le;
        }
        // hide the vanilla title and inventory labels
        this.titleLabelX = -9999;
        this.titleLabelY = -9999;
        this.inventoryLabelX = -9999;
        this.inventoryLabelY = -9999;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractBackground(context, mouseX, mouseY, delta);
        // The right panel starts 176 + 18 = 194 pixels right of leftPos, which matches the
        // handler's viewer slot column at 202 = 194 + 8.
        int rightX = this.leftPos + PANEL_W + PANEL_GAP;
        // Each panel copies the 176x166 top-left region of a 256x256 texture sheet.
        context.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, this.leftPos, this.topPos, 0, 0, PANEL_W, PANEL_H, 256, 256);
        context.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, rightX, this.topPos, 0, 0, PANEL_W, PANEL_H, 256, 256);

        // bot 3D model (left panel)
        LivingEntity render = this.botEntity != null ? this.botEntity : this.minecraft != null ? this.minecraft.player : null;
        if (render != null) {
            // The model sits in the box from (26, 8) to (75, 78) inside its panel, at scale 30,
            // and turns toward the mouse.
            InventoryScreen.extractEntityInInventoryFollowsMouse(context, this.leftPos + 26, this.topPos + 8,
                this.leftPos + 75, this.topPos + 78, 30, 0.0625f, mouseX, mouseY, render);
        }

        // player 3D model (right panel)
        if (this.minecraft != null && this.minecraft.player != null) {
            InventoryScreen.extractEntityInInventoryFollowsMouse(context, rightX + 26, this.topPos + 8,
                rightX + 75, this.topPos + 78, 30, 0.0625f, mouseX, mouseY, this.minecraft.player);
        }

        // Headers are drawn 10 pixels above the panels, outside the image area, in white with a
        // shadow; the § code at the start of the string sets the shown colour.
        context.text(this.font, Component.literal("§7Bot Inventory"), this.leftPos + 8, this.topPos - 10, 0xFFFFFFFF, true);
        context.text(this.font, Component.literal("§7Your Inventory"), rightX + 8, this.topPos - 10, 0xFFFFFFFF, true);
    }

    // suppress the default labels
    @Override
    protected void extractLabels(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // no-op: do not draw any label text
    }
}
