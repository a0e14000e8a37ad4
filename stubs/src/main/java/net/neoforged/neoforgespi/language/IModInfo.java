// Stand-in for NeoForge's mod metadata, read from the mod's neoforge.mods.toml.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getVersion();
}
