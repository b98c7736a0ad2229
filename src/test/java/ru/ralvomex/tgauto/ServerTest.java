/*
 * Starts a Server whose handler leaves its ReqType at defaults, then checks over real HTTP on port
 * 10003 that such an answer is status 403 with body NO.
 */
package ru.ralvomex.tgauto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ServerTest {
    @Test
    void answersWithHandlersDefaultReqType() throws Exception {
        new Server(exchange -> new Server.ReqType());
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:10003/any")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(403, response.statusCode());
        assertEquals("NO", response.body());
    }
}
