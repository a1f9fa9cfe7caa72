// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode (plain, written for this project).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** A player's game mode plus breaking and using (simple rules for now). */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameMode = GameType.SURVIVAL;
    private BlockPos destroyPos;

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

    /** Creative breaks on START; otherwise START remembers the block and STOP on the same block breaks it. */
    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face,
                                       int maxBuildHeight, int sequence) {
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            if (isCreative()) destroyBlock(pos);
            else destroyPos = pos;
        } else if (action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK) {
            if (destroyPos != null && destroyPos.asLong() == pos.asLong()) destroyBlock(pos);
            destroyPos = null;
        } else destroyPos = null;
    }

    public boolean destroyBlock(BlockPos pos) { return player.level().destroyBlock(pos, !isCreative(), player); }

    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** A block item places its block on the hit face (or into the hit cell when that is replaceable). */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (!(stack.getItem() instanceof BlockItem item)) return InteractionResult.PASS;
        BlockPos pos = hit.getBlockPos();
        if (!level.getBlockState(pos).canBeReplaced()) pos = pos.relative(hit.getDirection());
        if (!level.getBlockState(pos).canBeReplaced()) return InteractionResult.FAIL;
        level.setBlock(pos, item.getBlock().defaultBlockState(), 3);
        if (!isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
