/*
 * Tests the webhook posts: a local HTTP listener queues every request body, webhook() writes a
 * webhook.yml pointing at it, and the tests read the bodies back with a timeout. They cover embed
 * posts with their colour, plain content posts when embeds are off, a switched-off event sending
 * nothing, and a disabled webhook sending nothing at all. webhook() runs before start() so the
 * plug-in loads the written file.
 */
package org.synolix.gRtpZone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WebhookTest extends StandInServerTest {

    /**
     * Bodies arrive on the HTTP server's threads, so a blocking queue hands them to the test
     * thread.
     */
    private final BlockingQueue<String> posted = new LinkedBlockingQueue<>();
    private HttpServer listener;

    @AfterEach
    void stopListener() {
        if (listener != null) listener.stop(0);
    }

    private void webhook(String... edits) throws Exception {
        // Port 0 on loopback gives a free local port, read back for the URL.
        listener = listener != null ? listener : HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        listener.createContext("/hook", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 204 with length -1 answers with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        listener.start();
        String url = "http://127.0.0.1:" + listener.getAddress().getPort() + "/hook";
        // Enables the bundled webhook.yml and points its URL at the listener before the test's own
        // edits apply.
        String text = bundled("webhook.yml").replace("enabled: false", "enabled: true").replace("webhook-url: \"\"", "webhook-url: \"" + url + "\"");
        // Edits come in pairs, the first string of each replaced by the second, so an odd count
        // fails on edits[i + 1].
        for (int i = 0; i < edits.length; i += 2) text = text.replace(edits[i], edits[i + 1]);
        write("plugins/GRtpZone/webhook.yml", text);
    }

    private String next() throws InterruptedException {
        // Gives null when nothing arrives within five seconds.
        return posted.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void commandsAndTeleportsArePostedAsEmbeds() throws Exception {
        webhook();
        // A delay of 0 so the teleport happens within the wait below.
        start("teleport-delay: 5", "teleport-delay: 0");
        run("/grtp list");
        String command = next();
        assertTrue(command.contains("\"embeds\":[{") && command.contains("CONSOLE") && command.contains("/grtp list"), command);
        // 0x3498db is 3447003 in decimal, the form the colour takes in the JSON.
        assertTrue(command.contains("\"color\":" + 0x3498db), command);

        zone("move Steve 105.5 65 105.5", "wait 20");
        String teleport = next();
        while (teleport != null && !teleport.contains("Player teleported")) teleport = next();
        assertTrue(teleport.contains("Steve") && teleport.contains("zone") && teleport.contains("world") && teleport.contains(", 65, "), teleport);
    }

    @Test
    void plainMessagesWhenEmbedsAreOffAndNothingForASwitchedOffEvent() throws Exception {
        // Embeds off and the teleport event switched off.
        webhook("embed: true", "embed: false", "  teleport: true", "  teleport: false");
        start("teleport-delay: 5", "teleport-delay: 0");
        zone("move Steve 105.5 65 105.5", "wait 20");
        int commands = 0;
        // Counts bodies until a second passes with none; each must be plain content for a /grtp
        // command Steve ran.
        for (String body; (body = posted.poll(1, TimeUnit.SECONDS)) != null; commands++) {
            assertTrue(body.contains("\"content\":\"Steve ran /grtp ") && !body.contains("embeds"), body);
        }
        // Exactly two command posts and no teleport post.
        assertEquals(2, commands);
    }

    @Test
    void nothingIsSentWhileTheWebhookIsDisabled() throws Exception {
        // Reverses webhook()'s enabling, so the URL is set but the webhook stays off.
        webhook("enabled: true", "enabled: false");
        start();
        run("/grtp list");
        assertNull(posted.poll(1, TimeUnit.SECONDS));
    }
}
