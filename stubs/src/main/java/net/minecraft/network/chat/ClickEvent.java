// Stand-in for Minecraft's chat click action.
package net.minecraft.network.chat;

/**
 * Compares by identity here, since equals is not overridden, while Minecraft's click events
 * compare by action and value.
 */
public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public String getValue() { return value; }

    public enum Action {
        RUN_COMMAND
    }
}
