/*
 * Classifies the running operating system by substring checks on the lower-cased os.name property.
 * The constructor is private, so the static getOs is the only entry point, and each enum constant
 * reports os.version for the current JVM.
 */
package org.li.addressing.configuration;

import java.util.Locale;

/**
 * The operating system this JVM runs on, read from the os.name and os.version properties.
 */
public class OperatingSystemInfo {

    public enum OS {
        WINDOWS,
        UNIX,
        AIX,
        HP_UX,
        SOLARIS,
        OTHER;

        public String getVersion() {
            return System.getProperty("os.version");
        }
    }

    private OperatingSystemInfo() {
    }

    public static OS getOs() {
        // An unset os.name becomes an empty string, which fails every check and yields OTHER;
        // Locale.ROOT keeps lower-casing the same under any default locale.
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return OS.WINDOWS;
        } else if (name.contains("aix")) {
            return OS.AIX;
        } else if (name.contains("hp-ux")) {
            return OS.HP_UX;
        } else if (name.contains("sunos") || name.contains("solaris")) {
            return OS.SOLARIS;
        } else if (name.contains("nux") || name.contains("nix") || name.contains("bsd")) {
            return OS.UNIX;
        }
        return OS.OTHER;
    }
}
