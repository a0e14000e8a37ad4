// Stand-in for Brigadier's suggestion list: the texts offered for the input being completed.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    /**
     * Plain strings, where Brigadier's list holds Suggestion objects.
     */
    private final List<String> texts;

    public Suggestions(List<String> texts) {
        this.texts = List.copyOf(texts);
    }

    public List<String> getList() { return texts; }
}
