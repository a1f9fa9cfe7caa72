// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (plain, written for this project).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private static final float ATTACK_SPEED = 4.0f; // attacks per second at full strength

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public FishingHook fishing;
    public int experienceLevel, totalExperience;
    public float experienceProgress;
    private int attackStrengthTicker;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        inventoryMenu = new InventoryMenu(inventory, true, this);
        containerMenu = inventoryMenu;
    }

    @Override public void tick() {
        super.tick();
        attackStrengthTicker++;
        // Never chooses SLEEPING and keeps the chosen pose even where its box would not fit,
        // unlike the game.
        setPose(isFallFlying() ? Pose.FALL_FLYING : isSwimming() ? Pose.SWIMMING
                : isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING);
        if (!level().isClientSide() && isAlive() && !isSpectator()) pickUpItems();
        if (level() instanceof ServerLevel sl && isAlive() && !abilities.invulnerable) foodData.tick(this, sl);
    }

    @Override protected boolean isFlying() { return abilities.flying; }
    @Override protected boolean noClip() { return isSpectator(); }

    // Items touching the box grown by (1, 0.5, 1) whose pickup delay is over go into the inventory.
    private void pickUpItems() {
        for (ItemEntity e : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1, 0.5, 1), e -> !e.hasPickUpDelay())) {
            inventory.add(e.getItem());
            if (e.getItem().isEmpty()) e.discard();
        }
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public boolean isCreative() { return abilities.instabuild; }
    /**
     * Fixed at false, so spectator no-clip never applies and item pickup never skips spectators,
     * unlike the game, which checks the game mode.
     */
    public boolean isSpectator() { return false; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override protected float getBbHeight(Pose pose) {
        switch (pose) {
            case CROUCHING: return 1.5f;
            case SWIMMING: case FALL_FLYING: return 0.6f;
            case SLEEPING: return 0.2f;
            default: return super.getBbHeight(pose);
        }
    }
    @Override public float getEyeHeight(Pose pose) {
        switch (pose) {
            case CROUCHING: return 1.27f;
            case SWIMMING: case FALL_FLYING: return 0.4f;
            case SLEEPING: return 0.2f;
            default: return super.getEyeHeight(pose);
        }
    }

    // equipment lives in the inventory: 36 feet .. 39 head, 40 offhand, main hand = selected hotbar slot
    private int slotIndex(EquipmentSlot slot) {
        switch (slot) {
            case MAINHAND: return inventory.getSelectedSlot();
            case OFFHAND: return Inventory.SLOT_OFFHAND;
            case FEET: return 36;
            case LEGS: return 37;
            case CHEST: return 38;
            default: return 39;
        }
    }
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.getItem(slotIndex(slot)); }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) { inventory.setItem(slotIndex(slot), stack); }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Blocks every source while invulnerable, unlike the game, which lets sources tagged to
        // bypass invulnerability, such as the void, through.
        return !abilities.invulnerable && super.hurtServer(level, source, amount);
    }

    // attacking
    public float getAttackStrengthScale(float partialTicks) {
        // Adds main-hand item modifiers to a fixed base of 4 instead of reading the player's
        // attribute, so effects do not change the speed.
        float speed = Math.max(0.1f, ATTACK_SPEED + (float) modifier(getMainHandItem(), Attributes.ATTACK_SPEED));
        return Math.max(0f, Math.min(1f, (attackStrengthTicker + partialTicks) / (20f / speed)));
    }
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    public void attack(Entity target) {
        ItemStack weapon = getMainHandItem();
        float strength = getAttackStrengthScale(0.5f);
        float damage = (1f + (float) modifier(weapon, Attributes.ATTACK_DAMAGE)) * (0.2f + strength * strength * 0.8f);
        // Crits skip the game's checks for climbing, blindness, riding and sprinting, and there is
        // no sweep or enchantment damage.
        if (strength > 0.9f && fallDistance > 0 && !onGround() && !isInWater()) damage *= 1.5f;
        if (weapon.is(Items.MACE) && fallDistance > 1.5) {
            double f = fallDistance;
            damage += (float) (4 * Math.min(f, 3) + 2 * Math.max(0, Math.min(f, 8) - 3) + Math.max(0, f - 8));
        }
        resetAttackStrengthTicker();
        if (!(level() instanceof ServerLevel sl) || !target.hurtServer(sl, sl.damageSources().playerAttack(this), damage)) return;
        // a landed hit knocks the target back and wears the weapon
        if (target instanceof LivingEntity le) le.knockback(0.4, getX(), getZ());
        var w = weapon.get(DataComponents.WEAPON);
        if (w != null && !isCreative()) weapon.hurtAndBreak(w.itemDamagePerAttack());
    }

    private static double modifier(ItemStack stack, Holder<Attribute> attribute) {
        ItemAttributeModifiers mods = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (mods == null) return 0;
        double[] total = {0};
        mods.forEach(EquipmentSlotGroup.MAINHAND, (attr, mod, display) -> {
            if (attr.value() == attribute.value()) total[0] += mod.amount();
        });
        return total[0];
    }

    // dropping: an item entity in front of the eyes with a 40-tick pickup delay
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) { return drop(stack, throwRandomly, false); }

    /**
     * retainOwnership is ignored; the game sets the player as the dropped item's thrower.
     */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (throwRandomly) {
            double a = ThreadLocalRandom.current().nextDouble(Math.PI * 2), s = ThreadLocalRandom.current().nextDouble(0.5);
            item.setDeltaMovement(-Math.sin(a) * s, 0.2, Math.cos(a) * s);
        } else {
            Vec3 look = getViewVector(1f);
            item.setDeltaMovement(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        }
        if (level() instanceof ServerLevel sl) sl.addFreshEntity(item);
        return item;
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
