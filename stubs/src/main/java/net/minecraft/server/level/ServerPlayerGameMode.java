// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode (plain, written for this project).
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

/** A player's game mode, block breaking (timed by hardness and the held tool) and using items on blocks. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameMode = GameType.SURVIVAL;
    private BlockPos destroyPos;
    private long destroyStart;
    private boolean destroyReleased; // STOP came before the time was covered: the tick finishes it

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameMode; }

    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        var a = player.getAbilities();
        a.instabuild = mode == GameType.CREATIVE;
        a.mayfly = a.invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        if (!a.mayfly) a.flying = false;
        return true;
    }

    public boolean isCreative() { return gameMode == GameType.CREATIVE; }

    /** Ticks breaking takes with the held item: hardness * 30 / speed; unbreakable never. */
    private float destroyTime(BlockState state, BlockPos pos) {
        float hardness = state.getDestroySpeed(player.level(), pos);
        return hardness < 0 ? Float.POSITIVE_INFINITY : hardness * 30 / Math.max(1f, player.getMainHandItem().getDestroySpeed(state));
    }

    /** True once the block being broken at pos has had all its time. */
    public boolean isDestroyDone(BlockPos pos) { return isDestroyDone(pos, 1f); }

    /** True once the block being broken at pos has had the given share of its time (the game lets a STOP break at 0.7). */
    private boolean isDestroyDone(BlockPos pos, float share) {
        return pos.equals(destroyPos) && elapsed() >= share * destroyTime(player.level().getBlockState(pos), pos);
    }

    private long elapsed() { return player.level().getGameTime() - destroyStart + 1; }

    /** START begins breaking (creative and instant blocks break at once); STOP breaks when the time since START
     *  covers 0.7 of the block's hardness for the held tool, else the tick finishes it; ABORT forgets it. */
    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face,
                                       int maxBuildHeight, int sequence) {
        BlockState st = player.level().getBlockState(pos);
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            if (st.isAir()) return;
            if (isCreative() || destroyTime(st, pos) <= 1) { destroyPos = null; destroyBlock(pos); return; }
            if (!pos.equals(destroyPos)) { destroyPos = pos.immutable(); destroyStart = player.level().getGameTime(); }
            destroyReleased = false;
        } else if (action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK) {
            if (!pos.equals(destroyPos)) return;
            if (isDestroyDone(pos, 0.7f)) { destroyPos = null; destroyBlock(pos); }
            else destroyReleased = true;
        } else destroyPos = null;
    }

    /** Once a tick: a released break finishes when its time is covered; a vanished block ends it. */
    public void tick() {
        if (destroyPos == null) return;
        if (player.level().getBlockState(destroyPos).isAir()) destroyPos = null;
        else if (destroyReleased && isDestroyDone(destroyPos)) { BlockPos p = destroyPos; destroyPos = null; destroyBlock(p); }
    }

    /** Breaks the block as this player: drops (not in creative), wears the tool, fires Fabric's AFTER callback. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState st = level.getBlockState(pos);
        if (st.isAir() || st.getDestroySpeed(level, pos) < 0 && !isCreative()) return false;
        BlockEntity be = level.getBlockEntity(pos);
        ItemStack tool = player.getMainHandItem();
        if (!level.destroyBlock(pos, !isCreative(), player)) return false;
        Tool t = tool.get(DataComponents.TOOL);
        if (!isCreative() && t != null && st.getDestroySpeed(level, pos) > 0) tool.hurtAndBreak(Math.max(1, t.damagePerBlock()));
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, st, be);
        return true;
    }

    /** Fabric's UseItemCallback first, then the item's own use (food, bow, buckets, ...). */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        InteractionResult r = UseItemCallback.EVENT.invoker().interact(player, level, hand);
        if (r != InteractionResult.PASS) return r;
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().use(level, player, hand);
    }

    /** Fabric's UseBlockCallback first; then a block item places its block on the hit face (or into the hit cell
     *  when that is replaceable) where the cell is free of entities, consuming one in survival. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        InteractionResult r = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
        if (r != InteractionResult.PASS) return r;
        // using the block itself: a container opens its menu (unless sneaking with an item in hand)
        if ((!player.isShiftKeyDown() || stack.isEmpty()) && level.getBlockEntity(hit.getBlockPos()) instanceof MenuProvider menu) {
            player.openMenu(menu);
            return InteractionResult.SUCCESS;
        }
        if (!(stack.getItem() instanceof BlockItem item)) return InteractionResult.PASS;
        BlockPos pos = hit.getBlockPos();
        if (!level.getBlockState(pos).canBeReplaced()) pos = pos.relative(hit.getDirection());
        if (!level.getBlockState(pos).canBeReplaced()) return InteractionResult.FAIL;
        BlockState st = item.getBlock().defaultBlockState();
        if (!st.getCollisionShape(level, pos).isEmpty()
                && !level.getEntities((Entity) null, new AABB(pos), e -> !(e instanceof ItemEntity) && e.isAlive()).isEmpty())
            return InteractionResult.FAIL;
        if (!level.setBlock(pos, st, 3)) return InteractionResult.FAIL;
        if (!isCreative()) stack.shrink(1);
        player.swing(hand);
        return InteractionResult.SUCCESS;
    }
}
