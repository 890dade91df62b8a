// Stand-in for the WorldGuard API (not the real library): finds the flags declared in Flags by name, ignoring case.
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.Flags;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FlagRegistry {

    private final Map<String, Flag<?>> flags = new HashMap<>();

    public FlagRegistry() {
        try {
            for (Field field : Flags.class.getFields()) {
                Flag<?> flag = (Flag<?>) field.get(null);
                flags.put(flag.getName().toLowerCase(Locale.ROOT), flag);
            }
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public Flag<?> get(String name) {
        return flags.get(name.toLowerCase(Locale.ROOT));
    }
}
