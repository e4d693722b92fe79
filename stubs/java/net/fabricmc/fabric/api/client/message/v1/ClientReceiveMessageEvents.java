// Stand-in for Fabric API's ClientReceiveMessageEvents: game (system) and chat messages.
package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;

/**
 * Chat's signed message, sender and parameters are plain Object here, unlike Fabric API's types.
 */
public class ClientReceiveMessageEvents {
    public static final Event<Game> GAME = new Event<>(listeners -> (message, overlay) -> listeners.forEach(l -> l.onReceiveGameMessage(message, overlay)));
    public static final Event<Chat> CHAT = new Event<>(listeners -> (message, signed, sender, params, time) -> listeners.forEach(l -> l.onReceiveChatMessage(message, signed, sender, params, time)));

    public interface Game {
        void onReceiveGameMessage(class_2561 message, boolean overlay);
    }

    public interface Chat {
        void onReceiveChatMessage(class_2561 message, Object signedMessage, Object sender, Object params, Instant receptionTimestamp);
    }
}
