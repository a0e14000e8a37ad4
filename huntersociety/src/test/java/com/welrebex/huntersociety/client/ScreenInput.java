package com.welrebex.huntersociety.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Reads a screen's own layout (its private geometry fields and methods) to find where it draws a control, and clicks
 * there in GUI units as the mouse would. Screens that scale their layout (uiScale) are handled.
 */
final class ScreenInput {
    private ScreenInput() {
    }

    /** A private field of the target, or a static one when the target is a class. */
    static Object get(Object target, String name) {
        try {
            // A Class target means a static field, read with a null instance.
            Field field = (target instanceof Class<?> type ? type : target.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target instanceof Class<?> ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int intField(Object target, String name) {
        return (Integer) get(target, name);
    }

    static Object call(Object target, String name, Object... args) {
        // Only the target class's own methods are searched, matched by name and argument count
        // alone; inherited ones are not found.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** The screen's layout scale (1 for screens laid out in GUI units). */
    static float scale(Screen screen) {
        // Screens without a uiScale field make get throw, which is taken as scale 1.
        try {
            return (Float) get(screen, "uiScale");
        } catch (AssertionError noScale) {
            return 1.0F;
        }
    }

    /** Clicks the middle of a rectangle given in the screen's layout units; returns whether the screen took it. */
    static boolean clickRect(Minecraft mc, int x, int y, int w, int h) {
        float scale = scale(mc.screen);
        // Clicks the rectangle's centre, scaled and rounded: x 10, w 20 at scale 1.5 gives 30.
        int guiX = Math.round((x + w / 2.0F) * scale);
        int guiY = Math.round((y + h / 2.0F) * scale);
        return mc.click(guiX, guiY);
    }

    /** Draws a frame and checks it shows more than a few colours. */
    static BufferedImage assertDrawn(Minecraft mc) {
        BufferedImage image = mc.render().image();
        Set<Integer> colours = new HashSet<>();
        // Every third pixel in both directions is sampled; more than 8 distinct colours counts as
        // drawn.
        for (int y = 0; y < image.getHeight(); y += 3) {
            for (int x = 0; x < image.getWidth(); x += 3) colours.add(image.getRGB(x, y));
        }
        assertTrue(colours.size() > 8, "frame is nearly blank: " + colours.size() + " colours");
        return image;
    }
}
