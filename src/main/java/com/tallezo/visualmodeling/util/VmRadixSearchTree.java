package com.tallezo.visualmodeling.util;

import com.tallezo.mathdoc.exception.WmiErrorLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * This class implements a compact binary tree data structure (a radix search tree) that maps
 * string keys to string values.  Each node stores a reference to itself or another node to
 * the left or right (bit 0 or 1).  The index of the first "differing" bit between keys
 * determines where each node is placed in the tree.
 * 
 */
public class VmRadixSearchTree  {
    /**
     * An find on an empty tree will always return null.  You can load a tree using the static load() method
     */
    public final static VmRadixSearchTree EMPTY = new VmRadixSearchTree();

    /**
     * This is the parent node from which all other nodes depend. 
     */
    private VmRadixSearchTreeNode _root;
    
    /**
     * The default Constructor.
     */
    private VmRadixSearchTree() {
    }

    /**
     * Construct a new RadixSearchTree with a key to value map of strings.
     * 
     * @param keyToValueMap = String->String Map
     */
    public VmRadixSearchTree(Map<String, String> keyToValueMap) {
        
        // The root is a sentinel with an empty key and empty value; its bit is above every bit any
        // real key can have.
        Set<String> keys = keyToValueMap.keySet();
        
        // The bit on the root node is derived from the longest key, so that it will always be
        // greater than the bit on its child nodes
        int rootBit = 0;
        for (String key : keys) {
            int bit = key.length();
            if (bit > rootBit) {
                rootBit = bit;
            }
        }
        // Bits are numbered CHAR_SIZE per character; e.g. a longest key of 3 chars gives a root
        // bit of (3 + 1) * 16 = 64.
        _root = new VmRadixSearchTreeNode("", "", (rootBit + 1) * CHAR_SIZE);
        
        //
        // The left of the root node is itself, which will only change if a new node with bit 
        // greater than zero is added.  When the tree is empty, accessing _root._left = _root
        // with no failure. 
        //  
        _root._left = _root._right = _root;

        // Add each key with its mapped value.
        for (String key : keys) {
            // Duplicate keys cannot occur here because they come from a Map's key set.
            add(key, keyToValueMap.get(key));
        }
    }
    
    /**
     * Get the value mapped to this key.
     * 
     * @param key the key passed in
     * @return String the value mapped to this key
     */
    public String get(String key) {
        VmRadixSearchTreeNode rstn = getNode(key);
        if (rstn == null) {
            return null;
        }
        return rstn._value;
    }
    
