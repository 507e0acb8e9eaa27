/*
 * Stand-in servers: the certificates they need, made at start with the JDK's keytool. One
 * self-signed certificate names every https host the app calls (center.example, market.example,
 * ...); the trust store holding it (and the JDK's CAs) is what a run sets as
 * javax.net.ssl.trustStore. A second,
 * CA certificate signs one client certificate per user, handed out with its key by /v4/getkey
 * (ca, crt, key as Base64 of PEM files), and the SIP stand-in's certificate.
 */
package org.rennenix.stub.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class TlsSetup {

	static final String PASSWORD = "changeit";

	private final File mDir;
	private final File mServerStore;
	private final File mClientStore;
	private final File mTrustStore;
	private final Map<String, String[]> mClientFiles = new ConcurrentHashMap<>();
	private File[] mSipFiles;

	TlsSetup(File dir, List<String> hosts) throws IOException, GeneralSecurityException {
		mDir = dir;
		mServerStore = new File(dir, "server.p12");
		mClientStore = new File(dir, "clients.p12");
		mTrustStore = new File(dir, "truststore.p12");
		String san = "SAN=dns:" + String.join(",dns:", hosts);
		boolean sameHosts = sanMatches(san);
		if (!sameHosts || !mServerStore.isFile() || !load(mServerStore).containsAlias("server")) {
			mServerStore.delete();
			keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=" + hosts.get(0), "-ext", san, "-keystore", mServerStore.getPath());
			mTrustStore.delete();
			mClientStore.delete();
		}
		if (!mTrustStore.isFile()) {
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
			if (cacerts.isFile()) {
				// the JDK's own CAs stay trusted beside the stand-ins' certificate
				KeyStore system = KeyStore.getInstance(cacerts, (char[]) null);
				for (String alias : Collections.list(system.aliases())) {
					if (system.isCertificateEntry(alias)) {
						trust.setCertificateEntry(alias, system.getCertificate(alias));
					}
				}
			}
			trust.setCertificateEntry("stub-servers", load(mServerStore).getCertificate("server"));
			try (OutputStream out = new FileOutputStream(mTrustStore)) {
				trust.store(out, PASSWORD.toCharArray());
			}
		}
		if (!mClientStore.isFile() || !load(mClientStore).containsAlias("ca")) {
			mClientStore.delete();
			keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=stand-in company server CA", "-ext", "bc:c", "-keystore", mClientStore.getPath());
		}
	}

	File trustStore() {
		return mTrustStore;
	}

	SSLContext serverContext() throws IOException, GeneralSecurityException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(mServerStore), PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** A context trusting the stand-ins' certificate, for clients that ignore the properties. */
	SSLContext clientContext() throws IOException, GeneralSecurityException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(load(mTrustStore));
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx;
	}

	/** {ca, crt, key} of phone's client certificate, each the Base64 of a PEM file. */
	synchronized String[] clientFiles(String phone) {
		String[] files = mClientFiles.get(phone);
		if (files != null) {
			return files;
		}
		String[] pems = signed("user-" + phone.replaceAll("[^0-9A-Za-z]", "_"), "CN=" + phone);
		files = new String[] { b64(pems[0]), b64(pems[1]), b64(pems[2]) };
		mClientFiles.put(phone, files);
		return files;
	}

	/**
	 * The SIP stand-in's {ca, crt, key} PEM files: its certificate and key, signed by the CA of
	 * /v4/getkey, and that CA, the one whose clients it accepts.
	 */
	synchronized File[] sipServerFiles() {
		if (mSipFiles == null) {
			String[] pems = signed("sip-server", "CN=stand-in company SIP server");
			File[] files = { new File(mDir, "sip-ca.crt"), new File(mDir, "sip-server.crt"), new File(mDir, "sip-server.key") };
			try {
				for (int i = 0; i < files.length; i++) {
					java.nio.file.Files.write(files[i].toPath(), pems[i].getBytes(StandardCharsets.US_ASCII));
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			mSipFiles = files;
		}
		return mSipFiles;
	}

	/** {ca, crt, key} as PEM of alias, a key whose certificate (named dname) the CA signs; made once. */
	private String[] signed(String alias, String dname) {
		try {
			if (!load(mClientStore).containsAlias(alias)) {
				keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
						"-dname", dname, "-signer", "ca", "-keystore", mClientStore.getPath());
			}
			KeyStore ks = load(mClientStore);
			Key key = ks.getKey(alias, PASSWORD.toCharArray());
			Certificate[] chain = ks.getCertificateChain(alias);
			return new String[] { pem("CERTIFICATE", ks.getCertificate("ca").getEncoded()),
					pem("CERTIFICATE", chain[0].getEncoded()), pem("PRIVATE KEY", key.getEncoded()) };
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean sanMatches(String san) {
		File stamp = new File(mDir, "server.san");
		try {
			return stamp.isFile() && new String(java.nio.file.Files.readAllBytes(stamp.toPath()), StandardCharsets.UTF_8).equals(san);
		} catch (IOException e) {
			return false;
		} finally {
			try {
				java.nio.file.Files.write(stamp.toPath(), san.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
				+ "\n-----END " + type + "-----\n";
	}

	private static String b64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.US_ASCII));
	}

	private static KeyStore load(File file) throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		return ks;
	}

	private static void keytool(String... args) throws IOException {
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		for (String a : args) {
			cmd.add(a);
		}
		cmd.add("-storetype");
		cmd.add("PKCS12");
		cmd.add("-storepass");
		cmd.add(PASSWORD);
		cmd.add("-keypass");
		cmd.add(PASSWORD);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		byte[] log = p.getInputStream().readAllBytes();
		try {
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed: " + new String(log, StandardCharsets.UTF_8));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}
}
