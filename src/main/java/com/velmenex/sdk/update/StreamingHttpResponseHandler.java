package com.velmenex.sdk.update;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * Streams a reply instead of buffering it: the status code and content length go to
 * sendResponseMessage(int, long) on the download thread and to onResponse(int, long) on the caller's
 * thread, each chunk to onProgress(byte[], int) on the download thread, and the end to onSuccess() or
 * onFailure(Throwable) on the caller's thread. onProgress aborts the download by interrupting its
 * thread; that ends in onFailure. A status of 300 or more, or a body shorter than its Content-Length,
 * ends in onFailure too.
 */
public class StreamingHttpResponseHandler extends AsyncHttpResponseHandler {
	private final OutputStream mOutput;

	/** @param output also gets every chunk when not null */
	public StreamingHttpResponseHandler(OutputStream output) {
		mOutput = output;
	}

	/** Called on the download thread before the first chunk; length is -1 when unknown. */
	protected void sendResponseMessage(final int statusCode, final long length) {
		postRunnable(new Runnable() {
			@Override
			public void run() {
				onResponse(statusCode, length);
			}
		});
	}

	public void onResponse(int statusCode, long length) {
	}

	/** Called on the download thread with each chunk. */
	public void onProgress(byte[] buffer, int length) {
	}

	public void onSuccess() {
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		// Maps the library's success callback to the no-argument onSuccess; the body was only
		// streamed.
		onSuccess();
	}

	@Override
	public void sendResponseMessage(HttpResponse response) throws IOException {
		int statusCode = response.getStatusLine().getStatusCode();
		Header[] headers = response.getAllHeaders();
		HttpEntity entity = response.getEntity();
		// No entity counts as length 0; getContentLength gives -1 when the length is unknown.
		long length = entity != null ? entity.getContentLength() : 0;
		sendResponseMessage(statusCode, length);
		try {
			if (entity != null) {
				InputStream in = entity.getContent();
				try {
					// BUFFER_SIZE comes from AsyncHttpResponseHandler.
					byte[] buffer = new byte[BUFFER_SIZE];
					// length counts down by each chunk; e.g. Content-Length 1000 and an end after
					// 600 bytes leave 400, which fails below. An unknown length of -1 only goes
					// further negative.
					for (int n; (n = in.read(buffer)) != -1; length -= n) {
						// Each chunk is written to mOutput before onProgress sees it.
						if (mOutput != null) {
							mOutput.write(buffer, 0, n);
						}
						onProgress(buffer, n);
						// interrupted() also clears the flag; the abort reaches onFailure as an
						// InterruptedIOException.
						if (Thread.interrupted()) {
							throw new InterruptedIOException("Download aborted");
						}
					}
					if (length > 0) {
						throw new ConnectionClosedException("The connection closed " + length + " bytes before the end");
					}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			// A stream error fails the download whatever the status.
			sendFailureMessage(statusCode, headers, null, e);
			return;
		}
		// The body is streamed even for an error status; the status is judged only after the body
		// is read.
		if (statusCode >= 300) {
			sendFailureMessage(statusCode, headers, null,
					new HttpResponseException(statusCode, response.getStatusLine().getReasonPhrase()));
		} else {
			// responseBody is null because the data was only streamed.
			sendSuccessMessage(statusCode, headers, null);
		}
	}
}
