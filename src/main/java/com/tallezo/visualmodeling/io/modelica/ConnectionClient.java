/*
 * Sends a string to a kernel connection and blocks the calling thread until the answer arrives.
 * The constructor takes a connection ID from the shared KernelProxy and registers this object with
 * it. Each evaluate call builds a fresh ConnectionListener and polls it until it is done. shutdown
 * releases the listener, the connection and the proxy, so it belongs after the last evaluate.
 */
package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.KernelConnection;
import com.tallezo.client.KernelConnectionEvent;
import com.tallezo.client.KernelConnectionListener;
import com.tallezo.client.KernelProxy;
import com.tallezo.client.SetGetHandler;
import com.tallezo.client.dag.Dag;

class ConnectionClient implements KernelConnectionListener
{
    private KernelConnection connection = null;
    private int kernelID = -1;
    private SetGetHandler handler = new SetGetHandler(this);
    private KernelProxy proxy;

    public ConnectionClient()
    {
    	proxy = KernelProxy.getInstance();
        kernelID = proxy.getNextConnectionID(true);
        proxy.createKernelConnection(this);
    }

    public void shutdown()
    {
    	proxy.shutdownKernelListener(this);
    	proxy.shutdownConnection(kernelID);
    	proxy.shutdownProxy();
    }

    public Dag evaluate(String str)
    {
        ConnectionListener listener = new ConnectionListener(handler);
        proxy.evaluate(getKernelID(), listener, str);
        // Waits in 100 ms steps with no timeout. An interrupt is caught and ignored, so the loop
        // keeps waiting until the listener reports done.
        while (!listener.isDone())
        {
            // slight suspension - yield the processor
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e) {}
        }
        if (listener.isError()) throw new Error(listener.getError());
        // The result is null when the call ended on a text or plot event, and then null is
        // returned.
        Dag result = listener.getResult();
        if (result == null) return null;
        // Only the first child of the display data is handed back.
        return result.getChild(0);
    }

    public void processConnection(KernelConnectionEvent event)
    {
    }

    public void processDisconnection(KernelConnectionEvent event)
    {
    }

    public void setConnection(KernelConnection connection)
    {
        this.connection = connection;
    }

    public KernelConnection getConnection()
    {
        return this.connection;
    }

    public int getKernelID()
    {
        return kernelID;
    }
}
