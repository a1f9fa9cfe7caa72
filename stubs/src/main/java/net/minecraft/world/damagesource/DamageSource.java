// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource (plain, written for this project).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity direct, causing;
    private final boolean fire;

    public DamageSource(String msgId, Entity direct, Entity causing, boolean fire) {
        this.msgId = msgId;
        this.direct = direct;
        this.causing = causing;
        this.fire = fire;
    }

    public String getMsgId() { return msgId; }
    public Entity getDirectEntity() { return direct; }
    public Entity getEntity() { return causing; }
    /**
     * A plain flag in this stub, whereas the game tests for fire through damage type tags.
     */
    public boolean isFire() { return fire; }
    @Override public String toString() { return "DamageSource(" + msgId + ")"; }
}
