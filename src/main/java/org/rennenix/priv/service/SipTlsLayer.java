package org.rennenix.priv.service;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import gov.nist.core.net.NetworkLayer;
import gov.nist.javax.sip.SipStackImpl;

/**
 * The sockets of one JAIN-SIP stack (its property gov.nist.javax.sip.NETWORK_LAYER, see
 * configure), with TLS that shows a certificate and key and trusts a CA list, each a PEM file as
 * sign-in fetched them from /v4/getkey. The PEM files are read into key stores in memory; nothing
 * is written. JAIN-SIP's own javax.net.ssl.* stack properties give way to the JVM's system
 * properties of the same names; the properties set here belong to the stack alone.
 */
public class SipTlsLayer implements NetworkLayer {

	private static final String CA_FILE = "org.rennenix.priv.sip.CA_FILE";
	private static final String CERT_FILE = "org.rennenix.priv.sip.CERT_FILE";
	private static final String KEY_FILE = "org.rennenix.priv.sip.KEY_FILE";

	/** How long a connection may take, in milliseconds, as JAIN-SIP's own network layers wait. */
	private static final int CONNECT_TIMEOUT = 8000;
	/** Guards the key inside the in-memory key store only. */
	private static final char[] KEY_PASSWORD = "priv".toCharArray();

	private SSLContext context;

	/**
	 * Sets the properties of a stack whose TLS shows the certificate and key of the PEM files cert
	 * and key and trusts the CAs of the PEM file ca.
	 */
	public static void configure(Properties props, String ca, String cert, String key) {
		props.setProperty("gov.nist.javax.sip.NETWORK_LAYER", SipTlsLayer.class.getName());
		props.setProperty(CA_FILE, ca);
		props.setProperty(CERT_FILE, cert);
		props.setProperty(KEY_FILE, key);
		// JAIN-SIP's default suites hold names that today's TLS providers no longer know
		props.setProperty("gov.nist.javax.sip.ENABLED_CIPHER_SUITES", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
	}

	@Override
	public void setSipStack(SipStackImpl stack) {
		Properties props = stack.getConfigurationProperties();
		try {
			CertificateFactory x509 = CertificateFactory.getInstance("X.509");
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			trusted.load(null, null);
			InputStream in = new FileInputStream(props.getProperty(CA_FILE));
			try {
				for (Certificate ca : x509.generateCertificates(in)) {
					trusted.setCertificateEntry("ca" + trusted.size(), ca);
				}
			} finally {
				in.close();
			}
			Certificate cert;
			in = new FileInputStream(props.getProperty(CERT_FILE));
			try {
				cert = x509.generateCertificate(in);
			} finally {
				in.close();
			}
			String pem = new String(readAll(props.getProperty(KEY_FILE)), "US-ASCII");
			byte[] der = Base64.decode(pem.replaceAll("-----[^-]*-----", ""), Base64.DEFAULT);
			PrivateKey key = KeyFactory.getInstance(cert.getPublicKey().getAlgorithm())
					.generatePrivate(new PKCS8EncodedKeySpec(der));
			KeyStore own = KeyStore.getInstance(KeyStore.getDefaultType());
			own.load(null, null);
			own.setKeyEntry("own", key, KEY_PASSWORD, new Certificate[] { cert });

			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(own, KEY_PASSWORD);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		} catch (Exception e) {
			throw new IllegalStateException("TLS files not usable", e);
		}
	}

	private static byte[] readAll(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	@Override
	public SSLServerSocket createSSLServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException {
		return (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, backlog, bindAddress);
	}

	@Override
	public SSLSocket createSSLSocket(InetAddress address, int port) throws IOException {
		return createSSLSocket(address, port, null);
	}

	@Override
	public SSLSocket createSSLSocket(InetAddress address, int port, InetAddress myAddress) throws IOException {
		SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
		if (myAddress != null) {
			socket.bind(new InetSocketAddress(myAddress, 0));
		}
		socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
		return socket;
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException {
		return new ServerSocket(port, backlog, bindAddress);
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		return createSocket(address, port, null, 0);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress myAddress) throws IOException {
		return createSocket(address, port, myAddress, 0);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress myAddress, int myPort) throws IOException {
		Socket socket = new Socket();
		if (myAddress != null || myPort != 0) {
			socket.bind(new InetSocketAddress(myAddress, myPort));
		}
		socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
		return socket;
	}

	@Override
	public DatagramSocket createDatagramSocket() throws SocketException {
		return new DatagramSocket();
	}

	@Override
	public DatagramSocket createDatagramSocket(int port, InetAddress laddr) throws SocketException {
		return new DatagramSocket(port, laddr);
	}
}
