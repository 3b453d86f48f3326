package com.tallezo.visualmodeling.connection;

import com.tallezo.client.dag.Dag;

/**
 * Helper class to update the nodes of a Dag. 
 * 
 *
 */
public class VmDagAdjustor {
	
	/**
	 * Updates the dag and return the result.
	 */
	public Dag update(Dag dag) {

		// The prefix result is discarded when any child changes, because the rebuilt node is
		// created from the original dag.
		Dag result = prefixUpdate(dag);
		
		// update the node's children
		int len = dag.getLength();
		if (len > 0) {
			Dag[] newChildren = null;
			for (int i = 0; i < len; i++) {
				Dag oldChild = dag.getChild(i);
				Dag newChild = update(oldChild);
				// Only an identity check is used. An adjustor that returns an equal but new Dag
				// still causes the node to be rebuilt.
				if (newChild != oldChild) {
					if (newChildren == null) {
						// lazily create child list
						newChildren = new Dag[len];
						// The array is copied only on the first changed child, so unchanged
						// subtrees keep their original nodes.
						System.arraycopy(dag.getChildrenAsArray(), 0, newChildren, 0, len);
					}
					newChildren[i] = newChild;
				}
			}
			if (newChildren != null) {
				// create dag with new children
				result = Dag.createDag(dag.getType(), newChildren, dag.getData(), false);
			}
		}

		return postfixUpdate(result);
	}
	
	/**
	 * Gives implementors a chance to update the node before its children are processed.
	 * The result is passed on to postfixUpdate unless any children were updated.
	 * @param dag
	 * @return A Dag containing updates, or the original parameter if no
	 * updates need to be performed.
	 */
	protected Dag prefixUpdate(Dag dag) {
		return dag;
	}

	/**
	 * Gives implementers a chance to override how the parent node is handled.  Even if no
	 * changes are made to dag by the implementor of this method, children may have had
	 * changes applied.
	 * @param dag A dag to possibly update.  It may have children that have already been
	 * processed.
	 */
	protected Dag postfixUpdate(Dag dag) {
		return dag;
	}	
	
}
