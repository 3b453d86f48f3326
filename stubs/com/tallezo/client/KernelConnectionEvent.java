// Stand-in for the engine connection: the notice that a connection was made or ended.
package com.tallezo.client;

public class KernelConnectionEvent {

    private final KernelConnection _connection;

    KernelConnectionEvent(KernelConnection connection) {
        _connection = connection;
    }

    KernelConnection getConnection() {
        return _connection;
    }
}
