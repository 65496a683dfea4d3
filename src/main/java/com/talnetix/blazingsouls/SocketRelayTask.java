/*
 * Relays bytes between a TCP socket on port 8080 and the renderer. Incoming data is read into the
 * shared connectionBuffer and handed over through dispatchCommand, and whatever the renderer
 * places in connectionResponse is written back. run is a state machine: state 0 connects to the
 * host named in ipAddress, state 1 exchanges data on each pass, and state 2 ends the loop. The
 * streams and socket are then closed, and command 10 reports 0 or 1.
 */
package com.talnetix.blazingsouls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

final class SocketRelayTask implements Runnable {
	final GameRenderer core;

	SocketRelayTask(GameRenderer renderer) {
		this.core = renderer;
	}

	@Override
	public final void run() {
		// Stays 1 unless command 8 returns 1 during the exchange.
		byte exitStatus = 1;
		// connectionBuffer holds received bytes, connectionResponse holds bytes to send, and
		// ipAddress holds the host name. All three are shared with the renderer.
		this.core.relayRunning = true;
		this.core.connectionBuffer = new byte[262144];
		this.core.connectionResponse = new byte[65536];
		this.core.ipAddress = new byte[512];
		Socket socket = null;
		InputStream input = null;
		OutputStream output = null;
		byte finished = 0;
		int state = 0;
		int bufferedBytes = 0;

		while (finished == 0) {
			try {
				// The 1 ms sleep keeps each pass from spinning while the loop polls the socket.
				Thread.sleep(1L);
			} catch (Exception e) {
				;
			}

			int i;
			switch (state) {
			case 0: // Connect the socket
				this.core.dispatchCommand(11, 0, 0, 0);
				String address;

				// The host name is a zero-terminated byte string
				for (i = 0; this.core.ipAddress[i] != 0; ++i) {
					;
				}

				// The name bytes are copied out and decoded with the platform default charset.
				byte[] addressBytes = new byte[i];

				for (int j = 0; j < i; ++j) {
					addressBytes[j] = this.core.ipAddress[j];
				}

				address = new String(addressBytes);

				try {
					// The Socket constructor connects at once. If it throws, socket or the streams
					// stay null, and the check below treats that as failure.
					socket = new Socket(address, 8080);
					output = socket.getOutputStream();
					input = socket.getInputStream();

				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// A failed connect ends the loop without passing through state 2, so command 5 is
				// not sent and exitStatus stays 1.
				if (socket != null && output != null && input != null) {
					this.core.dispatchCommand(4, 0, 0, 0);
					bufferedBytes = 0;
					state = 1;
				} else {
					finished = 1;
				}
				break;
			case 1: // Read/send data
				if (!this.core.relayStopRequested && !socket.isClosed()
						&& socket.isConnected()) {
					int available = 0;

					try {
						// available() is polled first so the read below only asks for bytes
						// already reported ready.
						available = input.available();
					} catch (IOException e) {
						e.printStackTrace();
						state = 2;
						break;
					}

					if (available != 0 || bufferedBytes != 0
							|| !socket.isClosed() && socket.isConnected()) {
						// At most the free space left in the 256 KiB buffer is read. For example,
						// with 262000 bytes buffered and 500 available, only 144 are read.
						if (bufferedBytes < 262144 && available > 0) {
							if (available > 262144 - bufferedBytes) {
								available = 262144 - bufferedBytes;
							}

							try {
								bufferedBytes += input.read(this.core.connectionBuffer,
										bufferedBytes, available);
							} catch (IOException e) {
								e.printStackTrace();
								state = 2;
								break;
							}
						}

						// bufferedBytes falls by whatever command 6 returns, so the renderer
						// decides how much stays pending. The next read appends after what
						// remains.
						bufferedBytes -= this.core.dispatchCommand(6, bufferedBytes, 65536, 0);
						// A positive result from command 7 is the number of bytes from the start
						// of connectionResponse written to the socket.
						i = this.core.dispatchCommand(7, 0, 0, 0);
						if (i > 0) {
							try {
								output.write(this.core.connectionResponse, 0, i);
							} catch (IOException e) {
								e.printStackTrace();
								state = 2;
								break;
							}
						}

						// If command 8 returns 1, the relay ends with status 0. Otherwise, if
						// command 9 returns 1, it ends with status 1.
						i = this.core.dispatchCommand(8, 0, 0, 0);
						if (i == 1) {
							exitStatus = 0;
							state = 2;
						} else {
							i = this.core.dispatchCommand(9, 0, 0, 0);
							if (i == 1) {
								state = 2;
							}
						}
						break;
					}
					state = 2;
				} else {
					state = 2;
				}
				break;
			case 2: // Disconnect the socket
				this.core.dispatchCommand(5, 0, 0, 0);
				finished = 1;
			}
		}

		// Each close is tried on its own, and any failure is only logged.
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// relayRunning is cleared only after the buffers are dropped and command 10 is sent.
		this.core.connectionResponse = null;
		this.core.connectionBuffer = null;
		this.core.ipAddress = null;
		this.core.dispatchCommand(10, exitStatus, 0, 0);
		this.core.relayRunning = false;
	}
}
