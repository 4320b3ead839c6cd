/*
 * A Jersey GZip encoder whose output stream compresses at the highest Deflater level rather than
 * the default.
 */
package vc.bjn.catalyst.remote.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.glassfish.jersey.message.GZipEncoder;

/**
 * GZip entity encoder using the highest compression level.
 */
public class BestCompressionGZipEncoder extends GZipEncoder {
	@Override
	public OutputStream encode(String contentEncoding, OutputStream entityStream) throws IOException {
		// contentEncoding is unused; each call wraps the entity stream in a new stream.
		return new BestCompressionGZIPOutputStream(entityStream);
	}

	private static final class BestCompressionGZIPOutputStream extends GZIPOutputStream {
		public BestCompressionGZIPOutputStream(OutputStream stream) throws IOException {
			super(stream);
			// def is the Deflater that GZIPOutputStream builds in its constructor; no data has
			// been compressed yet, so the new level applies to the whole entity.
			def.setLevel(Deflater.BEST_COMPRESSION);
		}
	}
}
