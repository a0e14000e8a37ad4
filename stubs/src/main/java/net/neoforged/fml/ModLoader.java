// Stand-in for FML's mod loader. It finds every jar or folder on the class path that holds
// META-INF/neoforge.mods.toml, makes a container with its own event bus for each mod listed there, constructs the
// @Mod classes, registers the @EventBusSubscriber classes, then fires the mod-bus start-up events.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /**
     * Only one-line, double-quoted string values are read. FML parses the file as full TOML, so
     * unquoted numbers and booleans, arrays and multi-line strings are read there but skipped
     * here.
     */
    private static final Pattern KEY_VALUE = Pattern.compile("^\\s*(\\w+)\\s*=\\s*\"([^\"]*)\"");
    private static final byte[] MOD_DESCRIPTOR = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SUBSCRIBER_DESCRIPTOR = "Lnet/neoforged/fml/common/EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);
    /** Vanilla creates these registries in this order, so blocks exist before the items that place them. */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER =
            List.of(Registries.BLOCK, Registries.ENTITY_TYPE, Registries.ITEM, Registries.CREATIVE_MODE_TAB);
    private static final List<KeyMapping> KEY_MAPPINGS = new CopyOnWriteArrayList<>();
    private static final Map<EntityType<?>, EntityRenderer<?>> ENTITY_RENDERERS = new LinkedHashMap<>();
    private static boolean loaded;

    private ModLoader() {
    }

    /** A mod listed in a neoforge.mods.toml; loadAfter: the mods it must be constructed after, when present. */
    private record ModInfo(String modId, String version, Set<String> loadAfter) implements IModInfo {
        @Override
        public String getModId() { return modId; }

        @Override
        public String getVersion() { return version; }
    }

    /** A jar or folder holding a neoforge.mods.toml: its mods and the names of its annotated classes. */
    private record ModFile(Path root, List<ModInfo> mods, List<String> annotatedClasses) {
    }

    /**
     * Points FMLPaths at the run folder and loads every mod on the class path once per JVM; later calls only move
     * the run folder. Returns the mod list: getModContainerById(id) gives a mod's container and its event bus.
     */
    public static synchronized ModList loadMods(Path runDir) {
        FMLPaths.setGameDir(runDir);
        if (loaded) return ModList.get();
        loaded = true;
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) classLoader = ModLoader.class.getClassLoader();

        List<ModFile> files = findModFiles(classLoader);
        List<ModInfo> mods = inDependencyOrder(files);
        for (ModInfo info : mods) ModList.get().add(new ModContainer(info, new EventBus("mod bus of " + info.modId(), true)));
        Map<String, Class<?>> modClasses = new LinkedHashMap<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (ModFile file : files) {
            for (String name : file.annotatedClasses()) {
                Class<?> type = loadClass(name, classLoader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null) modClasses.put(container(mod.value(), file).getModId(), type);
                if (type.isAnnotationPresent(EventBusSubscriber.class)) subscribers.add(type);
            }
        }
        for (ModInfo info : mods) {
            Class<?> type = modClasses.get(info.modId());
            if (type != null) construct(type, ModList.get().getModContainerById(info.modId()).orElseThrow());
        }
        for (Class<?> type : subscribers) registerSubscriber(type, files);
        // Only registry, payload, key-mapping and renderer events are fired. The real loader also
        // sends lifecycle events such as FMLCommonSetupEvent and FMLClientSetupEvent, which mods
        // never receive here.
        fireStartupEvents();
        return ModList.get();
    }

    /** The key mappings mods registered in RegisterKeyMappingsEvent. */
    public static List<KeyMapping> keyMappings() { return List.copyOf(KEY_MAPPINGS); }

    /** The entity renderers built from EntityRenderersEvent.RegisterRenderers, by entity type. */
    public static Map<EntityType<?>, EntityRenderer<?>> entityRenderers() { return Map.copyOf(ENTITY_RENDERERS); }

    private static List<ModFile> findModFiles(ClassLoader classLoader) {
        Map<Path, ModFile> files = new LinkedHashMap<>();
        try {
            Enumeration<URL> tomls = classLoader.getResources(MODS_TOML);
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                Path root = rootOf(toml);
                if (files.containsKey(root)) continue;
                String text;
                try (InputStream in = toml.openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                files.put(root, new ModFile(root, readMods(text, toml), annotatedClasses(root)));
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return new ArrayList<>(files.values());
    }

    private static Path rootOf(URL toml) throws IOException {
        try {
            if ("jar".equals(toml.getProtocol())) {
                return Path.of(((JarURLConnection) toml.openConnection()).getJarFileURL().toURI());
            }
            return Path.of(toml.toURI()).getParent().getParent();
        } catch (URISyntaxException failure) {
            throw new IOException("Bad mods.toml location " + toml, failure);
        }
    }

    /**
     * The [[mods]] tables (modId, version) and, from the [[dependencies.<modId>]] tables, ordering AFTER as
     * "constructed after" links.
     */
    private static List<ModInfo> readMods(String toml, URL location) {
        List<Map<String, String>> mods = new ArrayList<>();
        Map<String, Set<String>> loadAfter = new LinkedHashMap<>();
        String table = "";
        Map<String, String> values = new LinkedHashMap<>();
        List<String> lines = new ArrayList<>(Arrays.asList(toml.split("\\R")));
        lines.add("[end]");
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[")) {
                if (table.equals("[[mods]]") && values.containsKey("modId")) mods.add(values);
                if (table.startsWith("[[dependencies.") && values.containsKey("modId")) {
                    String owner = table.substring("[[dependencies.".length(), table.length() - 2);
                    String ordering = values.getOrDefault("ordering", "NONE");
                    // Only ordering AFTER is kept. A dependency's type and versionRange are never
                    // checked, so a missing required mod does not stop loading, unlike FML, which
                    // fails the start. BEFORE is also ignored, though FML sorts by it.
                    if (ordering.equals("AFTER")) loadAfter.computeIfAbsent(owner, id -> new LinkedHashSet<>()).add(values.get("modId"));
                }
                table = trimmed;
                values = new LinkedHashMap<>();
                continue;
            }
            Matcher matcher = KEY_VALUE.matcher(line);
            if (matcher.find()) values.put(matcher.group(1), matcher.group(2));
        }
        if (mods.isEmpty()) throw new IllegalStateException(location + " lists no [[mods]] with a modId");
        List<ModInfo> result = new ArrayList<>();
        for (Map<String, String> mod : mods) {
            String modId = mod.get("modId");
            result.add(new ModInfo(modId, mod.getOrDefault("version", ""), loadAfter.getOrDefault(modId, new LinkedHashSet<>())));
        }
        return result;
    }

    /** Every listed mod, each after the present mods it must follow; otherwise in class path order. */
    private static List<ModInfo> inDependencyOrder(List<ModFile> files) {
        Map<String, ModInfo> mods = new LinkedHashMap<>();
        for (ModFile file : files) {
            for (ModInfo mod : file.mods()) mods.put(mod.modId(), mod);
        }
        List<ModInfo> ordered = new ArrayList<>();
        Set<String> placed = new LinkedHashSet<>();
        while (ordered.size() < mods.size()) {
            ModInfo next = null;
            for (ModInfo mod : mods.values()) {
                if (placed.contains(mod.modId())) continue;
                Set<String> waiting = new LinkedHashSet<>(mod.loadAfter());
                waiting.retainAll(mods.keySet());
                waiting.removeAll(placed);
                if (waiting.isEmpty()) {
                    next = mod;
                    break;
                }
            }
            if (next == null) throw new IllegalStateException("Mod ordering has a cycle among " + mods.keySet());
            ordered.add(next);
            placed.add(next.modId());
        }
        return ordered;
    }

    /** Names of the classes whose constant pool names @Mod or @EventBusSubscriber; found without loading any class. */
    private static List<String> annotatedClasses(Path root) throws IOException {
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(root)) {
            List<Path> classFiles;
            try (Stream<Path> walk = Files.walk(root)) {
                classFiles = walk.filter(path -> path.toString().endsWith(".class")).sorted().toList();
            }
            for (Path classFile : classFiles) {
                if (isAnnotated(Files.readAllBytes(classFile))) names.add(className(root.relativize(classFile).toString()));
            }
        } else {
            try (JarFile jar = new JarFile(root.toFile())) {
                for (JarEntry entry : jar.stream().sorted((a, b) -> a.getName().compareTo(b.getName())).toList()) {
                    if (!entry.getName().endsWith(".class") || entry.getName().startsWith("META-INF/")) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        if (isAnnotated(in.readAllBytes())) names.add(className(entry.getName()));
                    }
                }
            }
        }
        return names;
    }

    private static String className(String classFile) {
        return classFile.substring(0, classFile.length() - ".class".length()).replace('\\', '/').replace('/', '.');
    }

    private static boolean isAnnotated(byte[] classBytes) {
        return contains(classBytes, MOD_DESCRIPTOR) || contains(classBytes, SUBSCRIBER_DESCRIPTOR);
    }

    private static boolean contains(byte[] bytes, byte[] part) {
        outer:
        for (int start = 0; start <= bytes.length - part.length; start++) {
            for (int i = 0; i < part.length; i++) {
                if (bytes[start + i] != part[i]) continue outer;
            }
            return true;
        }
        return false;
    }

    private static Class<?> loadClass(String name, ClassLoader classLoader) {
        try {
            return Class.forName(name, false, classLoader);
        } catch (ClassNotFoundException failure) {
            throw new IllegalStateException("Cannot load " + name, failure);
        }
    }

    private static ModContainer container(String modId, ModFile file) {
        if (file.mods().stream().noneMatch(mod -> mod.modId().equals(modId))) {
            throw new IllegalStateException("@Mod(\"" + modId + "\") is in " + file.root() + " whose " + MODS_TOML + " does not list it");
        }
        return ModList.get().getModContainerById(modId).orElseThrow();
    }

    /** Calls the constructor whose parameters are all among IEventBus (the mod bus), ModContainer and Dist. */
    private static void construct(Class<?> type, ModContainer container) {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            Object[] arguments = new Object[parameters.length];
            boolean fits = true;
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i] == IEventBus.class) arguments[i] = container.getEventBus();
                else if (parameters[i] == ModContainer.class) arguments[i] = container;
                else if (parameters[i] == Dist.class) arguments[i] = FMLEnvironment.dist;
                else fits = false;
            }
            if (!fits) continue;
            try {
                constructor.setAccessible(true);
                constructor.newInstance(arguments);
                return;
            } catch (InvocationTargetException failure) {
                throw new IllegalStateException("Constructing mod " + container.getModId() + " (" + type.getName() + ") failed", failure.getCause());
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot construct mod class " + type.getName(), failure);
            }
        }
        throw new IllegalStateException(type.getName() + " has no constructor taking only IEventBus, ModContainer and Dist");
    }

    /**
     * Registers the class's static @SubscribeEvent methods when it is for this side, on the bus the annotation
     * names: its mod's bus, or NeoForge.EVENT_BUS by default. Each bus refuses the other's events.
     */
    private static void registerSubscriber(Class<?> type, List<ModFile> files) {
        EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
        if (!Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) return;
        String modId = subscriber.modid();
        if (modId.isEmpty()) modId = fileOf(type, files).mods().get(0).modId();
        String owner = modId;
        ModContainer container = ModList.get().getModContainerById(modId)
                .orElseThrow(() -> new IllegalStateException(type.getName() + " subscribes for unknown mod " + owner));
        (subscriber.bus() == EventBusSubscriber.Bus.MOD ? container.getEventBus() : NeoForge.EVENT_BUS).register(type);
    }

    private static ModFile fileOf(Class<?> type, List<ModFile> files) {
        for (ModFile file : files) {
            if (file.annotatedClasses().contains(type.getName())) return file;
        }
        throw new IllegalStateException(type.getName() + " is in no mod file");
    }

    /**
     * RegisterEvent once per registry (vanilla's order, then any other a DeferredRegister uses), payloads; on the
     * client key mappings, renderer factories, then AddLayers with the renderers built from them.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void fireStartupEvents() {
        Set<ResourceKey<? extends Registry<?>>> keys = new LinkedHashSet<>(REGISTRY_ORDER);
        keys.addAll(DeferredRegister.attachedRegistryKeys());
        // RegisterEvent reaches only the four vanilla registries listed above and those a
        // DeferredRegister is attached to, while NeoForge fires it once for every registry.
        for (ResourceKey<? extends Registry<?>> key : keys) {
            Registry<?> registry = BuiltInRegistries.byKey((ResourceKey) key);
            if (registry == null) {
                if (DeferredRegister.attachedRegistryKeys().contains(key)) throw new IllegalStateException("No registry for " + key);
                continue;
            }
            postToMods(new RegisterEvent(key, registry));
        }
        postToMods(new RegisterPayloadHandlersEvent());
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        postToMods(new RegisterKeyMappingsEvent(KEY_MAPPINGS));
        Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
        postToMods(new EntityRenderersEvent.RegisterRenderers(providers));
        EntityModelSet models = new EntityModelSet();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(models);
        providers.forEach((type, provider) -> ENTITY_RENDERERS.put(type, provider.create(context)));
        postToMods(new EntityRenderersEvent.AddLayers(ENTITY_RENDERERS, models));
    }

    /** Posts a mod-bus event to every loaded mod's bus, e.g. EntityRenderersEvent.AddLayers once renderers exist. */
    public static <T extends Event & IModBusEvent> T postToMods(T event) {
        for (ModContainer container : ModList.get().getMods()) container.getEventBus().post(event);
        return event;
    }
}
