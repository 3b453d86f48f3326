package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmIconModel;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * VmConnectionGraph is a graph that represents the bounded region of the diagram canvas
 * in a way that can be used to find all possible paths between two existing nodes.
 * 
 */
public class VmConnectionGraph {
    
    /**
     * A single reused probe point avoids allocation; a fresh Point copy is used whenever it
     * becomes a cache key.
     */
    private final Point testPoint = new Point();  
    private final HashMap<Point, VmConnectionGraphNode> nodeCache = new HashMap<Point, VmConnectionGraphNode>(); 
    
    /** the bounds of the diagram */
    Rectangle bounds = new Rectangle();
    
    /** extra rows around the bounds - this is required because icons must be disconnected from the borders
        in order to connect. so if we don't add BOUNDS_BUFFER, it may be impossible to hook up a connection. */
    private final int BOUNDS_BUFFER = 20;

    /** the horizontal grid size */
    private final int horizGridSize = 10;

    /** the vertical grid size */
    private final int vertGridSize = 10;

    /** space that cannot be passed through because icons are in the way */
    private final Set<Rectangle> holes = new HashSet<Rectangle>();
    
    /**
     * Creates a new instance of VmConnectionGraph
     */
    public VmConnectionGraph(VmDiagramModel diag) {
        // Each icon's bounds become a hole, rounded to whole units, so paths route around icons.
        WmiModel model;
        WmiMathDocumentModel document = diag.getDocument();
        WmiModelLock.readLock(document, true);
        try {
            int n = diag.getChildCount();
            for (int i = 0; i < n; ++i) {
                model = diag.getChild(i);
                if (model instanceof VmIconModel) {
                    Rectangle2D rect = ((VmIconModel)model).getBounds2D();
                    int x = (int)Math.round(rect.getMinX());
                    int y = (int)Math.round(rect.getMinY());
                    // Width comes from rounded max minus rounded min, so rounding never shrinks
                    // the hole below the icon edges.
                    int w = (int)Math.round(rect.getMaxX()) - x;
                    int h = (int)Math.round(rect.getMaxY()) - y;
                    this.addHole(x, y, w, h);
                }
            }
        } catch (WmiNoReadAccessException ex) {
            WmiErrorLog.log(ex);
        } finally {
            WmiModelLock.readUnlock(document);
        }
    }
    
    public void addHole(int x, int y, int w, int h) {
        addHole(new Rectangle(x, y, w, h));
    }
    
    public void addHole(java.awt.Rectangle r) {
        this.holes.add(r);
        // Bounds are recomputed on every change because they derive from the full set of holes.
        this.setBounds();
    }

    public boolean contains(Point p) {
        return this.contains(p.x, p.y);
    }

    /**
     * A point is usable only if it is inside the bounds, outside every hole and on the grid.
     */
    public boolean contains(int x, int y) {

        // must be within the diagram's bounds
        if (!this.bounds.contains(x, y)) {
            return false;
        }

        // must not contain a hole
        for (Iterator<Rectangle> it = holes.iterator(); it.hasNext();) {
            Rectangle r = it.next();
            if (r.contains(x, y)) {
                return false;
            }
        }
        
        // must lie on the grid
        if (!this.isOnGrid(x, y)) {
            return false;
        }
        
        return true;
        
        
    }

    public void deleteHole(java.awt.Rectangle r) {
        this.holes.remove(r);
        this.setBounds();
    }

    public int getHorizGridSize() {
        return horizGridSize;
    }

    public int getVertGridSize() {
        return vertGridSize;
    }

    public boolean isOnHorizGridLine(int y) {
        // Integer division truncates toward zero, so floor adds nothing; e.g. y=25 gives 20 and is
        // off the grid, and y=30 is on it.
        return ((int) Math.floor(y / this.vertGridSize) * this.vertGridSize) == y;
    }

    public boolean isOnVertGridLine(int x) {
        return ((int) Math.floor(x / this.horizGridSize) * this.horizGridSize) == x;
    }

    public boolean isOnGrid(int x, int y) {
        return (this.isOnVertGridLine(x) && this.isOnHorizGridLine(y));
    }
  
    /** getNeighbour returns the neighbour of the node in the given direction.  it ensures the
        neighbour is valid - i.e., lies within the bounded region*/
    public final VmConnectionGraphNode getNeighbour(VmConnectionGraphNode node, 
                                              VmConnectionGraphNode.Direction direction, 
                                              float refCost) {
        float distance = 10.0f;

        // set testPoint to node's (x,y)
        this.testPoint.setLocation(node);

        // going back from the previous node?
        VmConnectionGraphNode nextNode = node.getNextNode();
        // Stepping toward the already linked next node returns that node directly, so paths reuse
        // the destination link.
        if (nextNode != null && node.directionTo(nextNode) == direction) {
            distance = node.distanceTo(nextNode);
            System.err.println("neighbour - nextNode: "+nextNode.x+", "+nextNode.y);
            return nextNode; // ok, it's there.
        }
        
        // move in a direction of horizGridSize (or vertGridSize, depending)
        switch (direction) {
            case NORTH:
                this.testPoint.translate(0, -this.vertGridSize);
                distance = (float)this.vertGridSize;
                break;
                
            case EAST:
                this.testPoint.translate(this.horizGridSize, 0);
                distance = (float)this.horizGridSize;
                break;
                
            case SOUTH:
                this.testPoint.translate(0, this.vertGridSize);
                distance = (float)this.vertGridSize;
                break;
                
            case WEST:
                this.testPoint.translate(-this.horizGridSize, 0);
                distance = (float)this.horizGridSize;
                break;
        }
        
        // is a node already here?
        VmConnectionGraphNode testNode = this.nodeCache.get(this.testPoint);
        if (testNode != null) {
            return testNode; // that was easy...
        }
   
        // if the new node is in bounds, add it to the cache and return it.
        if (this.contains(this.testPoint)) {
            testNode = new VmConnectionGraphNode(this.testPoint);
            this.nodeCache.put(new Point(this.testPoint), testNode);
            return testNode;
        } else {
            return null; // out of bounds
        }
    }

