/*
 * Reads successive integers out of a string, treating any character Util.isNumberChar rejects as a
 * separator and keeping the read position between calls.
 */
package com.evsator.draw;

import com.evsator.screens.AppSettings;

public final class IntTokenizer {
	
	private String text;
    private int position;
	    
	IntTokenizer(String text) {
		this.text=text;
		this.position=0;
		
	}
	
	
	/**
	 * Skips separators, reads one run of number characters and consumes the separator after it.
	 * Example: for "12,34" calls return 12, then 34, then 0 once the text is used up.
	 */
	public final int nextInt() {
		
		int startChar = 0;
		// skip delimiters...
		startChar=this.position;
		String returnVal = "0";
		
		while((startChar<text.length())&&
				(!Util.isNumberChar(text.charAt(startChar)))){
			startChar++;
		}
		if(startChar<text.length()){
			// Iterate until end or reached a delimiter...
				boolean delimiterFound = false;
				this.position=startChar; 
				while(this.position<text.length()){
					if (!Util.isNumberChar(text.charAt(this.position))) { // Reached a
						// delimiter.
						returnVal = text.substring(startChar, this.position);
						this.position++;
						if(AppSettings.debug){
							Log.debug("Next parse chunk : "+returnVal);
						}
						delimiterFound = true;
						break;
					} else {
						this.position++;
					}
				}
			// Reached the end of the string without a delimiter...
				if(!delimiterFound){
					returnVal = text.substring(startChar);
					// Clearing the text makes every later call find nothing and return 0.
					text = "";
					if(AppSettings.debug){
						Log.debug("Next parse chunk : "+returnVal);
					}
				}
		}else{
			// No number characters remain: 0 is returned and the position is not moved.
			returnVal = "0";
		}
		
		// A run that is not a valid int or lies outside int range makes Integer.parseInt throw
		// NumberFormatException.
		int intVal = Integer.parseInt(returnVal);
		if(AppSettings.debug){
			Log.debug("Int value : "+intVal);
		}
		return intVal;
	}
	

}
