/*
 * Gives each test a DataServer on a free port, chosen by passing port 0, and an IuclidClient
 * pointed at it with the matching user and password. The server is stopped after every test, so no
 * server state carries from one test to the next.
 */
package eu.gartario.esub.iuclid.client;

import eu.gartario.esub.dataserver.DataServer;
import eu.gartario.esub.iuclid.client.dto.IuclidSettings;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Starts a fresh data-server stand-in per test and a client built as 001's IuclidClientPool does. */
abstract class StandInTestBase {

    static final String USER = "u";
    static final String PASSWORD = "p";

    DataServer server;
    IuclidClient client;

    @BeforeEach
    void startServer() throws Exception {
        server = DataServer.start(0, USER, PASSWORD);
        client = new IuclidClient();
        client.setTrustAll(false);
        client.setSettings(settings(PASSWORD));
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    String url() {
        return "http://127.0.0.1:" + server.port();
    }

    /**
     * Takes the password as a parameter, so settings can also be built with a different one.
     */
    IuclidSettings settings(String password) {
        IuclidSettings settings = new IuclidSettings();
        settings.setUrl(url());
        settings.setUsername(USER);
        settings.setPassword(password);
        return settings;
    }
}
