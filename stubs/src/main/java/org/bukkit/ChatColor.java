// Stand-in for the Bukkit API, written for this plug-in: only the colours it uses.
package org.bukkit;

/**
 * Chat colours; each prints as the section sign and its code.
 */
public enum ChatColor {
    DARK_AQUA('3'), DARK_RED('4'), GOLD('6'), GRAY('7'), DARK_GRAY('8'), GREEN('a'), AQUA('b'),
    RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f');

    public static final char COLOR_CHAR = '\u00A7';

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[] { COLOR_CHAR, code });
    }

    /**
     * Removes every colour or format code (the section sign and the character after it).
     */
    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll(COLOR_CHAR + ".", "");
    }
}
