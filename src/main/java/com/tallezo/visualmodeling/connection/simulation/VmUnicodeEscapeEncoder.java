/*
 * Rewrites a Dag tree so that each string and name leaf has every character above 127 replaced by
 * a decimal numeric character reference "&#N;". The Dag overload walks the tree recursively and
 * calls the String overload on each string or name leaf. Nodes with children are rebuilt only when
 * at least one child came back as a different object, so an untouched subtree is returned as the
 * same instance. The class has a private constructor and only static methods.
 */
package com.tallezo.visualmodeling.connection.simulation;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;

public class VmUnicodeEscapeEncoder {
	private VmUnicodeEscapeEncoder() {
		
	}
	
	public static Dag escapeUnicode(Dag eqDag) {
		int len = eqDag.getLength();
		Dag result = eqDag;
		if (len > 0) {
			Dag child;
			Dag[] newChildren = null;

			for (int ii = 0; ii < len; ii++) {
				child = eqDag.getChild(ii);
				Dag newChild = escapeUnicode(child);
				// Identity comparison works because both overloads return their input object when
				// they have nothing to rebuild.
				if (newChild != child) {
					if (newChildren == null) {
						// The copy is made on the first changed child only, and it is filled with
						// all the original children so unchanged ones keep their place.
						newChildren = new Dag[len];
						System.arraycopy(eqDag.getChildrenAsArray(), 0, newChildren, 0, len);
					}
					newChildren[ii] = newChild;
				}
			}
			if (newChildren != null) {
				result = Dag.createDag(eqDag.getType(), newChildren, eqDag.getData(), false);
			}
		} else {
			// 7: string dag, 8: name dag
			if (eqDag.getType() == 7) {
				// A new leaf is built even when the escaped text equals the original, so any node
				// holding a string or name child is rebuilt too.
				result = DagUtil.createStringDag(VmUnicodeEscapeEncoder.escapeUnicode(eqDag.getDataOnly()));
			} else if (eqDag.getType() == 8) {
				result = DagUtil.createNameDag(VmUnicodeEscapeEncoder.escapeUnicode(eqDag.getDataOnly()));
			}
		} 
		
		return result;
	}
	
	

	/**
	 * Returns the input itself when every character is at most 127. For example, "aé" becomes
	 * "a&#233;". Each UTF-16 unit is encoded on its own, so a surrogate pair becomes two entities.
	 */
	public static String escapeUnicode(String eqToLookup) {
		int len = eqToLookup.length();
		char c;
		String resStr = eqToLookup;
		// The buffer stays null until the first non-ASCII character, and the ASCII prefix before
		// it is then copied in one step.
		StringBuffer buffer = null;
		for (int ii = 0; ii < len; ii++) {
			c = eqToLookup.charAt(ii);
			if (c > 127) {
				if (buffer == null) {
					buffer = new StringBuffer();
					if (ii > 0) {
						buffer.append(eqToLookup.substring(0,  ii));
					}
				}
				buffer.append("&#");
				buffer.append((int) c);
				buffer.append(";");
			} else {
				if (buffer != null) {
					buffer.append(c);
				}
			}
		}
		if (buffer != null) {
			resStr = buffer.toString();
		}
		return resStr;
	}
}
