package dev.brivezo.plugin.core.panel.es.connection;

import dev.brivezo.plugin.core.panel.es.client.EsClient;
import dev.brivezo.plugin.core.panel.es.client.EsTransport;
import dev.brivezo.plugin.core.panel.es.client.HttpEsTransport;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One live {@link EsClient} per saved profile, shared by everything that uses
 * that profile.
 */
public final class ConnectionRegistry {

    /** Builds the transport for a profile - injectable, so another transport can be used. */
    @FunctionalInterface
    public interface TransportFactory {
        EsTransport open(EsConnectionProfile profile, String secret) throws IOException;
    }

    /**
     * Holds only clients that passed the info check in connect.
     */
    private final Map<String, EsClient> clients = new ConcurrentHashMap<>();
    /**
     * Monitors are never removed, so a profile keeps the same one across reconnects.
     */
    private final Map<String, Object> locks = new ConcurrentHashMap<>();
    private final TransportFactory factory;

    public ConnectionRegistry() {
        this(HttpEsTransport::new);
    }

    public ConnectionRegistry(TransportFactory factory) {
        this.factory = factory;
    }

    /** The open client for {@code profileId}, or {@code null} when not connected. */
    public EsClient get(String profileId) {
        return clients.get(profileId);
    }

    public boolean isConnected(String profileId) {
        return clients.containsKey(profileId);
    }

    /**
     * The monitor a profile's connect is made under. It is created once per
     * profile and outlives the session, so callers can hold it as well.
     */
    public Object lockFor(String profileId) {
        return locks.computeIfAbsent(profileId, id -> new Object());
    }

    /**
     * Opens a client for the profile and verifies it against the cluster. A
     * reachability failure closes the transport instead of registering a dead
     * session.
     *
     * @return the open client; an already-open one is returned unchanged
     */
    public EsClient connect(EsConnectionProfile profile, String secret) throws IOException {
        // Concurrent connects for one profile open a single client. Different profiles can connect
        // in parallel.
        synchronized (lockFor(profile.getId())) {
            EsClient existing = clients.get(profile.getId());
            if (existing != null) {
                return existing;
            }
            // The client is built and checked while the lock is held, so a second caller waits and
            // then receives this client.
            EsClient client = open(profile, secret);
            try {
                client.info();
            } catch (IOException e) {
                // The unreachable client is closed before rethrowing, so nothing is registered for
                // this profile.
                client.close();
                throw e;
            }
            clients.put(profile.getId(), client);
            return client;
        }
    }

    /** Builds a client the caller owns and closes - it is not registered. */
    public EsClient open(EsConnectionProfile profile, String secret) throws IOException {
        return new EsClient(factory.open(profile, secret));
    }

    /** Closes and forgets the profile's client. Safe to call when not connected. */
    public void disconnect(String profileId) {
        // Removing the client first means get returns null before its transport is closed.
        EsClient client = clients.remove(profileId);
        if (client != null) {
            client.close();
        }
    }

    /** Closes and forgets every session. */
    public void disconnectAll() {
        // The ConcurrentHashMap key set allows disconnect to remove entries while it is being
        // iterated.
        clients.keySet().forEach(this::disconnect);
    }
}
