/*
 * Connects named connectors between views by publish and subscribe. Each connector name maps to at
 * most one publisher, which is replaced by each updateConnectionNotify call, and to a list of
 * subscribers. A subscriber is told about a connection when it subscribes, if one already exists,
 * and again each time the connection is replaced. updatePublication sends a new value to every
 * subscriber of that name.
 */
package com.tallezo.visualmodeling.view;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VmConnectionManager {
    /**
     * Subscriber lists are created on first subscribe and stay in the map even after they become
     * empty.
     */
    Map<String, List<VmConnectionSubscriber>> _subscriptions = new HashMap();
    Map<String, VmConnectionPublisher> _publications = new HashMap();

    public VmConnectionManager() {
    }

    public void updatePublication(String connectorName, String newValue) throws WmiNoWriteAccessException {
        List<VmConnectionSubscriber> subscribers = this._subscriptions.get(connectorName);
        if (subscribers != null) {
            // The subscribers are copied to an array first, so a callback can subscribe or
            // unsubscribe on this list while the loop runs without breaking the iteration.
            VmConnectionSubscriber[] subscriberList = new VmConnectionSubscriber[subscribers.size()];
            subscribers.toArray(subscriberList);

            for(int i = 0; i < subscriberList.length; ++i) {
                subscriberList[i].publisherUpdateNotify(connectorName, newValue);
            }
        }

    }

    /**
     * Stores the connection under its connector name, replacing any earlier one, and then notifies
     * the current subscribers.
     */
    public void updateConnectionNotify(VmConnectionPublisher newConnection) {
        String connectorName = newConnection.getConnectorName();
        this._publications.put(connectorName, newConnection);
        List<VmConnectionSubscriber> subscribers = this._subscriptions.get(connectorName);
        if (subscribers != null) {
            Iterator iterator = subscribers.iterator();

            while(iterator.hasNext()) {
                VmConnectionSubscriber subscriber = (VmConnectionSubscriber)iterator.next();
                subscriber.connectionUpdateNotify(newConnection);
            }
        }

    }

    public void subscribe(VmConnectionSubscriber subscriber, String connectorName) {
        List<VmConnectionSubscriber> subList = this._subscriptions.get(connectorName);
        if (subList == null) {
            subList = new ArrayList();
            this._subscriptions.put(connectorName, subList);
        }

        // A duplicate subscription is ignored and gets no second notification.
        if (!subList.contains(subscriber)) {
            subList.add(subscriber);
            VmConnectionPublisher publication = this._publications.get(connectorName);
            // A late subscriber is caught up at once with the existing publication.
            if (publication != null) {
                subscriber.connectionUpdateNotify(publication);
            }
        }

    }

    public void unsubscribe(VmConnectionSubscriber subscriber, String connectorName) {
        List<VmConnectionSubscriber> subList = this._subscriptions.get(connectorName);
        if (subList != null) {
            subList.remove(subscriber);
        }

    }

    /**
     * Returns null when nothing has been published under that name.
     */
    public VmConnectionPublisher getPublisher(String connectorName) {
        return this._publications.get(connectorName);
    }

    public interface VmConnectionSubscriber {
        void connectionUpdateNotify(VmConnectionPublisher publisher);

        void publisherUpdateNotify(String connectorName, String newValue) throws WmiNoWriteAccessException;
    }

    public interface VmConnectionPublisher extends VmProbeView.VmProbeConnection {
        String getConnectorName();

        VmIconView getSourceIcon();

        Rectangle2D getConnectorBounds();
    }
}
