// Stand-in for Minecraft's language setting: the selected language code, "en_us" unless changed.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected = "en_us";

    /**
     * Never changes in this stub, unlike the game's setting.
     */
    public String getSelected() { return selected; }

}
