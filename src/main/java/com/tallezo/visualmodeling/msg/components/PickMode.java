package com.tallezo.visualmodeling.msg.components;

/**
 * An enum for the modes of selecting something in the scene graph.
 *
 */
public enum PickMode {
 /**
  * Chooses whether a pick reports the top ancestor or the leaf that was hit.
  */
 PICK_MODE_TOP_NODE		// pick the Top node of the ancestry
,PICK_MODE_LEAF_NODE	// pick the node at the end of the ancestry
}
