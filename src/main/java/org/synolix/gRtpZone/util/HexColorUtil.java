package org.synolix.gRtpZone.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Turns config text with MiniMessage tags, &#RRGGBB, #RRGGBB or & codes into §-coded legacy
 * strings.
 */
public class HexColorUtil {

    private static final Pattern HEX_PATTERN_AMPERSAND = Pattern.compile("&#([0-9a-fA-F]{6})");
    /**
     * Also matches the # inside &#RRGGBB, so the ampersand form must be replaced first or a stray
     * & would be left before the code.
     */
    private static final Pattern HEX_PATTERN_NO_AMPERSAND = Pattern.compile("#([0-9a-fA-F]{6})");

    /**
     * Uses § as the code character and writes hex colours as §x§R§R§G§G§B§B, so serialized output
     * is already in the form the legacy pass expects.
     */
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.builder()
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .character('§')
            .build();

    /**
     * Applies both Legacy and Hex color codes to a string.
     * Supports: &#RRGGBB, #RRGGBB, &-prefixed legacy codes, and MiniMessage tags.
     *
     * @param message The raw message string.
     * @return The message with translated color codes.
     */
    public static String applyHexColors(String message) {
        // Never returns null. Null and empty input both give an empty string.
        if (message == null || message.isEmpty()) {
            return "";
        }

        // 1. Process MiniMessage if tags are present (<color:#RRGGBB> or <#RRGGBB>)
        if (message.contains("<") && message.contains(">")) {
            try {
                Component component = MiniMessage.miniMessage().deserialize(message);
                String serialized = LEGACY_SERIALIZER.serialize(component);
                // Return the processed legacy section string, but we still need to handle 
                // any remaining legacy/hex markers if they were mixed in.
                return processLegacyColors(serialized);
            } catch (Exception e) {
                // Fallback to legacy processing if MiniMessage fails
            }
        }

        return processLegacyColors(message);
    }

    private static String processLegacyColors(String message) {
        // 1. Translate HEX colors (&#RRGGBB)
        Matcher matcherAmpersand = HEX_PATTERN_AMPERSAND.matcher(message);
        StringBuffer bufferAmpersand = new StringBuffer();
        while (matcherAmpersand.find()) {
            String hex = matcherAmpersand.group(1);
            // Example: &#FF8800 becomes §x§F§F§8§8§0§0.
            StringBuilder hexCode = new StringBuilder("§x");
            for (char c : hex.toCharArray()) {
                hexCode.append('§').append(c);
            }
            // The replacement holds only § and hex digits, with no $ or \, so appendReplacement
            // inserts it literally.
            matcherAmpersand.appendReplacement(bufferAmpersand, hexCode.toString());
        }
        matcherAmpersand.appendTail(bufferAmpersand);
        message = bufferAmpersand.toString();

        // 2. Translate standalone HEX colors (#RRGGBB)
        Matcher matcherNoAmpersand = HEX_PATTERN_NO_AMPERSAND.matcher(message);
        StringBuffer bufferNoAmpersand = new StringBuffer();
        while (matcherNoAmpersand.find()) {
            String hex = matcherNoAmpersand.group(1);
            StringBuilder hexCode = new StringBuilder("§x");
            for (char c : hex.toCharArray()) {
                hexCode.append('§').append(c);
            }
            matcherNoAmpersand.appendReplacement(bufferNoAmpersand, hexCode.toString());
        }
        matcherNoAmpersand.appendTail(bufferNoAmpersand);
        message = bufferNoAmpersand.toString();

        // 3. Translate standard legacy color codes (&)
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
