package com.tallezo.visualmodeling.controller.file;

/**
 * This transforms the 1D blocks that have only a single column that uses the
 * first column as time<br>
 * 
 * The following convversions are required:
 * 
 *  <li> 1- Replace block type CombiTable1D with "CombiTimeTable"
 *
 */
class TransformerLookupTime extends TransformerLookup1D {

 	/**
 	 * Only the target block differs; the column and data handling is inherited unchanged.
 	 */
 	public String getReplacementClass(){
		return "Modelica.Blocks.Tables.CombiTimeTable";
	}
	
}
