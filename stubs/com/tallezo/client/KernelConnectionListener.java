// Stand-in for the engine connection: the owner of a connection, told when it is made or ended.
package com.tallezo.client;

public interface KernelConnectionListener {

    int getKernelID();

    KernelConnection getConnection();

    void setConnection(KernelConnection connection);

    void processConnection(KernelConnectionEvent event);

    void processDisconnection(KernelConnectionEvent event);
}
