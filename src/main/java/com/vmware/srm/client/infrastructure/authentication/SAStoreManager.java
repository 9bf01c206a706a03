/*
 * Reads and rewrites a small credentials file holding "user:" followed by the Base64 of the
 * password; for example, user "a" with password "x" is stored as "a:eA==". Each operation opens an
 * asynchronous channel, takes an exclusive file lock through a FilePromise, and reads the whole
 * file in 1024-byte chunks with readFromChannel. It then closes the channel, which releases the
 * lock. update keeps the lock across the read, the updater call and the write, so the check and
 * the rewrite do not interleave with other holders of the lock.
 */
package com.vmware.srm.client.infrastructure.authentication;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAStoreManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(SAStoreManager.class);
	private static final int BUFFER_SIZE = 1024;

	/**
	 * Bridges NIO completion callbacks to a promise. The channel is passed as the attachment so
	 * that a failed operation can close it before the promise is rejected.
	 */
	private class FilePromise<T> extends PromiseImpl<T> implements CompletionHandler<T, AsynchronousFileChannel> {
		@Override
		public final void completed(T result, AsynchronousFileChannel channel) {
			setResult(result);
		}

		@Override
		public final void failed(Throwable exc, AsynchronousFileChannel channel) {
			LOGGER.warn("Unable to acquire lock for SA store {}.", _saPath, exc);
			try {
				closeChannel(channel);
			} finally {
				// Placed in finally so the promise is rejected even if closing the channel throws.
				setError(Exceptions.wrap(exc));
			}
		}
	}

	private final Path _saPath;

	public static byte[] toByteArray(Credentials credentials) {
		// Uses the platform default charset. The password is Base64 encoded, so the only ":" after
		// the user name is the separator.
		byte[] newUserAndSeparator = (credentials.user + ":").getBytes();
		byte[] newPass = Base64.getEncoder().encode(credentials.pass.getBytes());
		byte[] result = Arrays.copyOf(newUserAndSeparator, newUserAndSeparator.length + newPass.length);
		System.arraycopy(newPass, 0, result, newUserAndSeparator.length, newPass.length);
		return result;
	}

	public SAStoreManager(Path saPath) {
		_saPath = saPath;
	}

	public Promise<Credentials> read() {
		AsynchronousFileChannel channel;
		try {
			// WRITE is requested along with READ because an exclusive lock needs a channel opened
			// for writing; lock would otherwise fail with NonWritableChannelException.
			channel = AsynchronousFileChannel.open(_saPath, StandardOpenOption.READ, StandardOpenOption.WRITE);
		} catch (IOException e) {
			LOGGER.warn("Failed to read SA store {}.", _saPath, e);
			return Promises.reject(e);
		}
		FilePromise<FileLock> lockPromise = new FilePromise<>();
		channel.lock(channel, lockPromise);
		return lockPromise
				.thenCompose(unusedLock -> readFromChannel(channel, ByteBuffer.allocate(BUFFER_SIZE), new ByteArrayOutputStream(), 0))
				.thenApply(out -> {
					try {
						String[] both = out.toString().split(":");
						// A user name containing ":", a missing separator or an empty file gives a
						// length other than 2 and fails the read.
						if (both.length != 2) {
							throw new IllegalStateException("SA store");
						}

						return new Credentials(both[0], new String(Base64.getDecoder().decode(both[1])));
					} finally {
						// Closing in finally releases the lock whether or not parsing succeeds.
						closeChannel(channel);
					}
				});
	}

	public Promise<Credentials> update(Credentials knownCredentials, Function<Credentials, Promise<Credentials>> updater) {
		AsynchronousFileChannel channel;
		try {
			channel = AsynchronousFileChannel.open(_saPath, StandardOpenOption.READ, StandardOpenOption.WRITE);
		} catch (IOException e) {
			LOGGER.warn("Failed to read SA store {}.", _saPath, e);
			return Promises.reject(e);
		}
		FilePromise<FileLock> lockPromise = new FilePromise<>();
		channel.lock(channel, lockPromise);
		return lockPromise
				.thenCompose(unusedLock -> {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					ByteBuffer bb = ByteBuffer.allocate(BUFFER_SIZE);
					return readFromChannel(channel, bb, out, 0);
				})
				.thenCompose(out -> {
					String user, pass;
					try {
						String[] both = out.toString().split(":");
						if (both.length != 2) {
							throw new IllegalStateException("SA store");
						}
						user = both[0];
						pass = new String(Base64.getDecoder().decode(both[1]));
					} catch (Exception exc) {
						closeChannel(channel);
						return Promises.reject(exc);
					}

					Credentials readCredentials = new Credentials(user, pass);
					// Different contents mean the file was rewritten after the caller read it. The
					// current contents are returned and the updater is not called.
					if (!readCredentials.equals(knownCredentials)) {
						// Already updated
						closeChannel(channel);
						return Promises.resolve(readCredentials);
					}

					Promise<Credentials> updatedPromise;
					try {
						// A null promise from the updater, or an exception it throws, becomes a
						// rejected promise, so the channel is still closed below.
						updatedPromise = Objects.requireNonNull(updater.apply(readCredentials), "Updater.get");
					} catch (Exception exc) {
						updatedPromise = Promises.reject(exc);
					}

					return updatedPromise
							.materialize()
							.thenCompose(pr -> {
								if (!pr.isSuccessful()) {
									LOGGER.warn("SA updater failed.", pr.getError());
									closeChannel(channel);
									return Promises.reject(pr.getError());
								}

								ByteBuffer bb;
								Credentials updatedCredentials = pr.getResult();
								try {
									byte[] serialCredentials = toByteArray(updatedCredentials);
									bb = ByteBuffer.allocate(serialCredentials.length);
									bb.put(serialCredentials).flip();
								} catch (Exception exc) {
									LOGGER.warn("Failed to process new SA credentials.", exc);
									closeChannel(channel);
									return Promises.reject(exc);
								}

								try {
									// Truncating to the new length before writing from offset 0
									// removes leftover bytes when the new record is shorter than
									// the old one.
									channel.truncate(bb.limit());
								} catch (IOException ioExc) {
									LOGGER.warn("Failed to truncate SA store {}", _saPath, ioExc);
									closeChannel(channel);
									return Promises.reject(ioExc);
								}

								return writeToChannel(channel, bb, 0).thenApply(unused -> {
									closeChannel(channel);
									return pr.getResult();
								});
							});
				});
	}

	private Promise<ByteArrayOutputStream> readFromChannel(AsynchronousFileChannel channel, ByteBuffer bb, ByteArrayOutputStream out, long position) {
		FilePromise<Integer> readPromise = new FilePromise<>();
		channel.read(bb, position, channel, readPromise);
		return readPromise.thenCompose(bytesRead -> {
			// -1 marks end of file. Otherwise the bytes now in the buffer are appended, and the
			// next read starts bytesRead further on.
			if (bytesRead == -1) {
				return Promises.resolve(out);
			}

			out.write(bb.array(), 0, bb.position());
			bb.clear();

			return readFromChannel(channel, bb, out, position + bytesRead);
		});
	}

	private Promise<Void> writeToChannel(AsynchronousFileChannel channel, ByteBuffer bb, long position) {
		FilePromise<Integer> writePromise = new FilePromise<>();
		channel.write(bb, position, channel, writePromise);
		return writePromise.thenCompose(written -> {
			// A partial write is continued from the advanced position until the buffer is empty.
			if (bb.hasRemaining()) {
				return writeToChannel(channel, bb, position + written);
			}

			return Promises.resolve(null);
		});
	}

	private void closeChannel(AsynchronousFileChannel channel) {
		try {
			channel.close();
		} catch (IOException ioExc) {
			LOGGER.warn("Failed to close SA store {}", _saPath, ioExc);
		}
	}
}