    private void setBounds() {
        // The bounds always start at the origin and span the holes' far corners plus
        // BOUNDS_BUFFER.
        this.bounds.setBounds(0, 0, 0, 0);
        Rectangle r;
        for (Iterator<Rectangle> it = this.holes.iterator(); it.hasNext();) {
            r = it.next();
            this.bounds.add(r);
        }
        // With no holes the bounds stay empty, so contains rejects every point.
        if (!this.bounds.isEmpty()) {
            this.bounds.setBounds(0, 0, this.bounds.width + BOUNDS_BUFFER, this.bounds.height + BOUNDS_BUFFER);
        }
    }
    
    /**
     * The origin gets cost zero, and each grid neighbour gets its distance to the origin with the
     * origin as predecessor.
     */
    public boolean setOrigNode(VmConnectionGraphNode origNode) {
        Vector neighbours = new Vector();
        System.err.println("setOrigNode: "+origNode.x+", "+origNode.y);
        if (this.isValidEndPoint(origNode, neighbours)) {
            origNode.setCost(0.0f);
            this.nodeCache.put(origNode, origNode);
            Iterator it = neighbours.iterator();
            VmConnectionGraphNode neighbour;
            while (it.hasNext()) {
                neighbour = (VmConnectionGraphNode)it.next();
                neighbour.setCost(neighbour.distanceTo(origNode));
                neighbour.setPrevNode(origNode);

                this.nodeCache.put(neighbour, neighbour);
                System.err.println("setOrigNode - neighbour: "+neighbour.x+", "+neighbour.y);
         }
            return true;
        } else {
            // orig node not so good :-)
            return false;
        }
    }

    /**
     * Neighbours of the destination point forward to it, letting getNeighbour finish a path there.
     */
    public boolean setDestNode(VmConnectionGraphNode destNode) {
        Vector neighbours = new Vector();
        System.err.println("setDestNode: "+destNode.x+", "+destNode.y);
        if (this.isValidEndPoint(destNode, neighbours)) {
            // dest node is stored in the cache too...
            this.nodeCache.put(destNode, destNode);

            Iterator it = neighbours.iterator();
            VmConnectionGraphNode neighbour;
            while (it.hasNext()) {
                neighbour = (VmConnectionGraphNode)it.next();
                neighbour.setNextNode(destNode);
                this.nodeCache.put(neighbour, neighbour);
                System.err.println("setDestNode - neighbour: "+neighbour.x+", "+neighbour.y);
         }
        
            return true;
        } else {
            // dest node not so good :-)
            return false;
        }
    }

    /**
     * Neighbours are the grid points just below and above, or just left and right, on whichever
     * grid lines the point lies on; e.g. y=23 gives 20 and 30.
     */
    public boolean isValidEndPoint(VmConnectionGraphNode origNode, Vector<VmConnectionGraphNode> neighbours) {
        boolean ok = false;
        // A point on neither grid line gets no neighbours and is rejected.
        if (this.isOnVertGridLine(origNode.x)) {
            Point neighbour =  new Point(origNode.x, 
                                       (origNode.y/this.vertGridSize)*this.vertGridSize);
            if (this.contains(neighbour)) {
                ok = true;
                neighbours.add(new VmConnectionGraphNode(neighbour));
            }
        
            neighbour =  new Point(origNode.x, 
                                 ((origNode.y+vertGridSize)/this.vertGridSize)*this.vertGridSize);
            if (this.contains(neighbour)) {
                ok = true;
                neighbours.add(new VmConnectionGraphNode(neighbour));
           }
        }

        if (this.isOnHorizGridLine(origNode.y)) {
            Point neighbour =  new Point((origNode.x/this.horizGridSize)*this.horizGridSize, origNode.y);
            if (this.contains(neighbour)) {
                ok = true;
                neighbours.add(new VmConnectionGraphNode(neighbour));
            }
        
        neighbour =  new Point(((origNode.x+horizGridSize)/this.horizGridSize)*this.horizGridSize, 
                               origNode.y);
        if (this.contains(neighbour)) {
            ok = true;
            neighbours.add(new VmConnectionGraphNode(neighbour));
        }
        }
        
        return ok;
    }
    
    
    public VmConnectionGraphNode[] getNodes() {
        // The presized array is replaced by toArray whenever the cache holds more than ten nodes;
        // with fewer, the unused slots are null.
        VmConnectionGraphNode[] vmNodes = new VmConnectionGraphNode[10];
        return this.nodeCache.values().toArray(vmNodes);
    }
    
    /**
     * Resets the state of each cached node but keeps the nodes themselves.
     */
    public void reset() {
        Collection keys = this.nodeCache.keySet();
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            Point p = (Point)it.next();
            this.nodeCache.get(p).reset();
        }
    }
    
    /**
     * Clears nodes and holes but leaves the bounds as last computed.
     */
    public void resetClean() {
        this.nodeCache.clear();
        this.holes.clear();
    }
    
    
    
}
