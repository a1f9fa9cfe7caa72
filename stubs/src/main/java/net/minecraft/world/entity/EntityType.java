// Stand-in for Minecraft's net.minecraft.world.entity.EntityType (plain, written for this project).
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height, eyeHeight, maxHealth;
    private final Component description;

    // id is the registry path, e.g. "armor_stand"; maxHealth is 0 for entities that are not living
    public EntityType(String id, EntityFactory<T> factory, MobCategory category, float width, float height,
                      float eyeHeight, float maxHealth) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.maxHealth = maxHealth;
        StringBuilder sb = new StringBuilder();
        for (String w : id.split("_")) sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        // The description is a literal title-cased name, such as "Armor Stand". Minecraft's
        // getDescription gives a translatable component keyed by the type's description id
        // instead.
        this.description = Component.literal(sb.toString());
    }

    public T create(Level level) { return factory.create(this, level); }
    public MobCategory getCategory() { return category; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getEyeHeight() { return eyeHeight; }
    public float getMaxHealth() { return maxHealth; }
    public Component getDescription() { return description; }

    @SuppressWarnings("unchecked")
    @Override public T tryCast(Entity e) { return e != null && e.getType() == this ? (T) e : null; }
    @Override public Class<? extends Entity> getBaseClass() { return Entity.class; }
    @Override public String toString() { return description.getString(); }
}
