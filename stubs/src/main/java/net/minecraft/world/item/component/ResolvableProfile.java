// Stand-in for Minecraft's net.minecraft.world.item.component.ResolvableProfile (plain, written for this project).
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

public final class ResolvableProfile {
    private final GameProfile profile;

    private ResolvableProfile(GameProfile profile) { this.profile = profile; }

    public static ResolvableProfile createResolved(GameProfile profile) { return new ResolvableProfile(profile); }

    public GameProfile partialProfile() { return profile; }
}
