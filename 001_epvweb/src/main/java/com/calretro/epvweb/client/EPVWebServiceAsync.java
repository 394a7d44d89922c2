/*
 * Callback form of EPVWebService that GWT needs for the RPC proxy; each result arrives through its
 * AsyncCallback.
 */
package com.calretro.epvweb.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface EPVWebServiceAsync {
	void getStudyDescriptor(String studyUrl,AsyncCallback<String> callback) throws IllegalArgumentException;
	void getImageBytes(String study,int series,int image,int quality,int maxDimension,AsyncCallback<byte[]> callback) throws IllegalArgumentException;
	void getImageWords(String study,int series,int image,int quality,int maxDimension,AsyncCallback<short[]> callback) throws IllegalArgumentException;
}
