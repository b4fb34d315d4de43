// Replaces httpmime 4.5.14's FileBody, which has no WriteListener: the file is streamed and the
// bytes written so far are reported to the listener.
package org.apache.http.entity.mime.content;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileBody extends AbstractContentBody {

	private final File file;
	private WriteListener writeListener;

	/**
	 * A null file is accepted here and only fails when written, unlike httpmime's FileBody, which
	 * throws IllegalArgumentException in its constructor.
	 */
	public FileBody(File file) {
		super(ContentType.DEFAULT_BINARY);
		this.file = file;
	}

	public void setWriteListener(WriteListener writeListener) {
		this.writeListener = writeListener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[4096];
			long written = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				written += n;
				if (writeListener != null) {
					writeListener.onWrite(written);
				}
			}
			out.flush();
		} finally {
			in.close();
		}
	}

	@Override
	public String getFilename() {
		return file.getName();
	}

	@Override
	public String getTransferEncoding() {
		return MIME.ENC_BINARY;
	}

	@Override
	public long getContentLength() {
		return file.length();
	}

	public interface WriteListener {
		void onWrite(long written);
	}
}
