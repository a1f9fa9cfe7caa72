// Stand-in for Minecraft's net.minecraft.world.entity.EntityTypes (plain, written for this project).
package net.minecraft.world.entity;

import static net.minecraft.world.entity.MobCategory.*;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.*;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.illager.*;
import net.minecraft.world.entity.monster.piglin.*;
import net.minecraft.world.entity.monster.skeleton.*;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.entity.projectile.windcharge.WindCharge;
import net.minecraft.world.entity.projectile.hurtingprojectile.DragonFireball;

// Size (width, height, eye height) and max health of each type; players are made by the server, not here.
public final class EntityTypes {
    public static final EntityType<Player> PLAYER = reg("player", (t, l) -> null, MISC, 0.6f, 1.8f, 1.62f, 20);
    public static final EntityType<ArmorStand> ARMOR_STAND = reg("armor_stand", ArmorStand::new, MISC, 0.5f, 1.975f, 20);
    public static final EntityType<ItemEntity> ITEM = reg("item", ItemEntity::new, MISC, 0.25f, 0.25f, 0);
    public static final EntityType<FishingHook> FISHING_BOBBER = reg("fishing_bobber", FishingHook::new, MISC, 0.25f, 0.25f, 0);
    public static final EntityType<AreaEffectCloud> AREA_EFFECT_CLOUD = reg("area_effect_cloud", AreaEffectCloud::new, MISC, 6f, 0.5f, 0);
    public static final EntityType<DragonFireball> DRAGON_FIREBALL = reg("dragon_fireball", DragonFireball::new, MISC, 1f, 1f, 0);
    public static final EntityType<Arrow> ARROW = reg("arrow", Arrow::new, MISC, 0.5f, 0.5f, 0);
    public static final EntityType<ThrownTrident> TRIDENT = reg("trident", ThrownTrident::new, MISC, 0.5f, 0.5f, 0);
    public static final EntityType<WindCharge> WIND_CHARGE = reg("wind_charge", WindCharge::new, MISC, 0.3125f, 0.3125f, 0);
    public static final EntityType<FireworkRocketEntity> FIREWORK_ROCKET = reg("firework_rocket", FireworkRocketEntity::new, MISC, 0.25f, 0.25f, 0);
    public static final EntityType<Pig> PIG = reg("pig", Pig::new, CREATURE, 0.9f, 0.9f, 10);
    public static final EntityType<Cow> COW = reg("cow", Cow::new, CREATURE, 0.9f, 1.4f, 10);
    public static final EntityType<Zombie> ZOMBIE = reg("zombie", Zombie::new, MONSTER, 0.6f, 1.95f, 1.74f, 20);
    public static final EntityType<Skeleton> SKELETON = reg("skeleton", Skeleton::new, MONSTER, 0.6f, 1.99f, 1.74f, 20);
    public static final EntityType<Creeper> CREEPER = reg("creeper", Creeper::new, MONSTER, 0.6f, 1.7f, 20);
    public static final EntityType<Spider> SPIDER = reg("spider", Spider::new, MONSTER, 1.4f, 0.9f, 0.65f, 16);
    public static final EntityType<Blaze> BLAZE = reg("blaze", Blaze::new, MONSTER, 0.6f, 1.8f, 20);
    public static final EntityType<EnderMan> ENDERMAN = reg("enderman", EnderMan::new, MONSTER, 0.6f, 2.9f, 2.55f, 40);
    public static final EntityType<Ghast> GHAST = reg("ghast", Ghast::new, MONSTER, 4f, 4f, 2.6f, 10);
    public static final EntityType<Phantom> PHANTOM = reg("phantom", Phantom::new, MONSTER, 0.9f, 0.5f, 20);
    public static final EntityType<Ravager> RAVAGER = reg("ravager", Ravager::new, MONSTER, 1.95f, 2.2f, 100);
    public static final EntityType<Witch> WITCH = reg("witch", Witch::new, MONSTER, 0.6f, 1.95f, 26);
    public static final EntityType<Zoglin> ZOGLIN = reg("zoglin", Zoglin::new, MONSTER, 1.4f, 1.4f, 40);
    /**
     * This table gives every slime a max health of 1, while in Minecraft a slime's health and box
     * grow with its size.
     */
    public static final EntityType<Slime> SLIME = reg("slime", Slime::new, MONSTER, 0.52f, 0.52f, 1);
    public static final EntityType<Hoglin> HOGLIN = reg("hoglin", Hoglin::new, MONSTER, 1.4f, 1.4f, 40);
    public static final EntityType<Evoker> EVOKER = reg("evoker", Evoker::new, MONSTER, 0.6f, 1.95f, 24);
    public static final EntityType<Illusioner> ILLUSIONER = reg("illusioner", Illusioner::new, MONSTER, 0.6f, 1.95f, 32);
    public static final EntityType<Pillager> PILLAGER = reg("pillager", Pillager::new, MONSTER, 0.6f, 1.95f, 24);
    public static final EntityType<Vindicator> VINDICATOR = reg("vindicator", Vindicator::new, MONSTER, 0.6f, 1.95f, 24);
    public static final EntityType<Piglin> PIGLIN = reg("piglin", Piglin::new, MONSTER, 0.6f, 1.95f, 16);
    public static final EntityType<PiglinBrute> PIGLIN_BRUTE = reg("piglin_brute", PiglinBrute::new, MONSTER, 0.6f, 1.95f, 50);
    public static final EntityType<WitherSkeleton> WITHER_SKELETON = reg("wither_skeleton", WitherSkeleton::new, MONSTER, 0.7f, 2.4f, 2.1f, 20);
    public static final EntityType<Warden> WARDEN = reg("warden", Warden::new, MONSTER, 0.9f, 2.9f, 500);

    private EntityTypes() {}

    private static <T extends Entity> EntityType<T> reg(String id, EntityType.EntityFactory<T> f, MobCategory c, float w, float h, float hp) {
        return reg(id, f, c, w, h, h * 0.85f, hp);
    }

    private static <T extends Entity> EntityType<T> reg(String id, EntityType.EntityFactory<T> f, MobCategory c, float w, float h, float eye, float hp) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(id), new EntityType<>(id, f, c, w, h, eye, hp));
    }
}
