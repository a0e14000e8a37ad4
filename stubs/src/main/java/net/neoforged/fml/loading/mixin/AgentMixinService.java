// Stand-in for the game loader's Mixin service: class bytes, classes and resources come from the class path
// (context class loader), the side is CLIENT (single player), and Mixin logs through SLF4J.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public class AgentMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    @Override
    public String getName() { return "NeoForge stand-in (mixin agent)"; }

    @Override
    public boolean isValid() { return true; }

    /** The factory Mixin offered at bootstrap; the agent creates its one transformer from it. */
    IMixinTransformerFactory transformerFactory() { return getInternal(IMixinTransformerFactory.class); }

    // MixinServiceAbstract.getSideName() is final and asks the platform agents, so the side comes from ClientSide.
    @Override
    public Collection<String> getPlatformAgents() { return List.of(ClientSide.class.getName()); }

    @Override
    public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }

    @Override
    public IClassProvider getClassProvider() { return this; }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() { return this; }

    @Override
    public ITransformerProvider getTransformerProvider() { return null; }

    @Override
    public IClassTracker getClassTracker() { return null; }

    @Override
    public IMixinAuditTrail getAuditTrail() { return null; }

    @Override
    public InputStream getResourceAsStream(String name) { return loader().getResourceAsStream(name); }

    @Override
    protected ILogger createLogger(String name) { return new Slf4jLogger(name); }

    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : ClassLoader.getSystemClassLoader();
    }

    // Deprecated in IClassProvider and never asked for by Mixin itself.
    @Override
    @Deprecated
    public URL[] getClassPath() { return new URL[0]; }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader());
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, AgentMixinService.class.getClassLoader());
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, ClassReader.EXPAND_FRAMES);
    }

    /** The class as it is on the class path (no other transformers run here). */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, readerFlags);
            return node;
        }
    }

    /** Platform agent that only names the side: one JVM holds client and server, as in single player. */
    public static class ClientSide extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
        public ClientSide() {}

        @Override
        public void init() {}

        @Override
        public String getSideName() { return "CLIENT"; }

        @Override
        public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    }

    private static final class Slf4jLogger extends LoggerAdapterAbstract {
        private final Logger logger;

        Slf4jLogger(String name) {
            super(name);
            logger = LoggerFactory.getLogger(name);
        }

        @Override
        public String getType() { return "SLF4J"; }

        @Override
        public void catching(Level level, Throwable t) { log(level, "Catching " + t, t); }

        @Override
        public <T extends Throwable> T throwing(T t) {
            log(Level.WARN, "Throwing " + t, t);
            return t;
        }

        @Override
        public void log(Level level, String message, Throwable t) { log(level, message, new Object[] {t}); }

        @Override
        public void log(Level level, String message, Object... params) {
            switch (level) {
                // SLF4J has no fatal level, so Mixin's FATAL messages come out as errors, whereas
                // Mixin's own Log4j adapter keeps them at FATAL.
                case FATAL, ERROR -> logger.error(message, params);
                case WARN -> logger.warn(message, params);
                case INFO -> logger.info(message, params);
                case DEBUG -> logger.debug(message, params);
                default -> logger.trace(message, params);
            }
        }
    }
}
