// Stand-in for Brigadier's suggestion builder: collects texts to offer for the input from a start position.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<String> texts = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    /** The part of the input being completed. */
    public String getRemaining() { return input.substring(start); }

    /** Adds a text, unless it is what was already typed. */
    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining()) && !texts.contains(text)) texts.add(text);
        return this;
    }

    /**
     * Keeps texts in the order added; Brigadier's build sorts them ignoring case.
     */
    public Suggestions build() {
        return new Suggestions(texts);
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
