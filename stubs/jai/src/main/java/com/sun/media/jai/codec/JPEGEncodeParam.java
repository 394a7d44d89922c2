// Stands in for com.sun.media.jai.codec.JPEGEncodeParam of Java Advanced Imaging (JAI): the settings of
// the "encode" operation's JPEG; only the defaults are used (javax.imageio's JPEG writer defaults).
package com.sun.media.jai.codec;

public class JPEGEncodeParam {

	public JPEGEncodeParam() {
	}
}
