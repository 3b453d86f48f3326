// Stand-in for the engine connection: an in-process connection with no engine behind it. Each
// command is answered, through the proxy, with an error result saying that no engine is present.
package com.tallezo.client;

public class KernelConnection {

    private final int _kernelID;
    private final KernelConnectionListener _owner;
    private KernelInterfaceProperties _properties;

    KernelConnection(int kernelID, KernelConnectionListener owner) {
        _kernelID = kernelID;
        _owner = owner;
    }

    public int getKernelID() {
        return _kernelID;
    }

    KernelConnectionListener getOwner() {
        return _owner;
    }

    public KernelInterfaceProperties getInterfaceProperties() {
        return _properties;
    }

    public void setInterfaceProperties(KernelInterfaceProperties properties) {
        _properties = properties;
    }

    public void sendCommand(KernelListener listener, String command, int format) {
        KernelProxy.getInstance().evaluate(_kernelID, listener, command, format);
    }

    /** There is never a running computation to interrupt. */
    public void interrupt() {
    }

    public void tryShutdown(int kernelID) {
        KernelProxy.getInstance().shutdownConnection(kernelID);
    }
}
