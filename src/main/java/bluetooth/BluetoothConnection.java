/*
 * Wraps one RFCOMM socket to a remote device as a StreamHandle. The constructor resolves the
 * device from its address and an optional close delay; connect must succeed before either stream
 * opens, since both throw IOException while socket is null. close flushes, waits the delay, closes
 * and clears the socket, so connect can run again.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.stream.StreamHandle;

import survey.validation.AnswerValidator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.UUID;

/**
 * A bluetooth connection. Abstracts the underlying bluetooth socket.
 */
public class BluetoothConnection implements StreamHandle {

	public BluetoothSocket socket = null;
	public BluetoothAdapter adapter = null;
	public BluetoothDevice device = null;

	public long closeDelay;

	public BluetoothConnection(BluetoothAdapter adapter, String mac, Hashtable custom) {
		this.adapter = adapter;
		this.device = adapter.getRemoteDevice(mac);

		if(custom != null) {
			try {
				custom.containsKey("closeDelay");
				// A closeDelay that is not a Long throws ClassCastException, which is swallowed,
				// so the default applies.
				Long dur = (Long) custom.get("closeDelay");

				if (dur != null) {
					closeDelay = dur;
					return;
				}
			}
			catch (Exception e) {
			}
		}

		// Reached when custom is null, lacks closeDelay, or holds the wrong type: 2000 ms.
		closeDelay = 2000L;
	}

	public void connect() throws IOException {
		BluetoothDevice d = device;
		BluetoothSocket s = null;

		AnswerValidator.pause(500);

		try {
			try {
				// The insecure socket is tried first; only if creating it throws is the secure one
				// made.
				s = d.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			} catch (Exception e) {
				s = d.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			}
		} catch (Exception e) {
			throw new IOException();
		}

		if (s != null) {

			// Discovery is cancelled before connecting, since an active scan slows a connection.
			adapter.cancelDiscovery();

			try {
				s.connect();
			} catch (IOException eee) {
				try {
					s.close();
				} catch (IOException eeee) {
					throw new IOException();
				}
				// The socket is closed and the original error rethrown; a failing close replaces
				// it with a bare IOException.
				throw eee;
			}
		}

	    socket = s;
	}

	@Override
	public OutputStream openOutputStream() throws IOException {

		if (socket != null) {
			return socket.getOutputStream();
		}

		throw new IOException("No socket connection. OutputStream is null");
	}

	@Override
	public InputStream openInputStream() throws IOException {
		if (socket != null) {
			return socket.getInputStream();
		}
		throw new IOException("No socket connection. InputStream is null");
	}

	@Override
	public void close() throws IOException {
		try {
			if (socket != null) {
				try {
					socket.getOutputStream().flush();
					AnswerValidator.pause(closeDelay);
				} finally {
					socket.close();
				}
			}
		} catch (IOException e) {
			throw e;
		} finally {
			// Cleared even when flush or close throws, so the streams cannot be reopened on that
			// socket.
			socket = null;
		}
	}
}
