/*
 * Holds one end segment: a baseline, a position, a min..max range that setRange may change, and a
 * crossing count. sort copies a list into an array ordered by min, then by the gap between
 * position and baseline, and leaves the list unchanged.
 */
package com.tallezo.visualmodeling.controller.edit.routing;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class VmEndSegment {
	

	private int _position;
	private int _baseline;
	

	private int _min;
	private int _max;
	

	private int _nCrossings;
	

	private static final VmEndSegmentComparator COMPARATOR = new VmEndSegmentComparator();
	
	
	public VmEndSegment(int baseline, int position, int min, int max, int nCrossings) {
		this._baseline = baseline;  
		this._position = position;
		this._min = min;
		this._max = max;
		this._nCrossings = nCrossings;
	}
	
	
	public int getPosition() {
		return this._position;
	}
	
	
	public int getMin() {
		return this._min;
	}
		
	
	public int getMax() {
		return this._max;
	}
	

	public void setRange(int min, int max) {
		this._min = min;
		this._max = max;
	}
	
	
	public int getCrossings() {
		return this._nCrossings;
	}
	
	
	public int getBaseline() {
		return this._baseline;
	}
	
	
	public static VmEndSegment[] sort(List<VmEndSegment> segmentList) {
		VmEndSegment[] segArray = new VmEndSegment[segmentList.size()];
		
		segmentList.toArray(segArray);
		Arrays.sort(segArray, COMPARATOR);

		return segArray;
	}


	/**
	 * Example: of two segments with min 5, the one with a gap of 3 comes before the one with a gap
	 * of 7. Equal min and equal gap return 0, and Arrays.sort keeps such pairs in list order
	 * because its object sort is stable.
	 */
	public static class VmEndSegmentComparator implements Comparator<VmEndSegment> {

		@Override
		public int compare(VmEndSegment thisObj, VmEndSegment thatObj) {

			int retVal = 0;

			if (thisObj.getMin() < thatObj.getMin()) {
				retVal = -1;
			} else if (thisObj.getMin() > thatObj.getMin()) {
				retVal = 1;
			} else {
				int thisDelta = Math.abs(thisObj.getPosition() - thisObj.getBaseline());
				int thatDelta = Math.abs(thatObj.getPosition() - thatObj.getBaseline());

				if (thisDelta < thatDelta) {
					retVal = -1;
				} else if(thisDelta > thatDelta) {
					retVal = 1;
				}
			}

			return retVal;
		}
	}

}
