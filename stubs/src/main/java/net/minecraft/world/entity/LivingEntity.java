// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (plain, written for this project).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity implements ContainerUser {
    private static final int USE_DURATION = 72000;

    private float maxHealth, health;
    public int invulnerableTime;
    private LivingEntity lastHurtByMob;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand;
    private int useItemTicks;
    private boolean fallFlying;
    protected boolean jumping;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        maxHealth = type.getMaxHealth() > 0 ? type.getMaxHealth() : 20f;
        health = maxHealth;
    }

    @Override public void tick() {
        super.tick();
        if (invulnerableTime > 0) invulnerableTime--;
        effects.values().removeIf(e -> !e.tick());
        if (isUsingItem()) {
            if (getItemInHand(usedHand) != useItem) stopUsingItem();
            else if (++useItemTicks >= useItem.getItem().getUseDuration(useItem, this)) completeUsingItem();
        }
        if (swinging && ++swingTime >= 6) { swinging = false; swingTime = 0; }
        if (level() instanceof ServerLevel sl && isAlive()) survivalStep(sl);
        if (!level().isClientSide() && isAlive()) travel();
    }

    /** Steering input: strafe (left +) and forward, as the Carpet action pack or an AI sets them. */
    public float xxa, zza;

    protected boolean isFlying() { return false; }
    protected boolean noClip() { return false; }

    // One tick of movement: input along the yaw (walk 0.2, sprint 0.28), jump 0.42 from the ground, gravity 0.08
    // with drag 0.98, slow in fluids (sinking, rising while jumping), climbing, flight; fall distance tracked
    // (no fall damage: the bots' survival layer deals its own).
    protected void travel() {
        if (isFallFlying() && travelFallFlying()) return;
        Vec3 dm = getDeltaMovement();
        double len = Math.sqrt(xxa * xxa + zza * zza), sp = isSprinting() ? 0.28 : 0.2;
        double yaw = Math.toRadians(getYRot()), sin = Math.sin(yaw), cos = Math.cos(yaw);
        double f = len > 1 ? sp / len : sp, wx = (xxa * cos - zza * sin) * f, wz = (zza * cos + xxa * sin) * f;
        if (noClip()) { setPos(getX() + wx, getY() + dm.y, getZ() + wz); return; }
        boolean water = isInWater(), lava = isInLava(), fluid = water || lava, fly = isFlying(), climb = !fly && onClimbable();
        if (fly) { wx *= 2; wz *= 2; }
        if (fluid) { wx *= lava ? 0.3 : 0.5; wz *= lava ? 0.3 : 0.5; }
        double keep = fluid ? 0.8 : onGround() ? 0.55 : 0.91, vy = dm.y;
        if (fly) vy = vy * 0.6 + (jumping ? 0.15 : 0) - (isShiftKeyDown() ? 0.15 : 0);
        else if (fluid) vy += jumping ? 0.04 : 0;
        else if (climb) vy = horizontalCollision || jumping ? 0.2 : isShiftKeyDown() ? 0 : Math.max(vy, -0.15);
        else if (jumping && onGround()) vy = 0.42;
        double hx = dm.x * keep + wx * (1 - keep), hz = dm.z * keep + wz * (1 - keep);
        setDeltaMovement(Math.abs(hx) < 0.003 ? 0 : hx, vy, Math.abs(hz) < 0.003 ? 0 : hz);
        double y0 = getY();
        move(getDeltaMovement());
        dm = getDeltaMovement();
        if (fluid) setDeltaMovement(dm.x, dm.y * 0.8 - 0.02, dm.z);
        else if (!fly && !climb && !isNoGravity()) setDeltaMovement(dm.x, (dm.y - 0.08) * 0.98, dm.z);
        if (fluid || climb || fly) fallDistance = 0;
        else if (onGround()) {
            fallDistance = 0;
        } else if (getY() < y0) fallDistance += y0 - getY();
    }

    // health and damage
    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0f, Math.min(maxHealth, h)); }
    public float getMaxHealth() { return maxHealth; }
    protected void setMaxHealth(float max) { maxHealth = max; health = Math.min(health, max); }
    public boolean isDeadOrDying() { return health <= 0f; }
    @Override public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(LivingEntity e) { lastHurtByMob = e; }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying() || isInvulnerable() || invulnerableTime > 0 || amount <= 0) return false;
        if (blockedByShield(level, source, amount)) return false;
        if (source.isFire() && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        if (source.getEntity() instanceof LivingEntity attacker) lastHurtByMob = attacker;
        invulnerableTime = 10;
        health = Math.max(0f, health - amount);
        if (health <= 0f && allowDeath(source, amount) && !useTotem()) die(source);
        return true;
    }

    // Asked before dying (the server player fires Fabric's ALLOW_DEATH here); false keeps it alive at 0 health.
    protected boolean allowDeath(DamageSource source, float amount) { return true; }

    private boolean useTotem() {
        for (EquipmentSlot s : new EquipmentSlot[] {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            ItemStack st = getItemBySlot(s);
            if (st.is(Items.TOTEM_OF_UNDYING)) {
                st.shrink(1);
                health = 1f;
                return true;
            }
        }
        return false;
    }

    public void die(DamageSource source) { remove(RemovalReason.KILLED); }

    // effects
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public void addEffect(MobEffectInstance e) { effects.put(e.getEffect(), e); }

    // equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    // using an item
    public ItemStack getUseItem() { return useItem; }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public int getTicksUsingItem() { return isUsingItem() ? useItemTicks : 0; }
    public int getUseItemRemainingTicks() { return isUsingItem() ? USE_DURATION - useItemTicks : 0; }
    public void startUsingItem(InteractionHand hand) {
        ItemStack st = getItemInHand(hand);
        if (st.isEmpty() || isUsingItem()) return;
        useItem = st;
        usedHand = hand;
        useItemTicks = 0;
    }
    public void releaseUsingItem() {
        if (isUsingItem()) useItem.getItem().releaseUsing(useItem, level(), this, getUseItemRemainingTicks());
        stopUsingItem();
    }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; usedHand = null; useItemTicks = 0; }

    // movement state (the movement itself is applied elsewhere)
    public boolean isBaby() { return false; }
    public boolean isFallFlying() { return fallFlying; }
    public void startFallFlying() { fallFlying = true; }
    public void stopFallFlying() { fallFlying = false; }
    public boolean isJumping() { return jumping; }
    public void setJumping(boolean b) { jumping = b; }
    public void jumpFromGround() {
        setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z);
        setOnGround(false);
    }
    public boolean onClimbable() { return level().getBlockState(blockPosition()).is(BlockTags.CLIMBABLE); }
    public void swing(InteractionHand hand) { swinging = true; swingTime = 0; swingingArm = hand; }

    // ---- combat and elytra (plain rules) ----
    private long shieldDisabledUntil;
    private int fallFlyTicks;

    /** Gliding while fall flying (stops on the ground or without a usable elytra, then false): the velocity turns
     *  toward the look at its own speed (a tenth a tick), gravity is eased the more level the look is, diving gains
     *  speed, drag 0.99; no fall damage while gliding; the elytra wears 1 per 20 ticks but never breaks. */
    private boolean travelFallFlying() {
        ItemStack chest = getItemBySlot(EquipmentSlot.CHEST);
        if (onGround() || !chest.is(Items.ELYTRA) || chest.getDamageValue() >= chest.getMaxDamage() - 1) {
            stopFallFlying();
            return false;
        }
        if (++fallFlyTicks % 20 == 0 && !(this instanceof Player p && p.isCreative()))
            chest.setDamageValue(chest.getDamageValue() + 1);
        Vec3 look = getViewVector(1f), v = getDeltaMovement();
        double pitch = Math.toRadians(getXRot()), c = Math.cos(pitch);
        v = v.add(look.scale(v.length()).subtract(v).scale(0.1)).add(0, -0.08 * (1 - 0.75 * c * c), 0);
        if (pitch > 0) v = v.add(look.scale(0.04 * Math.sin(pitch)));
        setDeltaMovement(v.scale(0.99));
        move(getDeltaMovement());
        fallDistance = 0;
        if (onGround()) stopFallFlying();
        return true;
    }

    /** A raised shield (in use) blocks a hit whose direct source lies in front of the look, taking the damage as wear;
     *  a melee hit with an axe (or a weapon that disables blocking) also lowers it and disables it for 5 seconds. */
    protected boolean blockedByShield(ServerLevel level, DamageSource source, float amount) {
        var from = source.getDirectEntity();
        if (!isUsingItem() || !useItem.is(Items.SHIELD) || from == null) return false;
        Vec3 to = from.position().subtract(position()), look = getViewVector(1f);
        if (to.x * look.x + to.z * look.z <= 0) return false;
        useItem.hurtAndBreak(Math.max(1, (int) amount));
        if (from == source.getEntity() && from instanceof LivingEntity a) {
            ItemStack w = a.getMainHandItem();
            var weapon = w.get(DataComponents.WEAPON);
            float secs = w.getItem() instanceof AxeItem ? 5 : weapon != null ? weapon.disableBlockingForSeconds() : 0;
            if (secs > 0) { shieldDisabledUntil = level.getGameTime() + (long) (secs * 20); stopUsingItem(); }
        }
        return true;
    }

    public boolean isShieldDisabled() { return level().getGameTime() < shieldDisabledUntil; }

    /** Pushed horizontally away from (fromX, fromZ) by strength blocks/tick, and a little up when on the ground. */
    public void knockback(double strength, double fromX, double fromZ) {
        double dx = getX() - fromX, dz = getZ() - fromZ, len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1e-4) return;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x / 2 + dx / len * strength, onGround() ? Math.max(v.y, 0.3) : v.y, v.z / 2 + dz / len * strength);
        setOnGround(false);
    }

    // ---- survival (plain rules): air, drowning, lava, cobwebs, landing, finishing a use ----
    /** Before moving: eyes under water use 1 air a tick (at -20: back to 0 and 2 drowning damage), out of it air comes
     *  back 4 a tick; lava hurts 4 (fire resistance keeps it off); a cobweb holds the entity and stops its fall. */
    private void survivalStep(ServerLevel sl) {
        if (isUnderWater()) {
            setAirSupply(getAirSupply() - 1);
            if (getAirSupply() <= -20) { setAirSupply(0); hurtServer(sl, sl.damageSources().drown(), 2f); }
        } else if (getAirSupply() < getMaxAirSupply()) setAirSupply(Math.min(getMaxAirSupply(), getAirSupply() + 4));
        if (isInLava()) hurtServer(sl, sl.damageSources().lava(), 4f);
        if (level().getBlockState(blockPosition()).is(Blocks.COBWEB)) {
            fallDistance = 0;
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x * 0.25, v.y * 0.05, v.z * 0.25);
        }
    }

    /** A use that ran its full duration ends and the item finishes (food is eaten). */
    private void completeUsingItem() {
        ItemStack st = useItem;
        InteractionHand hand = usedHand;
        stopUsingItem();
        ItemStack left = st.getItem().finishUsingItem(st, level(), this);
        if (left != st) setItemInHand(hand, left);
    }
}
