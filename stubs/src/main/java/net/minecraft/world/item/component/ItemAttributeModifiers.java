// Stand-in for Minecraft's net.minecraft.world.item.component.ItemAttributeModifiers (plain, written for this project).
package net.minecraft.world.item.component;

import java.util.List;

import org.apache.commons.lang3.function.TriConsumer;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {}

    /** How a modifier is shown in a tooltip; the stand-in shows nothing. */
    public interface Display {
        Display DEFAULT = new Display() {};
    }

    public void forEach(EquipmentSlotGroup group, TriConsumer<Holder<Attribute>, AttributeModifier, Display> action) {
        for (Entry e : modifiers) if (e.slot() == group) action.accept(e.attribute(), e.modifier(), Display.DEFAULT);
    }
}
