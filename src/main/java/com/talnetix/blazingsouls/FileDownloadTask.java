/*
 * Downloads the main expansion file into a temporary file beside its final path, resuming from the
 * byte count the game reports, and renames it into place once its length equals the expected size.
 * run is a state machine: state 0 opens the connection and the temporary file, state 1 copies one
 * buffer per pass, state 3 reopens both after repeated read failures, and state 2 closes and
 * finalises. It shares connectionBuffer, ipAddress, downloadInput and the running and stop flags
 * with the renderer. It ends by sending command 10 with 0 for success or 1 otherwise.
 */
package com.talnetix.blazingsouls;

import com.talnetix.NativeCalls;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

final class FileDownloadTask implements Runnable {
	final GameRenderer core;

	FileDownloadTask(GameRenderer renderer) {
		this.core = renderer;
	}

	@Override
	public final void run() {
		// This is a 10 s read timeout on each connection. A read that stalls longer throws, and
		// that counts as a failed read in state 1.
		int timeout = 10000;
		byte finished = 0;
		long fileSize = 0L;
		// Placeholder expected size. State 0 replaces it from getMainFileSize before any
		// comparison is made.
		long dlFileSize = 999999999L;
		long elapsedTime = 0L;
		int retries = 0;
		int errorCounter = 0;
		int state = 0;
		int bytesRead = 0;
		// Sent with command 10 at the end. It is 0 when the expansion is already present or the
		// temporary file was renamed into place, and 1 otherwise.
		int result = 1;
		byte error = 1;
		RandomAccessFile file = null;
		URL downloadUrl = null;
		URLConnection connection = null;
		InputStream inputStream = null;
		// The flag and buffers are shared with the renderer and are cleared again at the end of
		// run.
		this.core.downloadRunning = true;
		this.core.connectionBuffer = new byte[262144];
		this.core.ipAddress = new byte[512];
		// If the expansion is already present, the loop is skipped and success is reported
		// straight away.
		if (this.core.souls.isExpansionPresent()) {
			finished = 1;
			state = 0;
			result = 0;
		}

		while (finished == 0) {
			long now = System.currentTimeMillis();
			// elapsedTime starts at 0, so the first pass never sleeps. Later passes compare
			// against the time of the previous pass.
			long delta = now - elapsedTime;
			// Run the state machine at most every 100 ms
			if (delta < 100L) {
				try {
					Thread.sleep(100L - delta);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			switch (state) {
			case 0: {
				error = 0;
				// The stored byte count is where the copy resumes. If it already equals the
				// expected size, no connection is made and state 2 finalises at once.
				String fileUrl = this.core.souls.getMainFileName();
				fileSize = this.core.souls.getDownloadedBytes();
				dlFileSize = this.core.souls.getMainFileSize();
				if (dlFileSize != fileSize) {
					try {
						downloadUrl = new URL(fileUrl);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}

					if (downloadUrl != null) {
						try {
							connection = downloadUrl.openConnection();
							connection.setReadTimeout(timeout);
							connection.setDoInput(true);
							// Resume from the bytes already on disk
							connection.setRequestProperty("Range", "bytes="
									+ fileSize + "-");
							connection.connect();
						} catch (IOException e) {
							e.printStackTrace();
							connection = null;
						}
					}

					// A failure opening the connection or its stream sets error. State 0 then ends
					// the loop directly, skipping the rename check in state 2.
					if (connection != null) {
						try {
							connection.getContentLength();
							inputStream = connection.getInputStream();
							this.core.downloadInput = inputStream;
							// A server that ignores the Range sends the whole file, written from the start.
							if (connection instanceof HttpURLConnection
									&& ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_OK) {
								fileSize = 0L;
							}
							retries = 0;
						} catch (MalformedURLException e) {
							e.printStackTrace();
							error = 1;
						} catch (IOException e) {
							e.printStackTrace();
							error = 1;
						}
					} else {
						error = 1;
					}

					if (error == 0) {
						try {
							String tmpPath = this.core.souls.getObbPath();
							// The temporary file is the final path plus .tmp, and state 2 renames
							// it over the final path.
							if (tmpPath != null && tmpPath != "") {
								tmpPath = tmpPath + ".tmp";
							}

							File tmpFile = new File(tmpPath);
							// Mode rws writes both content and metadata through to storage on
							// every update.
							file = new RandomAccessFile(tmpFile, "rws");
							// The seek offset matches where the answer starts, e.g. 1000 bytes on
							// disk gives "bytes=1000-" and seek(1000).
							if (fileSize != 0L) {
								file.seek(fileSize);
							}
						} catch (Exception e) {
							e.printStackTrace();
							error = 1;
						}
					}

					if (error == 0) {
						state = 1;
						elapsedTime = now;
					} else {
						finished = 1;
						elapsedTime = now;
					}
					continue;
				}

				state = 2;
				elapsedTime = now;
				continue;
			}
			case 1:
				// A stop request from the renderer goes to state 2, which renames the file only if
				// it is already complete.
				if (this.core.downloadStopRequested) {
					state = 2;
					elapsedTime = now;
					continue;
				}

				bytesRead = 0;

				try {
					// An exception or the end of the stream raises retries. A zero return neither
					// resets nor raises it.
					bytesRead = inputStream.read(this.core.connectionBuffer, 0, 262144);
					if (bytesRead > 0) {
						errorCounter = 0;
						retries = 0;
					} else if (bytesRead < 0) {
						++retries;
					}
				} catch (IOException e) {
					e.printStackTrace();
					bytesRead = -1;
					++retries;
				}

				error = 0;
				// fileSize counts the bytes on disk so far. The new total is passed to native1977
				// after each synced write.
				if (bytesRead > 0) {
					fileSize += bytesRead;

					try {
						file.write(this.core.connectionBuffer, 0, bytesRead);
						file.getFD().sync();
						NativeCalls.native1977(fileSize);
					} catch (Exception e) {
						e.printStackTrace();
						error = 1;
					}
				}

				// An exact match with the expected size ends the copy in state 2, which then
				// checks the file's length on disk.
				if (fileSize == dlFileSize) {
					state = 2;
					elapsedTime = now;
					continue;
				}

				// Three failed reads in a row (retries 3) start a reconnect through state 3.
				// errorCounter counts these runs and resets on any read that returns data. So runs
				// 1 to 3 reconnect, and the fourth without data in between gives up in state 2.
				if (retries > 2) {
					++errorCounter;
					if (errorCounter < 4) {
						state = 3;
						elapsedTime = now;
					} else {
						state = 2;
						elapsedTime = now;
					}
				} else if (error != 0) {
					// A failed write, when no retry limit has been reached, ends in state 2.
					state = 2;
					elapsedTime = now;
				} else {
					elapsedTime = now;
				}
				continue;
			case 2:
				// The file is closed first so that its length on disk is final before it is
				// measured.
				if (file != null) {
					try {
						file.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

					file = null;
				}

				String obbPath = this.core.souls.getObbPath();
				if (obbPath != null && obbPath != "") {
					obbPath = obbPath + ".tmp";
				}

				File obbFile = new File(obbPath);
				long tmpLength = obbFile.length();
				// A complete temporary file replaces the final one
				if (tmpLength == dlFileSize) {
					obbPath = this.core.souls.getObbPath();
					obbFile = new File(obbPath);
					if (obbFile.exists()) {
						// The old final file is deleted first, because File.renameTo does not
						// reliably replace an existing target.
						obbFile.delete();
					}

					if (obbPath != null && obbPath != "") {
						obbPath = obbPath + ".tmp";
					}

					File partialFile = new File(obbPath);
					partialFile.renameTo(obbFile);
					result = 0;
				}

				elapsedTime = now;
				finished = 1;
				break;
			case 3:
				// State 3 drops the old stream and file and repeats the setup of state 0. It
				// re-reads the resume point from getDownloadedBytes rather than using the local
				// count.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				try {
					file.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				file = null;
				String retryUrl = this.core.souls.getMainFileName();
				fileSize = this.core.souls.getDownloadedBytes();
				dlFileSize = this.core.souls.getMainFileSize();
				downloadUrl = null;

				try {
					downloadUrl = new URL(retryUrl);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

				if (downloadUrl != null) {
					try {
						connection = downloadUrl.openConnection();
						connection.setReadTimeout(timeout);
						connection.setDoInput(true);
						connection.setRequestProperty("Range", "bytes="
								+ fileSize + "-");
						connection.connect();
					} catch (IOException e) {
						e.printStackTrace();
						connection = null;
					}
				}

				inputStream = null;
				if (connection != null) {
					try {
						connection.getContentLength();
						inputStream = connection.getInputStream();
						this.core.downloadInput = inputStream;
						if (connection instanceof HttpURLConnection
								&& ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_OK) {
							fileSize = 0L;
						}
						retries = 0;
						error = 0;
					} catch (MalformedURLException e) {
						e.printStackTrace();
						error = 1;
					} catch (IOException e) {
						e.printStackTrace();
						error = 1;
					}
				} else {
					error = 1;
				}

				if (error == 0) {
					try {
						String tmpPath = this.core.souls.getObbPath();
						if (tmpPath != null && tmpPath != "") {
							tmpPath = tmpPath + ".tmp";
						}

						File tmpFile = new File(tmpPath);
						file = new RandomAccessFile(tmpFile, "rws");
						if (fileSize != 0L) {
							file.seek(fileSize);
						}
					} catch (Exception e) {
						e.printStackTrace();
						error = 1;
					}
				}

				// Unlike state 0, a failed reconnect goes through state 2, so a complete file on
				// disk is still renamed.
				if (error == 0) {
					state = 1;
					elapsedTime = now;
				} else {
					state = 2;
					elapsedTime = now;
				}
				break;
			default:
				elapsedTime = now;
			}
		}

		// Closes whatever the last state left open. State 2 closes the file but not the stream.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (file != null) {
			try {
				file.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The buffers are dropped and command 10 is sent with result before downloadRunning is
		// cleared.
		this.core.connectionBuffer = null;
		this.core.ipAddress = null;
		this.core.dispatchCommand(10, result, 0, 0);
		this.core.downloadRunning = false;
	}
}
