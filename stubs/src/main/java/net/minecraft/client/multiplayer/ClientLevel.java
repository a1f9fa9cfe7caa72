// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (plain, written for this project):
// a thin view of the server level it mirrors.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final Level mirrored;

    public ClientLevel(Level mirrored) {
        super(mirrored.dimension(), true);
        this.mirrored = mirrored;
    }

    @Override public BlockState getBlockState(BlockPos pos) { return mirrored.getBlockState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return mirrored.getBlockEntity(pos); }
    @Override public Entity getEntity(int id) { return mirrored.getEntity(id); }
}
