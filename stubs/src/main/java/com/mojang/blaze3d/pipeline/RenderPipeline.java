// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderPipeline (plain, written for this project).
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