    /**
     * Save the tree to the given file.
     * @param fileName full path name of saved output file
     */
    public void save(String fileName) {
        try {
            // Everything is indexed by node
            Map<VmRadixSearchTreeNode, Integer> nodeMap = new HashMap<VmRadixSearchTreeNode, Integer>();
            // Nodes link back to themselves and to ancestors, so the map both assigns indexes and
            // stops the walk from looping.
            collectNodes(_root, nodeMap);
    
            FileOutputStream fos = new FileOutputStream(fileName);
    
            // The nodes are written in order of their index number
            int nodeCount = nodeMap.size();
            writeInteger(fos, nodeCount);
            
            writeInteger(fos, nodeMap.get(_root));
            
            VmRadixSearchTreeNode[] nodes = new VmRadixSearchTreeNode[nodeCount];
            for (VmRadixSearchTreeNode node : nodeMap.keySet()) {
                int index = nodeMap.get(node);
                nodes[index] = node;
            }
            
            for (int i = 0; i < nodeCount; i++) {
                writeNode(fos, nodes[i], nodeMap);
            }
            
            fos.close();
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
    
    /**
     * Load a tree from the saved file.
     * 
     * @param fileName the full path to the tree representation file
     * @return VmRadixSearchTree
     */
    public static VmRadixSearchTree load(String fileName) {
        VmRadixSearchTree rsTree = null;
        try {
            FileInputStream fis = new FileInputStream(fileName);
            // Returns null if the file cannot be opened or read.
            rsTree = load(fis);
            fis.close();
        } 
        catch (FileNotFoundException e) 
        {
            WmiErrorLog.log(e);
        } 
        catch (IOException ioe) 
        {
            WmiErrorLog.log(ioe);
        }
        
        return rsTree;
    }

    
    /**
     * Load a tree from the given InputStream
     * 
     * @param fis the input stream 
     * @return VmRadixSearchTree
     */
    public static VmRadixSearchTree load(InputStream fis)  {
        VmRadixSearchTree rsTree = new VmRadixSearchTree();
        try {
            int nodeCount = readInteger(fis);

            int rootIndex = readInteger(fis);

            VmRadixSearchTreeNode[] nodes = new VmRadixSearchTreeNode[nodeCount];
            int[] leftSides = new int[nodeCount];
            int[] rightSides = new int[nodeCount];
            for (int i = 0; i < nodeCount; i++) {
                int bit = readInteger(fis);
                int leftIndex = readInteger(fis);
                int rightIndex = readInteger(fis);
                String key = readString(fis);
                String value = readString(fis);

                nodes[i] = new VmRadixSearchTreeNode(key, value, bit);
                
                leftSides[i] = leftIndex;
                rightSides[i] = rightIndex;
            }
            
            // Now attach the parent nodes to the child nodes. 
            for (int i = 0; i < nodeCount; i++) {
                int leftIndex = leftSides[i];
                // Indexes are used as read; a value outside 0 to nodeCount - 1 throws
                // ArrayIndexOutOfBoundsException.
                nodes[i]._left = nodes[leftIndex];

                int rightIndex = rightSides[i];
                nodes[i]._right = nodes[rightIndex];
            }

            rsTree._root = nodes[rootIndex];

        } catch (IOException e) {
            WmiErrorLog.log(e);
        }
        return rsTree;
    }
    
    /**
     * Print the nodes and their bit values.  Also print the bits of each back link to ensure
     * the link bit is different from the source bit.
     */
    public void debugPrint() {
        debugPrint(_root);
    }

    /**
     * Check the links that depend on the bits accessed.
     * The parent bit must be different from the child bit.
     * 
     * @param rTreeNode
     */
    private void debugPrint(VmRadixSearchTreeNode rTreeNode) {
        System.out.println(rTreeNode._key + ": " + rTreeNode._bit);
        VmRadixSearchTreeNode lNode = rTreeNode._left;
        VmRadixSearchTreeNode rNode = rTreeNode._right;
        String bvHdr = "  "; 
        if (isBitSet(lNode._key, rTreeNode._bit)) {
            bvHdr = "  1 ";
        }
        else
            bvHdr = "  0 ";
        System.out.println(bvHdr + lNode._key + ": " + lNode._bit);

        bvHdr = "  "; 
        if (isBitSet(rNode._key, rTreeNode._bit)) {
            bvHdr = "  1 ";
        }
        else
            bvHdr = "  0 ";
        System.out.println(bvHdr + rNode._key + ": " + rNode._bit);
        System.out.println("");
        
        if (rTreeNode._bit > lNode._bit ) {
            debugPrint(lNode);
        }
        if (rTreeNode._bit > rNode._bit) {
            debugPrint(rNode);
        }
    }
    
    /**
     * Get the node associated with the key.  
     * 
     * @param key look up value
     * @return string instance in the tree that matches this key
     */
    private VmRadixSearchTreeNode getNode(String key) {
        VmRadixSearchTreeNode node = null;
        if (_root != null) {
            VmRadixSearchTreeNode prev = _root;
            // Searches always start at the root's left link; the root's own key is empty.
            VmRadixSearchTreeNode curr = _root._left;
            while(prev._bit > curr._bit) {
                prev = curr;
                if (isBitSet(key, curr._bit))
                    curr = curr._right;
                else 
                    curr = curr._left;
            }
            
            if (key.equals(curr._key)) {
                node = curr;
            }
        }
        return node;
    }
    
    /**
     * Add a key-value pair to the RadixSearchTree.
     * 
     * @param key
     * new entry to add to the tree
     */
    private void add(String key, String value) {
        VmRadixSearchTreeNode prev = _root;
        VmRadixSearchTreeNode curr = _root._left;
        while(prev._bit > curr._bit) {
            prev = curr;
            if (isBitSet(key, curr._bit))
                curr = curr._right;
            else 
                curr = curr._left;
        }

        // skip the case where the key already exists in the tree
        if (key.equals(curr._key)) { 
            return;
        }

        // Otherwise, find the highest bit where the keys differ
        int newBitNumber = _root._bit;

        // Terminates only because the keys differ; with equal keys this loop would decrease the
        // bit below zero.
        while(isBitSet(curr._key, newBitNumber) == isBitSet(key, newBitNumber)) {
            newBitNumber--;
        } 
            
        // Walks again from the root and stops above the new bit, or at a back link, to find where
        // the new node is inserted.
        VmRadixSearchTreeNode prev2 = _root;
        VmRadixSearchTreeNode curr2 = _root._left;
        while(prev2._bit > curr2._bit && curr2._bit > newBitNumber) {
            prev2 = curr2;
            if (isBitSet(key, curr2._bit))
                curr2 = curr2._right;
            else 
                curr2 = curr2._left;
        }

        //create the new node here, 
        VmRadixSearchTreeNode newNode = new VmRadixSearchTreeNode(key, value, newBitNumber);
        // The new node's own-side link points back to itself, and the other side takes over the
        // subtree that was there.
        if (isBitSet(key, newBitNumber)) {
            newNode._left = curr2;
            newNode._right = newNode;
        }
        else {
            newNode._left = newNode;
            newNode._right = curr2;
        }

        // Now link the new node into its parent
        if (isBitSet(key, prev2._bit)) {
            prev2._right = newNode;
        } 
        else {
            prev2._left = newNode;
        } 
    }
    
    /**
     * Test this bit in the given instance string.
     * 
     * @param testString tree instance 
     * @param bitNumber the bit number
     * @return whether the bit was set or not
     */
    private boolean isBitSet(String testString, int bitNumber) {
        boolean isSet = false;
        int charPos = bitNumber / VmRadixSearchTree.CHAR_SIZE;
        // Bit 0 is the lowest bit of the first char; e.g. bit 18 is bit 2 of the char at index 1.
        int bitPos = bitNumber - charPos * VmRadixSearchTree.CHAR_SIZE;
        int mask = 1 << bitPos;
        if (charPos < testString.length()) {
            isSet = (testString.charAt(charPos) & mask) != 0;
        }
        return isSet;
    }

    /**
     * Collect every node reachable from the given node, assigning each an index in the
     * order it is first visited.
     * 
     * @param node
     * @param map
     */
    private void collectNodes(
            VmRadixSearchTreeNode node,
            Map<VmRadixSearchTreeNode, Integer> map)
    {
        if (node != null) {
            if ( ! map.containsKey(node)) {
                // Indexes follow first-visit order, so the root gets 0 and indexes run 0 to size -
                // 1 with no gaps.
                int nodeIndex = map.size();
                map.put(node, nodeIndex);
                collectNodes(node._left, map);
                collectNodes(node._right, map);
            }
        }
    }
    
    /**
     * Write an integer to the file stream as 7 bit unsigned.
     * 
     * @param fos
     * @param val
     * @throws IOException
     */
    private void writeInteger(
            FileOutputStream fos,
            int val)
        throws IOException
    {
        // This is 7 bit unsigned encoding
        if (val > 127) {
            // set msb
            int valMSB = 128 | (val & 127);
            fos.write(valMSB);
            // Uses a signed shift, so negative values never reach the final byte and are not
            // supported.
            writeInteger(fos, val >> 7);
        }
        else {
            fos.write((byte) val);
        }
    }
    
    private static int readInteger(
            InputStream fis)
        throws IOException
    {
        int val = 0;
        int shift = 0;
        int b = fis.read();
        // End of stream returns -1, which stops the loop and is added as is, so a truncated file
        // gives a wrong value, not an error.
        while (b > 127) {
            val += ((b & 127) << shift);
            b = fis.read();
            shift += 7;
        }
        val += (b << shift);
        
        return val;
    }
    
    private void writeString(
            FileOutputStream fos,
            String str)
        throws IOException
    {
        byte[] bytes = str.getBytes("UTF-8");
        writeInteger(fos, bytes.length);
        fos.write(bytes);
    }
    
    private static String readString(
            InputStream fis)
        throws IOException
    {
        int strLength = readInteger(fis);
        byte[] bytes = new byte[strLength];
        int offset = 0;
        int len = strLength;
        int n = fis.read(bytes, offset, len);
        // Repeats short reads until the buffer is full; a -1 at end of stream would move offset
        // backwards.
        while (n < len) {
            offset += n;
            len -= n;
            n = fis.read(bytes, offset, len);
        }
        
        // The same UTF-8 charset must be used as in writeString.
        return new String(bytes, "UTF-8");
    }

    /**
     * Write this node to file.
     * 
     * @param fos
     * @param node
     * @param map
     * @throws IOException
     */
    private void writeNode(
            FileOutputStream fos,
            VmRadixSearchTreeNode node,
            Map<VmRadixSearchTreeNode, Integer> map)
        throws IOException
    {
        writeInteger(fos, node._bit);
        int leftNodeIndex = map.get(node._left);
        int rightNodeIndex = map.get(node._right);
        writeInteger(fos, leftNodeIndex);
        writeInteger(fos, rightNodeIndex);
        writeString(fos, node._key);
        writeString(fos, node._value);
    }

    /**
     * Run as a command-line application.
     * 
     * @param args
     */
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Usage: VmRadixSearchTree inputFile saveFile");
            return;
        }
        Map<String, String> keyToValue = new HashMap<String, String>();
        String inputTextFile = args[0];
        String saveFile = args[1];
        try {
            FileInputStream fis = new FileInputStream(inputTextFile);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String line = br.readLine();
            while (line != null) {
                line = line.trim();
                if (line.startsWith("#") || line.startsWith("_")) {
                    line = br.readLine();
                    continue;
                }
                while (line.endsWith("\\")) {
                    line = line.substring(0, line.length() - 1);
                    String nextToken = br.readLine();
                    if (nextToken == null) {
                        break;
                    }
                    nextToken = nextToken.trim();
                    line += nextToken;
                }
                if (line.length() > 0) {
                    int iseq = line.indexOf("=");
                    // A line with no "=" or with "=" as its first character is dropped.
                    if (iseq > 0) {
                        String key = line.substring(0, iseq).trim();
                        String value = line.substring(iseq + 1).trim();
                        keyToValue.put(key, value);
                    }
                }
                line = br.readLine();
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }

        VmRadixSearchTree t = new VmRadixSearchTree(keyToValue);
        t.save(saveFile);
           
        VmRadixSearchTree tt = VmRadixSearchTree.load(saveFile);
        
        Set<String> keys = keyToValue.keySet();
        for (String key : keys) {
            String value = tt.get(key);
            System.out.println(key +  " =  " + value);
        }
    }

    public Iterator<String> iterator() {
        return new VmRadixSearchTreeIterator();
    }

    private class VmRadixSearchTreeIterator implements Iterator<String>
    {
        Stack<String> _nodes = new Stack<String>();
        
        private VmRadixSearchTreeIterator() {
            if (_root != null) {
                addNodes(_root);
            }
        }
    
        /**
         * Only follows links to lower bits, so back links are not followed and each node is pushed
         * once; the root with its empty key is pushed too.
         */
        private void addNodes(VmRadixSearchTreeNode node) {
            if (node != null) {
                int myBitNumber = node._bit;
                VmRadixSearchTreeNode leftNode = node._left;
                if (leftNode != null) {
                    if (leftNode._bit < myBitNumber) {
                        addNodes(leftNode);
                    }
                }
                _nodes.push(node._key);
    
                VmRadixSearchTreeNode rightNode = (node._right);
                if (rightNode != null) {
                    if (rightNode._bit < myBitNumber) {
                        addNodes(rightNode);
                    }
                }
            }
        }
    
        public boolean hasNext() {
            return ( ! _nodes.isEmpty());
        }
    
        public String next() {
            // Keys come out in reverse of push order, and throw EmptyStackException when none are
            // left.
            return _nodes.pop();
           }
    
        /**
         * Does nothing; the tree is not changed through the iterator.
         */
        public void remove() {
        }
    }

private static final boolean VERBOSE_PRINT = false;
/**
 * Bits are counted per Java char, which is 16 bits wide.
 */
private static final int CHAR_SIZE = 16;

private static class VmRadixSearchTreeNode {

    /**
     * The bit that has been detected to be different between a minimum of two keys in the node set.
     */
    private int _bit;

    /**
     * The search key associated with this node.
     */
    private String _key;

    /**
     * The value mapped to this node.
     */
    private String _value;

    /**
     * the left node of this node
     */
    private VmRadixSearchTreeNode _left;

    /**
     * This is the node's right reference, which may be itself
     */
    private VmRadixSearchTreeNode _right;

    /**
     * Constructor for creating a new VmRadixSearchTreeNode
     * 
     * @param key add this as a key
     * @param value add this as a value
     * @param bit the bit number for this node
     */
    private VmRadixSearchTreeNode(String key, String value, int bit) {
        _key = key;
        _value = value;
        _bit = bit;
    }
}
}
