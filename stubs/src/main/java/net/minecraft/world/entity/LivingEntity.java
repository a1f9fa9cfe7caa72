// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (plain, written for this project).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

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
            else useItemTicks++;
        }
        if (swinging && ++swingTime >= 6) { swinging = false; swingTime = 0; }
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
}
