// Stand-in for Minecraft's net.minecraft.util.ProblemReporter (plain, written for this project).
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {};

    void report(String problem);
}
