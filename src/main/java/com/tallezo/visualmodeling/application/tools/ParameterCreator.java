package com.tallezo.visualmodeling.application.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;

public class ParameterCreator{
	
    
	public static void main (String[] args)
			throws IOException
    {
        // Expects args[0] to be a directory; file.list() returns null for a plain file and len
        // would then throw.
        if (args != null && args.length >= 1 ) {//if there is a file path argument
        	File file = new File(args[0]);
        	String[] childFiles = file.list();// get the childFiles
        	String parentPath = file.getAbsolutePath();//get the parent file path
        	String parameter = null;//will be used to create ModelUniqueDesc_en.properties
        	// Both output files are created, overwriting any existing ones, before any input is
        	// read.
        	PrintWriter uniqueDesFW = new PrintWriter(new FileWriter(parentPath + "/ModelUniqueDesc_en.properties"));
        	PrintWriter localizedPW = new PrintWriter(new FileWriter(parentPath + "/Para_Localized_en.properties"));//will be used to create Para_Localized_en.properties
        	   
        	java.util.Scanner text = null;//create a scanner to read the file
        	
        	int i = 0, len = childFiles.length;
        	Vector paraVector = new Vector(1);
        	Map paramsDes = new HashMap();// create a hashmap to store parameters and their descriptions
            Vector aliasParams = new Vector(1);//get alias parameters
            
            // Files are read in whatever order list() returns, and that order decides which
            // parameter is kept when descriptions repeat.
            while(i < len){
             // go through all the files and check if the file ends with .mpl 
        		if(childFiles[i].endsWith(".mpl")){
        			
				text = new Scanner(new BufferedReader(new FileReader(parentPath+"/"+childFiles[i])));
				 String model = childFiles[i];
				 String packagePath = model.substring(0, model.length() - 4);//remove .mpl
				
                 //iterate lines to get parameters and thier descriptions
                String text_next = text.nextLine();
                boolean find = false;
        	if(model.substring(model.length() - 4, model.length()).equals(".mpl") ){
                  // Header lines are skipped until the parameters block; reaching state, imports
                  // or contents first means the model has no parameters.
                  while(text.hasNextLine() && !find && !text_next.equals("  state = [") && !text_next.equals("  imports = [") && !text_next.equals("  contents = [") ){
                	  //Iterate lines and get locations of parameters
                      if(text_next.equals("  parameters = [")){
                    	  while(text.hasNextLine()){
                    		  String para = text.nextLine();
                    		  //match specific string
                    		  if(para.length() > 9 && para.substring(0, 9).equals("    [name")){
                    		    int equalIndex = para.indexOf("=");
                    		    int commaIndex = para.indexOf(",");
                    		    String paramName = para.substring(equalIndex+2, commaIndex);//get the parameter name
                    		    parameter = packagePath+"."+paramName;
                    		    continue;
                    		  }
                    		  
                    		 if(para.length() > 13 && para.substring(0, 13).equals( "      comment")){
                    			int firstQuation = para.indexOf("\"");
                 			    int secondQuation = para.indexOf("\"", firstQuation+1);
              				    // Only the text between the first pair of double quotes is kept;
              				    // leading '=' and spaces are trimmed, e.g. "= Mass" becomes
              				    // "Mass".
              				    String params_str = para.substring(firstQuation+1, secondQuation);
              				    //get rid of the redudant values at the string heading
              				    while(params_str.length()>0 && (params_str.substring(0, 1).equals("=") ||
              				    		params_str.substring(0, 1).equalsIgnoreCase(" "))){
              				    	params_str = params_str.substring(1);
              				    }
              				   
              				    if(params_str.length()> 0){
              				    	
              				    	paraVector.addElement(parameter);
              				    	paramsDes.put(parameter, params_str);
                					// The name is cleared after each comment, so a comment line
                					// with no preceding name line is stored under a null key.
                					parameter = null;
              				    }else{
                					parameter = null;
                				
                				}
                					continue;
                           }
                     			    
                    		  if(para.equals("  state = [")|| para.equals("  imports = [")|| para.equals("  contents = [")){
                    			  find = true;
                    			  break;
                    			  
                    		  }
                        }
                    	  // Once the parameters block is read this file is done, since find is set
                    	  // or the input is exhausted.
                    	  continue;
                      }
                      text_next = text.nextLine();
                  }
                   
                 }
        	}
               i++;
            }
                
            //get the length of Vector
              int paraVectorlength = paraVector.size();
              //remove the duplicate entries
              for(int j = 0 ; j < paraVectorlength ; j++){
                  for(int k = j + 1 ;k < paraVectorlength; k++){
                	  // A while loop rather than an if, because removing element k shifts the next
                	  // candidate into slot k, so k is tested again before advancing.
                	  while(k < paraVector.size() && paramsDes.get(paraVector.get(j)).equals(paramsDes.get(paraVector.get(k)))){
                   //if the string at location j is the same to the string at location k
                   //get the names of the params
                    	  String firstParam = (String) paraVector.get(j);
                    	  String secondParam = (String) paraVector.get(k);
                    	   //take the first param as the reference, and add the rest parameters which
                    	   //have the same position to aliaesParams
                    	 aliasParams.addElement(secondParam+" = #"+firstParam);
                    	 //remove the hashmap {secondParam = "...."}, which has the same position
                    	 paramsDes.remove(paraVector.get(k));
                    	 //no need for k++, since prior elements have been removed,
                    	 //previous k+1 becomes k
                    	 paraVector.removeElementAt(k);
                     }
                          
                      // The bound shrinks as duplicates are removed; the output loop below uses
                      // this final size.
                      paraVectorlength = paraVector.size();
                  }
            
              }

              for(int j = 0 ; j <paraVectorlength ; j++){
            	String parameName = (String) paraVector.get(j);
            	String paraDes = (String) paramsDes.get(parameName);
            	// Each surviving parameter keeps the first description seen for its text, written
            	// as name = "description".
            	uniqueDesFW.println(parameName+" = "+"\""+paraDes+"\"");
              }
            
              //convert alias parameters to string array
              Object[] pa = aliasParams.toArray();
            
              for(int m = 0 ; m<pa.length ; m++){
            	  // Each alias line has the form "second = #first", pointing the duplicate at the
            	  // parameter whose description was kept.
            	  localizedPW.println(pa[m].toString());
              }
            
              uniqueDesFW.close();
              localizedPW.close();
            
		}else{
            System.out.println("no file path entered");
        }
		
    }
}
