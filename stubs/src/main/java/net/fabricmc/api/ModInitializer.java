// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer (plain, written for this project).
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
