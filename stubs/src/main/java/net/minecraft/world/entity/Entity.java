// Stand-in for Minecraft's net.minecraft.world.entity.Entity (plain, written for this project).
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.portal.PortalTravel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private Level level;
    private double x, y, z;
    public double xo, yo, zo;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private float yRot, xRot;
    private boolean onGround;
    public double fallDistance;
    private int airSupply = 300;
    private RemovalReason removalReason;
    private Component customName;
    private boolean customNameVisible, invisible, invulnerable, noGravity, shiftKeyDown, sprinting, swimming;
    private Pose pose = Pose.STANDING;
    public int tickCount;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }

    /**
     * No fire or fluid handling runs here, unlike the game's Entity.tick, whose baseTick updates
     * those each tick.
     */
    public void tick() {
        xo = x; yo = y; zo = z;
        tickCount++;
        if (level instanceof ServerLevel sl) PortalTravel.tick(this, sl);
    }

    // position and rotation
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(Vec3 p) { setPos(p.x, p.y, p.z); }
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z); xo = x; yo = y; zo = z;
        setYRot(yRot); setXRot(xRot);
    }
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = Math.max(-90f, Math.min(90f, xRot)); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public boolean horizontalCollision, verticalCollision;

    // Moves by d against full-cube block collision, axis by axis (Y, X, Z), stepping up 0.6 on the ground;
    // sets onGround/collision flags and stops the delta movement along blocked axes.
    public void move(Vec3 d) {
        AABB box = getBoundingBox();
        Vec3 m = collide(box, d.x, d.y, d.z);
        if (onGround && d.y <= 0 && (m.x != d.x || m.z != d.z)) {
            double up = clipAxis(box, 1, 0.6);
            Vec3 s = collide(box.move(0, up, 0), d.x, 0, d.z);
            double down = clipAxis(box.move(s.x, up, s.z), 1, d.y - up);
            if (s.horizontalDistanceSqr() > m.horizontalDistanceSqr() + 1e-7) m = new Vec3(s.x, up + down, s.z);
        }
        setPos(x + m.x, y + m.y, z + m.z);
        horizontalCollision = m.x != d.x || m.z != d.z;
        verticalCollision = m.y != d.y;
        onGround = verticalCollision && d.y < 0;
        deltaMovement = new Vec3(m.x != d.x ? 0 : deltaMovement.x, verticalCollision ? 0 : deltaMovement.y, m.z != d.z ? 0 : deltaMovement.z);
    }

    private Vec3 collide(AABB box, double dx, double dy, double dz) {
        dy = clipAxis(box, 1, dy);
        box = box.move(0, dy, 0);
        dx = clipAxis(box, 0, dx);
        dz = clipAxis(box.move(dx, 0, 0), 2, dz);
        return new Vec3(dx, dy, dz);
    }

    // How far the box can go along one axis (0 x, 1 y, 2 z) before it meets a block with collision.
    private double clipAxis(AABB b, int axis, double d) {
        if (d == 0) return 0;
        AABB s = b.expandTowards(axis == 0 ? d : 0, axis == 1 ? d : 0, axis == 2 ? d : 0);
        double[] lo = {b.minX, b.minY, b.minZ}, hi = {b.maxX, b.maxY, b.maxZ};
        for (int x = (int) Math.floor(s.minX); x < s.maxX; x++)
            for (int y = (int) Math.floor(s.minY); y < s.maxY; y++)
                for (int z = (int) Math.floor(s.minZ); z < s.maxZ; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (level.getBlockState(p).getCollisionShape(level, p).isEmpty()) continue;
                    int[] c = {x, y, z};
                    boolean overlap = true;
                    for (int a = 0; a < 3; a++) if (a != axis && (hi[a] <= c[a] + 1e-7 || lo[a] >= c[a] + 1 - 1e-7)) overlap = false;
                    if (!overlap) continue;
                    if (d > 0 && hi[axis] <= c[axis] + 1e-7) d = Math.min(d, Math.max(0, c[axis] - hi[axis]));
                    else if (d < 0 && lo[axis] >= c[axis] + 1 - 1e-7) d = Math.max(d, Math.min(0, c[axis] + 1 - lo[axis]));
                }
        return d;
    }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }

    // yaw 0 = +Z (south), 90 = -X (west); positive pitch looks down
    public Vec3 getViewVector(float partialTicks) {
        // partialTicks is ignored here, whereas the game interpolates between the previous and
        // current rotation. For example, yaw 90 and pitch 0 give about (-1, 0, 0), which points
        // west.
        double p = Math.toRadians(xRot), yw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yw) * Math.cos(p), -Math.sin(p), Math.cos(yw) * Math.cos(p));
    }

    // size
    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return getBbHeight(pose); }
    /**
     * Pose is ignored here, so every pose has the type's height. In the game, an entity's size
     * depends on its pose, and a crouching player is shorter.
     */
    protected float getBbHeight(Pose pose) { return type.getHeight(); }
    public float getEyeHeight(Pose pose) { return type.getEyeHeight(); }
    public float getEyeHeight() { return getEyeHeight(pose); }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }

    // flags
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { airSupply = air; }
    public int getMaxAirSupply() { return 300; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean b) { sprinting = b; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean b) { swimming = b; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean b) { invisible = b; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean b) { invulnerable = b; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean b) { noGravity = b; }

    // name
    public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean b) { customNameVisible = b; }
    public Component getName() { return customName != null ? customName : type.getDescription(); }

    // fluids, read from the level at the feet / eyes
    public boolean isInWater() { return isWater(level.getFluidState(blockPosition())); }
    public boolean isUnderWater() { return isWater(level.getFluidState(BlockPos.containing(x, getEyeY(), z))); }
    public boolean isInLava() {
        FluidState fs = level.getFluidState(blockPosition());
        return fs.is(Fluids.LAVA) || fs.is(Fluids.FLOWING_LAVA);
    }
    private static boolean isWater(FluidState fs) { return fs.is(Fluids.WATER) || fs.is(Fluids.FLOWING_WATER); }

    // damage and removal
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    /**
     * Only the first reason is kept. The entity stays in its level's list until ServerLevel.tick
     * removes it. The game's remove tells the level at once.
     */
    public void remove(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public boolean isAlive() { return !isRemoved(); }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + " " + x + "," + y + "," + z + "]";
    }
}
