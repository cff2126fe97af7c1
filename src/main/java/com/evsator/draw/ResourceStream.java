/*
 * Opens a named resource through Util.openResource when constructed and keeps the stream in a
 * package-visible field.
 */
package com.evsator.draw;

import java.io.InputStream;

public final class ResourceStream {
	
	InputStream stream;
	
	public ResourceStream(final String streamName) {
		
		
		this.stream = Util.openResource(streamName);
		
	}
	
	
	
}
