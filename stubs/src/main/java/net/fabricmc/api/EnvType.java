// Stand-in for Fabric Loader's net.fabricmc.api.EnvType (plain, written for this project).
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }
