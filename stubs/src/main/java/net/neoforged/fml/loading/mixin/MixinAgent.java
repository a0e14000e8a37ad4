// Stand-in for the game loader's mixin start: the Java agent of the stubs jar (Premain-Class). It applies the mixin
// configs named by `[[mixins]] config` in each META-INF/neoforge.mods.toml on the class path to classes as they load.
package net.neoforged.fml.loading.mixin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {
    private static final Pattern CONFIG = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"");
    // Mixin, ASM, Guava, the agent itself, and the JDK are never transformed.
    private static final String[] SKIPPED = {"org/spongepowered/", "org/objectweb/asm/", "com/google/common/",
            "net/neoforged/fml/loading/mixin/", "java/", "javax/", "jdk/", "sun/", "com/sun/"};

    private MixinAgent() {}

    public static void premain(String args, Instrumentation instrumentation) {
        try {
            instrumentation.addTransformer(new Transformer(start()));
        } catch (Throwable t) {
            // As in the game, a broken mixin setup stops the start.
            System.err.println("[mixin agent] Mixin could not start:");
            t.printStackTrace();
            System.exit(1);
        }
    }

    private static IMixinTransformer start() throws Exception {
        MixinBootstrap.init();
        for (String config : configs()) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        AgentMixinService service = (AgentMixinService) MixinService.getService();
        IMixinTransformer transformer = service.transformerFactory().createTransformer();
        // Mixin reads and prepares its configs on the first class it sees; do it here, so that a bad config
        // (a listed mixin missing, a malformed mixin) fails the start instead of the first class loaded.
        try (InputStream in = MixinAgent.class.getResourceAsStream("MixinAgent.class")) {
            transformer.transformClassBytes(MixinAgent.class.getName(), MixinAgent.class.getName(), in.readAllBytes());
        }
        return transformer;
    }

    /** The `config` of every [[mixins]] table in the neoforge.mods.toml files on the class path. */
    static Set<String> configs() throws IOException {
        Set<String> configs = new LinkedHashSet<>();
        Enumeration<URL> tomls = ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            InputStreamReader in = new InputStreamReader(tomls.nextElement().openStream(), StandardCharsets.UTF_8);
            try (BufferedReader reader = new BufferedReader(in)) {
                boolean inMixins = false;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.strip();
                    if (line.startsWith("[")) {
                        inMixins = line.replace(" ", "").startsWith("[[mixins]]");
                    } else if (inMixins) {
                        Matcher matcher = CONFIG.matcher(line);
                        // Only a config = "..." pair at the start of a line counts, unlike FML's
                        // TOML reading: a bare or single-quoted value is skipped.
                        if (matcher.lookingAt()) configs.add(matcher.group(1));
                    }
                }
            }
        }
        return configs;
    }

    private static final class Transformer implements ClassFileTransformer {
        private final IMixinTransformer mixins;
        private final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);

        Transformer(IMixinTransformer mixins) { this.mixins = mixins; }

        @Override
        public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                byte[] bytes) {
            if (loader == null || name == null || redefined != null || busy.get()) return null;
            for (String prefix : SKIPPED) {
                if (name.startsWith(prefix)) return null;
            }
            busy.set(true);
            try {
                String className = name.replace('/', '.');
                byte[] transformed = mixins.transformClassBytes(className, className, bytes);
                return transformed == bytes ? null : transformed;
            } catch (Throwable t) {
                // The JVM drops exceptions thrown here (and ignores an empty result); as in the game, the class
                // must not load: report the Mixin error and hand back a truncated class file (ClassFormatError).
                System.err.println("[mixin agent] Mixin failed on " + name.replace('/', '.') + ", it cannot load:");
                t.printStackTrace();
                return new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE};
            } finally {
                busy.set(false);
            }
        }
    }
}
