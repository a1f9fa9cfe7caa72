// Stand-in for the part of Fabric Loader that applies mixins: a Java agent running the real Mixin library.
package stubs.agent;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {
    private static final String[] SKIP = {"java/", "jdk/", "sun/", "org/objectweb/asm/", "org/spongepowered/", "stubs/agent/"};
    private static final Pattern MIXINS = Pattern.compile("\"mixins\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern JSON_NAME = Pattern.compile("\"([^\"]+\\.json)\"");

    private MixinAgent() {}

    public static void premain(String args, Instrumentation inst) throws Exception {
        List<String> configs = mixinConfigs();
        MixinBootstrap.init();
        for (String c : configs) Mixins.addConfiguration(c);
        // The side is always CLIENT here, whereas Fabric Loader sets it from the environment the
        // game is actually running in.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((MixinServiceAgent) MixinService.getService()).factory().createTransformer();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
                if (loader == null || name == null || redefined != null || name.contains("/0x") || name.contains("$$Lambda")) return null;
                for (String s : SKIP) if (name.startsWith(s)) return null;
                try {
                    return transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                } catch (Throwable t) { // the JVM would swallow it: report it and stop, as the game would crash
                    System.err.println("[mixin-agent] failed to transform " + name);
                    t.printStackTrace();
                    System.err.flush();
                    Runtime.getRuntime().halt(70);
                    return null;
                }
            }
        });
    }

    /** The names in the "mixins" array of every fabric.mod.json on the class path. */
    private static List<String> mixinConfigs() throws Exception {
        List<String> out = new ArrayList<>();
        Enumeration<URL> urls = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
        while (urls.hasMoreElements()) {
            String json;
            try (InputStream in = urls.nextElement().openStream()) { json = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            Matcher m = MIXINS.matcher(json);
            if (!m.find()) continue;
            // Every quoted name ending in .json inside the array is taken, including the "config"
            // of object entries, and any "environment" key is ignored; Fabric Loader skips configs
            // whose environment does not match.
            Matcher n = JSON_NAME.matcher(m.group(1));
            while (n.find()) out.add(n.group(1));
        }
        return out;
    }
}
