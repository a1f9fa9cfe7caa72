// Stand-in for Minecraft's net.minecraft.world.InteractionResult (plain, written for this project).
package net.minecraft.world;

/**
 * Success here holds only a swing flag, unlike Minecraft's.
 */
public interface InteractionResult {
    Success SUCCESS = new Success(true);
    Success CONSUME = new Success(false);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();

    default boolean consumesAction() { return false; }

    record Success(boolean swing) implements InteractionResult {
        @Override public boolean consumesAction() { return true; }
    }

    final class Fail implements InteractionResult {}

    final class Pass implements InteractionResult {}
}
