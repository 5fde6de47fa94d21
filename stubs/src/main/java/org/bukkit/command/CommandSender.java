// Stand-in for the Paper server API: whoever runs a command, the console or a player.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    /**
     * Sends plain text only; Paper keeps the component's colours and formatting.
     */
    default void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }
}
