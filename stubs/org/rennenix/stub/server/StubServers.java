/*
 * Entry point of the stand-in servers that replace the app's servers, which can't be had here:
 * the company SIP server's web API and WebSocket (CompanyServer, MessageSocketServer) on
 * 127.0.0.1:80, the center server (CenterServer) and the market hosts (MarketServer) on
 * 127.0.0.1:443, the voice message file storage (FileStorage) on the OSS host names, port 80, and
 * the SMS gateway (SmsGateway). start() runs them all in this process and sets what a run needs:
 * jdk.net.hosts.file (the app's host names → 127.0.0.1), the trust store for the https hosts, and
 * priv.center.public_key (the center's key, read by CenterServerCryptorKey). The company server's
 * address, 127.0.0.1, reaches the app through the center's replies (pref sip_server_ip).
 *
 * jdk.net.hosts.file is read once, when java.net.InetAddress is first used: a JVM that may resolve
 * a name before start() should be launched with -Djdk.net.hosts.file=<file>; start() then writes
 * that file.
 */
package org.rennenix.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.abstractj.kalium.encoders.Encoder;
import org.abstractj.kalium.keys.KeyPair;

public final class StubServers {

	/** The company server's address, handed to the app by the center. */
	public static final String SIP_SERVER_IP = "127.0.0.1";
	/** The system property CenterServerCryptorKey reads the center's public key from. */
	public static final String CENTER_KEY_PROPERTY = "priv.center.public_key";
	/** Where the files (hosts file, certificates, SMS outbox) go; default java.io.tmpdir/priv-stub-servers. */
	public static final String DIR_PROPERTY = "priv.stub.dir";
	private static final String CENTER_PRIVATE_PROPERTY = "priv.stub.center.private_key";
	private static final String COMPANY_NAME = "Company Server";
	private static final int HTTP_PORT = 80;
	private static final int HTTPS_PORT = 443;
	private static final List<String> HTTPS_HOSTS = Arrays.asList("center.example", MarketServer.HOST,
			MarketServer.UPDATE_HOST, MarketServer.CRASH_HOST);

	private static StubServers sRunning;

	private final File mDir;
	private final File mHostsFile;
	private final SmsGateway mSms;
	private final FileStorage mStorage;
	private final CompanyServer mCompany;
	private final CenterServer mCenter;
	private final MarketServer mMarket;
	private final TlsSetup mTls;
	private final ExecutorService mExecutor;
	private HttpServer mHttp;
	private HttpsServer mHttps;
	private MessageSocketServer mSocket;
	private PortFront mFront;

	/** Starts every stand-in (once; a second call returns the running set). */
	public static synchronized StubServers start() throws IOException {
		if (sRunning == null) {
			StubServers s = new StubServers();
			try {
				s.open();
			} catch (IOException | RuntimeException e) {
				s.close();
				throw e;
			}
			sRunning = s;
		}
		return sRunning;
	}

	/** Stops them; their state is gone, the next start() begins empty. */
	public static synchronized void stop() {
		if (sRunning != null) {
			sRunning.close();
			sRunning = null;
		}
	}

	/** The running set, or null. */
	public static synchronized StubServers get() {
		return sRunning;
	}

