// Stands in for com.sun.media.jai.codec.SeekableStream of Java Advanced Imaging (JAI): an input
// stream that the "stream" operation decodes with javax.imageio.
package com.sun.media.jai.codec;

import java.io.FilterInputStream;
import java.io.InputStream;

public class SeekableStream extends FilterInputStream {

	protected SeekableStream(InputStream in) {
		super(in);
	}

	// ImageIO reads the stream forwards, so the stream is kept as it is
	public static SeekableStream wrapInputStream(InputStream in, boolean canSeekBackwards) {
		// Ignores canSeekBackwards, which JAI honours.
		return new SeekableStream(in);
	}
}
