/*
 * Stand-in servers: the company server answers its web API and its WebSocket on one address
 * (http://<ip>/... and ws://<ip>). This front listens on that port, reads each connection's request
 * head, and passes the connection on unchanged to the WebSocket stand-in when it asks for an
 * upgrade, otherwise to the HTTP stand-ins.
 */
package org.rennenix.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class PortFront implements Runnable {

	private final ServerSocket mServer;
	private final int mHttpPort;
	private final int mSocketPort;
	private final Set<Socket> mOpen = ConcurrentHashMap.newKeySet();
	private volatile boolean mRunning = true;

	PortFront(InetAddress address, int port, int httpPort, int socketPort) throws IOException {
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		mServer.bind(new InetSocketAddress(address, port), 100);
		mHttpPort = httpPort;
		mSocketPort = socketPort;
		Thread t = new Thread(this, "stub-front-" + port);
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void run() {
		while (mRunning) {
			try {
				Socket client = mServer.accept();
				Thread t = new Thread(() -> route(client), "stub-front-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (mRunning) {
					e.printStackTrace();
				}
			}
		}
	}

	void stop() {
		mRunning = false;
		try {
			mServer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (Socket s : mOpen) {
			close(s);
		}
	}

	private void route(Socket client) {
		Socket backend = null;
		try {
			mOpen.add(client);
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int b;
			int matched = 0;
			while (matched < 4 && (b = in.read()) >= 0) {
				head.write(b);
				matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
				if (head.size() > 65536) {
					break;
				}
			}
			String text = new String(head.toByteArray(), StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
			boolean upgrade = text.contains("\nupgrade: websocket") || text.contains("\nupgrade:websocket");
			backend = new Socket(InetAddress.getLoopbackAddress(), upgrade ? mSocketPort : mHttpPort);
			mOpen.add(backend);
			OutputStream out = backend.getOutputStream();
			out.write(head.toByteArray());
			out.flush();
			Socket server = backend;
			AtomicInteger running = new AtomicInteger(2);
			Thread back = new Thread(() -> pump(server, client, running), "stub-front-pump");
			back.setDaemon(true);
			back.start();
			pump(client, backend, running);
		} catch (IOException e) {
			close(client);
			if (backend != null) {
				close(backend);
			}
		}
	}

	/** Copies one direction; the second of the pair to end closes both sockets. */
	private void pump(Socket from, Socket to, AtomicInteger running) {
		byte[] buf = new byte[16384];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			int n;
			while ((n = in.read(buf)) >= 0) {
				out.write(buf, 0, n);
				out.flush();
			}
			to.shutdownOutput();
		} catch (IOException e) {
			close(from);
			close(to);
		}
		if (running.decrementAndGet() == 0) {
			close(from);
			close(to);
		}
	}

	private void close(Socket s) {
		mOpen.remove(s);
		try {
			s.close();
		} catch (IOException e) {
			// closed already
		}
	}
}
