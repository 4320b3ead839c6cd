package vc.bjn.catalyst.listenerservice;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Properties;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.stubs.ExchangeServer;
import vc.bjn.catalyst.stubs.RoomSystems;

/**
 * What the service tests share: the stand-ins for room systems and Exchange, an RSA key pair whose private key
 * file the service reads, one service process configured for all of them, and Storm.
 */
final class TestWorld {
    static final String SERVICE_ID = "4242";
    static final String ROOM_USER = "admin";
    static final String ROOM_PASSWORD = "room-secret";
    static final String EXCHANGE_USER = "relay-calendar";
    static final String EXCHANGE_PASSWORD = "calendar-secret";

    /**
     * Set by the first successful get() and never cleared; the shutdown hook added in the
     * constructor closes the service when the JVM exits.
     */
    private static TestWorld world;

    final RoomSystems rooms;
    final ExchangeServer exchange;
    final KeyPair keyPair;
    final ServiceProcess service;
    final Storm storm;

    /**
     * Synchronized so that parallel tests can't build two worlds; if the constructor throws, world
     * stays null and the next call starts over.
     */
    static synchronized TestWorld get() throws Exception {
        if (world == null) {
            world = new TestWorld();
        }
        return world;
    }

    private TestWorld() throws Exception {
        // Zero for every port lets the system choose free ones, which callers read back through
        // the getters.
        rooms = new RoomSystems(ROOM_USER, ROOM_PASSWORD, 0, 0, 0);
        exchange = new ExchangeServer(EXCHANGE_USER, "EXAMPLE", Paths.get("stubs/exchange-calendar.json"), 0);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        Path keyFile = privateKeyFile(keyPair.getPrivate().getEncoded(), "rw-------");
        storm = new Storm();

        Properties settings = exchangeSettings(EXCHANGE_USER, exchange.getUri());
        settings.setProperty("listenerServiceId", SERVICE_ID);
        settings.setProperty("encryption.private_key_file", keyFile.toString());
        service = ServiceProcess.service(settings);
        Runtime.getRuntime().addShutdownHook(new Thread(service::close));
        service.await("for topic " + ServiceProcess.AMQP_USER + "$exchange.#");
    }

    /**
     * The password is always EXCHANGE_PASSWORD, encrypted with the username's UTF-8 bytes as
     * encrypt's second argument.
     */
    static Properties exchangeSettings(String username, String soapUri) throws Exception {
        return ServiceProcess.settings(
                "calendar.exchange.soapUri", soapUri,
                "calendar.exchange.username", username,
                "calendar.exchange.password", new AesSecretKeyPasswordEncrypter().encrypt(EXCHANGE_PASSWORD, username.getBytes("UTF-8")),
                "calendar.exchange.domain", "EXAMPLE");
    }

    static Endpoint endpoint(String name, ControlProtocol controlProtocol, int port) throws Exception {
        Endpoint endpoint = new Endpoint();
        endpoint.setId("endpoint-" + name);
        endpoint.setName(name);
        endpoint.setIpAddress(InetAddress.getByName("127.0.0.1"));
        endpoint.setPort(port);
        endpoint.setControlProtocol(controlProtocol);
        return endpoint;
    }

    /** @return a port on 127.0.0.1 that nothing listens on */
    static int closedPort() throws Exception {
        // The socket closes before the number is returned, so the port is free again, though
        // another process could take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Path privateKeyFile(byte[] key, String permissions) throws Exception {
        Path file = Files.createTempFile("listener", ".der");
        Files.write(file, key);
        // Throws UnsupportedOperationException on a file system without POSIX permissions.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString(permissions));
        return file;
    }
}