	private StubServers() throws IOException {
		mDir = new File(System.getProperty(DIR_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "priv-stub-servers").getPath()));
		mDir.mkdirs();
		String hosts = System.getProperty("jdk.net.hosts.file");
		mHostsFile = hosts != null ? new File(hosts) : new File(mDir, "hosts");
		writeHostsFile();
		if (hosts == null) {
			System.setProperty("jdk.net.hosts.file", mHostsFile.getAbsolutePath());
		}
		try {
			mTls = new TlsSetup(mDir, HTTPS_HOSTS);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		mSms = new SmsGateway(new File(mDir, "sms.txt"));
		mStorage = new FileStorage();
		mCompany = new CompanyServer(SIP_SERVER_IP, COMPANY_NAME, mSms, mStorage, mTls);
		mCenter = new CenterServer(centerKeyPair());
		mCenter.addServer(mCompany);
		mMarket = new MarketServer();
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-servers");
			t.setDaemon(true);
			return t;
		});
	}

	private void open() throws IOException {
		System.setProperty(CENTER_KEY_PROPERTY, mCenter.publicKeyHex());
		System.setProperty("javax.net.ssl.trustStore", mTls.trustStore().getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", TlsSetup.PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		try {
			SSLContext client = mTls.clientContext();
			SSLContext.setDefault(client);
			HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

			mHttp = HttpServer.create(new InetSocketAddress(loopback, 0), 100);
			mHttp.createContext("/", this::serveHttp);
			mHttp.setExecutor(mExecutor);
			mHttp.start();

			mHttps = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 100);
			mHttps.setHttpsConfigurator(new HttpsConfigurator(mTls.serverContext()));
			mHttps.createContext("/", this::serveHttps);
			mHttps.setExecutor(mExecutor);
			mHttps.start();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}

		int socketPort = freePort(loopback);
		mSocket = new MessageSocketServer(new InetSocketAddress(loopback, socketPort), mCompany);
		mSocket.start();
		mCompany.setSocket(mSocket);
		waitForPort(loopback, socketPort);

		mFront = new PortFront(loopback, HTTP_PORT, mHttp.getAddress().getPort(), socketPort);
		checkHostsResolve();
	}

	private void close() {
		if (mFront != null) {
			mFront.stop();
		}
		if (mSocket != null) {
			try {
				mSocket.stop(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (mHttps != null) {
			mHttps.stop(0);
		}
		if (mHttp != null) {
			mHttp.stop(0);
		}
		mExecutor.shutdownNow();
	}

	// ---------------------------------------------------------------- what tests and the run use

	/** The company SIP server's web API and state (users, codes, messages, version...). */
	public CompanyServer company() {
		return mCompany;
	}

	public CenterServer center() {
		return mCenter;
	}

	public MarketServer market() {
		return mMarket;
	}

	public FileStorage storage() {
		return mStorage;
	}

	/** The SMS codes the company server sent. */
	public SmsGateway sms() {
		return mSms;
	}

	public File hostsFile() {
		return mHostsFile;
	}

	public File trustStore() {
		return mTls.trustStore();
	}

	/**
	 * The SIP stand-in's {ca, crt, key} PEM files: its certificate, signed by the CA that /v4/getkey
	 * hands out, its key, and that CA (SipStandInServer.start's tls).
	 */
	public File[] sipServerFiles() {
		return mTls.sipServerFiles();
	}

	/** WebSocket clients whose "version" header is below this get {"r":"old"}. */
	public void setMinClientVersion(int versionCode) {
		mSocket.setMinVersion(versionCode);
	}

	/** Runs the stand-ins until the process is killed. */
	public static void main(String[] args) throws Exception {
		StubServers s = start();
		System.out.println("stand-in servers running");
		System.out.println("  company server   http://" + SIP_SERVER_IP + "/ and ws://" + SIP_SERVER_IP
				+ "  name \"" + s.company().name() + "\"  registration number " + s.company().regNumber());
		System.out.println("  center server    https://center.example/  key " + s.center().publicKeyHex());
		System.out.println("  market hosts     https://" + MarketServer.UPDATE_HOST + "/, http(s)://" + MarketServer.HOST
				+ "/, https://" + MarketServer.CRASH_HOST + "/");
		System.out.println("  file storage     http://" + FileStorage.BUCKET + "." + FileStorage.HOST + "/");
		System.out.println("  SMS outbox       " + s.sms().outbox());
		System.out.println("  app JVM options  -Djdk.net.hosts.file=" + s.hostsFile() + " -Djavax.net.ssl.trustStore="
				+ s.trustStore() + " -Djavax.net.ssl.trustStorePassword=" + TlsSetup.PASSWORD
				+ " -Djavax.net.ssl.trustStoreType=PKCS12 -D" + CENTER_KEY_PROPERTY + "=" + s.center().publicKeyHex());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- internals

	private void serveHttp(HttpExchange ex) throws IOException {
		try {
			String host = HttpKit.host(ex);
			if (FileStorage.servesHost(host)) {
				mStorage.handle(ex);
			} else if (host.equals(MarketServer.HOST) || host.equals(MarketServer.UPDATE_HOST)) {
				mMarket.handle(ex);
			} else {
				mCompany.handle(ex);
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			ex.close();
		}
	}

	private void serveHttps(HttpExchange ex) throws IOException {
		try {
			String host = HttpKit.host(ex);
			if (host.equals("center.example")) {
				mCenter.handle(ex);
			} else if (HTTPS_HOSTS.contains(host)) {
				mMarket.handle(ex);
			} else {
				HttpKit.sendJson(ex, 404, "{}");
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			ex.close();
		}
	}

	/** The center's key pair lives for the whole JVM, since the app reads its public half once. */
	private static KeyPair centerKeyPair() {
		String secret = System.getProperty(CENTER_PRIVATE_PROPERTY);
		if (secret != null) {
			return new KeyPair(secret, Encoder.HEX);
		}
		KeyPair pair = new KeyPair();
		System.setProperty(CENTER_PRIVATE_PROPERTY, Encoder.HEX.encode(pair.getPrivateKey().toBytes()));
		return pair;
	}

	private void writeHostsFile() throws IOException {
		StringBuilder sb = new StringBuilder("127.0.0.1 localhost");
		String name = localHostName();
		if (name != null) {
			sb.append(' ').append(name);
		}
		for (String host : HTTPS_HOSTS) {
			sb.append(' ').append(host);
		}
		sb.append(' ').append(FileStorage.HOST).append(' ').append(FileStorage.BUCKET).append('.').append(FileStorage.HOST);
		sb.append("\n::1 localhost\n");
		if (mHostsFile.getParentFile() != null) {
			mHostsFile.getParentFile().mkdirs();
		}
		Files.write(mHostsFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String localHostName() {
		try {
			String name = new String(Files.readAllBytes(new File("/etc/hostname").toPath()), StandardCharsets.UTF_8).trim();
			if (!name.isEmpty()) {
				return name;
			}
		} catch (IOException e) {
			// no such file
		}
		return System.getenv("HOSTNAME");
	}

	private static void checkHostsResolve() {
		try {
			if (!InetAddress.getByName("center.example").isLoopbackAddress()) {
				throw new IOException("center.example does not resolve to 127.0.0.1");
			}
		} catch (IOException e) {
			System.err.println("stand-in servers: the host names don't reach them (" + e.getMessage()
					+ "); start the JVM with -Djdk.net.hosts.file=<file> and call start() again");
		}
	}

	private static int freePort(InetAddress address) throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, address)) {
			return s.getLocalPort();
		}
	}

	private static void waitForPort(InetAddress address, int port) throws IOException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			try (Socket s = new Socket(address, port)) {
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw new IOException(ie);
				}
			}
		}
	}
}
