/*
 * GWT RPC service mapped to the "epv" path: it returns a study descriptor string and image pixel
 * data as bytes or 16-bit words.
 */
package com.calretro.epvweb.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("epv")
public interface EPVWebService extends RemoteService {
	// @return study descriptor string
	String getStudyDescriptor(String studyUrl) throws IllegalArgumentException;

	// @return image data
	byte[] getImageBytes(String study,int series,int image,int quality,int maxDimension) throws IllegalArgumentException;
	/**
	 * Same arguments as getImageBytes, but for pixels stored as 16-bit words.
	 */
	short[] getImageWords(String study,int series,int image,int quality,int maxDimension) throws IllegalArgumentException;
}
