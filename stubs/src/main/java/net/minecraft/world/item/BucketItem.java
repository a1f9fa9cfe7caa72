// Stand-in for Minecraft's net.minecraft.world.item.BucketItem (plain, written for this project).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Used along the look (reach 4.5): an empty bucket takes the first water or lava source it meets; a filled one
 *  pours its fluid into the block hit (when replaceable) or the cell on the hit face, and is left empty. */
public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Properties properties) { super(properties); this.content = content; }

    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Vec3 eye = player.getEyePosition();
        // Reach is fixed at 4.5 here, while Minecraft uses the player's block interaction range
        // attribute.
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(player.getViewVector(1f).scale(4.5)), ClipContext.Block.COLLIDER,
                content == Fluids.EMPTY ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) return InteractionResult.PASS;
        BlockPos pos = hit.getBlockPos();
        if (content == Fluids.EMPTY) {
            FluidState fs = level.getFluidState(pos);
            if (fs.isEmpty() || !fs.isSource()) return InteractionResult.FAIL;
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            ItemStack filled = new ItemStack(fs.is(Fluids.LAVA) ? Items.LAVA_BUCKET : Items.WATER_BUCKET);
            // In creative a filled bucket is added every time, while Minecraft adds one only when
            // the inventory has none.
            if (player.isCreative()) player.getInventory().add(filled);
            else if (stack.getCount() == 1) player.setItemInHand(hand, filled);
            else { stack.shrink(1); if (!player.getInventory().add(filled)) player.drop(filled, false); }
            return InteractionResult.SUCCESS;
        }
        if (!level.getBlockState(pos).canBeReplaced()) pos = pos.relative(hit.getDirection());
        if (!level.getBlockState(pos).canBeReplaced()) return InteractionResult.FAIL;
        // Water is placed even in ultra-warm dimensions and never waterlogs a block, while
        // Minecraft evaporates it there and can waterlog.
        level.setBlock(pos, (content == Fluids.LAVA ? Blocks.LAVA : Blocks.WATER).defaultBlockState(), 3);
        if (!player.isCreative()) player.setItemInHand(hand, new ItemStack(Items.BUCKET));
        return InteractionResult.SUCCESS;
    }
}
