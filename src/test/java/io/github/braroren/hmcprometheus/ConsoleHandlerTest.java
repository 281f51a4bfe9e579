/*
 * Sends raw HTTP/1.0 requests to /console/command on the running test game and checks which are
 * answered and which are refused. The console option, the request method, the X-HMC-Console header
 * and the Host header each decide whether a command runs.
 */
package io.github.braroren.hmcprometheus;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ConsoleHandlerTest {
    /**
     * Each test appends its own headers, a Content-Length and the body; the length must match the
     * body's bytes, which is 10 for "prometheus".
     */
    private static final String POST = "POST /console/command HTTP/1.0\r\nHost: 127.0.0.1\r\n";

    @Test
    void commandOutputComesBack() throws Exception {
        TestGame.start();
        TestGame.command("prometheus set console true");
        String response = TestGame.request(POST + "X-HMC-Console: 1\r\nContent-Length: 10\r\n\r\nprometheus");
        assertTrue(response.startsWith("HTTP/1.1 200 "), response);
        assertTrue(response.contains("X-hmc-loki: false"), response);
        assertTrue(response.contains("\r\n\r\nHMC-Prometheus ") && response.contains("\nStatus:    running\n"), response);
    }

    @Test
    void refusals() throws Exception {
        TestGame.start();
        TestGame.command("prometheus set console false");
        assertTrue(TestGame.request(POST + "X-HMC-Console: 1\r\nContent-Length: 10\r\n\r\nprometheus")
                .matches("(?s)HTTP/1.1 403 .*The console is disabled.*"));

        TestGame.command("prometheus set console true");
        assertTrue(TestGame.get("/console/command").startsWith("405 Use POST"));
        assertTrue(TestGame.request(POST + "Content-Length: 10\r\n\r\nprometheus")
                .matches("(?s)HTTP/1.1 403 .*Forbidden\n"));
        assertTrue(TestGame.request("POST /console/command HTTP/1.0\r\nHost: evil.example:80\r\nX-HMC-Console: 1\r\n"
                + "Content-Length: 10\r\n\r\nprometheus").matches("(?s)HTTP/1.1 403 .*Forbidden\n"));
        // A body of only whitespace still gets 200, with nothing after the blank line that ends
        // the headers.
        assertTrue(TestGame.request(POST + "X-HMC-Console: 1\r\nContent-Length: 3\r\n\r\n  \n")
                .matches("(?s)HTTP/1.1 200 .*\r\n\r\n"));
    }
}
