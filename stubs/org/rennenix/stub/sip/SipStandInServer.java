/*
 * Stand-in for the SIP server behind the pref sip_server_ip: a small registrar and record-routing
 * proxy on 127.0.0.1 (UDP, and TLS), built on the JAIN-SIP stack. It replaces the vendor's SIP
 * server that the app's accounts register with and place their calls through. Over TLS it shows a
 * certificate that the CA of the company stand-in's /v4/getkey signed, and accepts only clients
 * whose certificate that CA signed.
 *
 * REGISTER is challenged with Digest (MD5) against the passwords given to addUser: the user is the
 * phone number, the password what the account stores as its password (SipProfile.data). An INVITE
 * goes to the contact the callee registered (404 when the number is unknown, 480 when it is known
 * but not registered); CANCEL follows it; ACK, BYE and other in-dialog requests come back through
 * here by the Record-Route this proxy adds.
 *
 * Use: new SipStandInServer().start(port) (0 picks a free port; the port is returned), or
 * start(5060, 5061, StubServers.start().sipServerFiles()) with TLS; addAccount or addUser, stop().
 * From a shell: java ... org.rennenix.stub.sip.SipStandInServer PORT [phone:auth ...] (auth as
 * /v4/getkey hands it out).
 */
package org.rennenix.stub.sip;

import java.io.File;
import java.net.DatagramSocket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionState;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.rennenix.priv.service.SipTlsLayer;
import org.rennenix.priv.utils.MixunCodec;

public class SipStandInServer implements SipListener {

	public static final String HOST = "127.0.0.1";
	public static final String REALM = "priv-standin";

	private static final int DEFAULT_EXPIRES = 3600;
	private static final AtomicInteger STACK_COUNT = new AtomicInteger();

	private static class Binding {
		final SipURI contact;
		final long expiresAt;

		Binding(SipURI contact, long expiresAt) {
			this.contact = contact;
			this.expiresAt = expiresAt;
		}
	}

	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private final Map<String, Binding> bindings = new ConcurrentHashMap<String, Binding>();
	private final Map<String, Boolean> nonces = new ConcurrentHashMap<String, Boolean>();
	/** Forwarded INVITEs by the branch of the caller's Via, so a CANCEL finds its INVITE. */
	private final Map<String, ServerTransaction> invites = new ConcurrentHashMap<String, ServerTransaction>();
	/** The certificate of the last TLS client, by the method of its request. */
	private final Map<String, Certificate> tlsClients = new ConcurrentHashMap<String, Certificate>();
	private final SecureRandom random = new SecureRandom();

	private SipStack stack;
	private SipProvider provider;
	private AddressFactory addressFactory;
	private HeaderFactory headerFactory;
	private MessageFactory messageFactory;
	private int port;
	private int tlsPort = -1;

	/**
	 * Listens on 127.0.0.1:port (UDP); 0 picks a free port. Returns the port.
	 */
	public synchronized int start(int port) throws Exception {
		return start(port, -1, null);
	}

	/**
	 * Listens on 127.0.0.1:port (UDP; 0 picks a free port) and, given tls, the {ca, crt, key} PEM
	 * files of StubServers.sipServerFiles(), on 127.0.0.1:tlsPort (TLS) with the certificate crt,
	 * for clients whose certificate ca signed. Returns the UDP port.
	 */
	public synchronized int start(int port, int tlsPort, File[] tls) throws Exception {
		if (stack != null) {
			return this.port;
		}
		if (port == 0) {
			DatagramSocket probe = new DatagramSocket(0);
			port = probe.getLocalPort();
			probe.close();
		}
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		Properties props = new Properties();
		props.setProperty("javax.sip.STACK_NAME", "SipStandInServer-" + STACK_COUNT.incrementAndGet());
		props.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
		props.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		if (tls != null) {
			SipTlsLayer.configure(props, tls[0].getPath(), tls[1].getPath(), tls[2].getPath());
			props.setProperty("gov.nist.javax.sip.TLS_CLIENT_AUTH_TYPE", "Enabled");
		}
		stack = factory.createSipStack(props);
		addressFactory = factory.createAddressFactory();
		headerFactory = factory.createHeaderFactory();
		messageFactory = factory.createMessageFactory();
		ListeningPoint lp = stack.createListeningPoint(HOST, port, ListeningPoint.UDP);
		provider = stack.createSipProvider(lp);
		if (tls != null) {
			provider.addListeningPoint(stack.createListeningPoint(HOST, tlsPort, ListeningPoint.TLS));
		}
		provider.addSipListener(this);
		stack.start();
		this.port = port;
		this.tlsPort = tls != null ? tlsPort : -1;
		log("listening on " + HOST + ":" + port + (tls != null ? " and TLS " + HOST + ":" + tlsPort : ""));
		return port;
	}

	public synchronized void stop() {
		if (stack == null) {
			return;
		}
		stack.stop();
		stack = null;
		provider = null;
		bindings.clear();
		invites.clear();
		log("stopped");
	}

	public int getPort() {
		return port;
	}

	/**
	 * Lets user register with password (the digest password the phone uses).
	 */
	public void addUser(String user, String password) {
		passwords.put(user, password);
	}

	/**
	 * Lets phone register with the SIP password auth the web API handed out (/v4/getkey): the
	 * phone's account keeps toSHAString64(toSHAString64(auth) + phone) as its digest password
	 * (AccountUtil.createAccount), so that is what is checked.
	 */
	public void addAccount(String phone, String auth) {
		addUser(phone, MixunCodec.toSHAString64(MixunCodec.toSHAString64(auth, null) + phone, null));
	}

	public boolean isRegistered(String user) {
		return lookup(user) != null;
	}

	/**
	 * The contact user registered, e.g. sip:1234@127.0.0.1:5071, or null.
	 */
	public String getContact(String user) {
		Binding b = lookup(user);
		return b == null ? null : b.contact.toString();
	}

	/**
	 * The certificate the client showed over TLS with the last request of method (REGISTER,
	 * INVITE...) that came over TLS, or null.
	 */
	public Certificate getTlsClientCertificate(String method) {
		return tlsClients.get(method);
	}

	private Binding lookup(String user) {
		if (user == null) {
			return null;
		}
		Binding b = bindings.get(user);
		if (b != null && b.expiresAt < System.currentTimeMillis()) {
			bindings.remove(user);
			return null;
		}
		return b;
	}

	// ---- requests

	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		String method = request.getMethod();
		try {
			if (Request.REGISTER.equals(method)) {
				register(serverTransaction(event));
			} else if (Request.CANCEL.equals(method)) {
				cancel(event);
			} else if (Request.ACK.equals(method)) {
				if (request.getHeader(RouteHeader.NAME) != null) {
					forwardStateless(request, null);
				}
			} else if (isInDialog(request)) {
				forwardStateless(request, null);
			} else if (Request.INVITE.equals(method)) {
				invite(event);
			} else {
				String user = ((SipURI) request.getRequestURI()).getUser();
				if (user == null) {
					provider.sendResponse(messageFactory.createResponse(
							Request.OPTIONS.equals(method) ? Response.OK : Response.METHOD_NOT_ALLOWED, request));
					return;
				}
				Binding b = lookup(user);
				if (b == null) {
					provider.sendResponse(messageFactory.createResponse(unreachableStatus(user), request));
				} else {
					forwardStateless(request, b.contact);
				}
			}
		} catch (Exception e) {
			log("request " + method + " failed: " + e);
		}
	}

	private boolean isInDialog(Request request) {
		return ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() != null;
	}

	private int unreachableStatus(String user) {
		return passwords.containsKey(user) ? Response.TEMPORARILY_UNAVAILABLE : Response.NOT_FOUND;
	}

	private void register(ServerTransaction st) throws Exception {
		Request request = st.getRequest();
		ToHeader to = (ToHeader) request.getHeader(ToHeader.NAME);
		String user = ((SipURI) to.getAddress().getURI()).getUser();
		String password = user == null ? null : passwords.get(user);
		if (password == null) {
			st.sendResponse(messageFactory.createResponse(Response.FORBIDDEN, request));
			return;
		}
		AuthorizationHeader auth = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
		if (auth == null || auth.getNonce() == null || !nonces.containsKey(auth.getNonce())) {
			Response challenge = messageFactory.createResponse(Response.UNAUTHORIZED, request);
			WWWAuthenticateHeader www = headerFactory.createWWWAuthenticateHeader("Digest");
			String nonce = newToken();
			nonces.put(nonce, Boolean.TRUE);
			www.setRealm(REALM);
			www.setNonce(nonce);
			www.setAlgorithm("MD5");
			challenge.addHeader(www);
			st.sendResponse(challenge);
			return;
		}
		if (!user.equals(auth.getUsername()) || !digestMatches(auth, request.getMethod(), password)) {
			log("REGISTER " + user + ": wrong credentials");
			st.sendResponse(messageFactory.createResponse(Response.FORBIDDEN, request));
			return;
		}

		int expires = DEFAULT_EXPIRES;
		ExpiresHeader expiresHeader = request.getExpires();
		if (expiresHeader != null) {
			expires = expiresHeader.getExpires();
		}
		ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
		if (contact != null && contact.getExpires() >= 0) {
			expires = contact.getExpires();
		}
		Response ok = messageFactory.createResponse(Response.OK, request);
		if (contact == null || contact.isWildCard() || expires == 0) {
			bindings.remove(user);
			log("unregistered " + user);
		} else {
			SipURI uri = (SipURI) contact.getAddress().getURI().clone();
			bindings.put(user, new Binding(uri, System.currentTimeMillis() + expires * 1000L));
			ContactHeader bound = (ContactHeader) contact.clone();
			bound.setExpires(expires);
			ok.addHeader(bound);
			ok.addHeader(headerFactory.createExpiresHeader(expires));
			log("registered " + user + " at " + uri);
		}
		st.sendResponse(ok);
	}

	private void invite(RequestEvent event) throws Exception {
		Request request = event.getRequest();
		ServerTransaction st = serverTransaction(event);
		String user = ((SipURI) request.getRequestURI()).getUser();
		Binding b = lookup(user);
		if (b == null) {
			log("INVITE " + user + ": not registered");
			st.sendResponse(messageFactory.createResponse(unreachableStatus(user), request));
			return;
		}
		st.sendResponse(messageFactory.createResponse(Response.TRYING, request));

		Request forward = prepareForward(request, b.contact);
		if (forward == null) {
			st.sendResponse(messageFactory.createResponse(Response.TOO_MANY_HOPS, request));
			return;
		}
		// A Record-Route for each side; the top one faces the callee
		String in = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport();
		String out = transportOf(b.contact);
		forward.addFirst(recordRoute(in));
		if (!out.equalsIgnoreCase(in)) {
			forward.addFirst(recordRoute(out));
		}
		forward.addFirst(headerFactory.createViaHeader(HOST, portOf(out), out, newBranch()));
		ClientTransaction ct = provider.getNewClientTransaction(forward);
		ct.setApplicationData(st);
		st.setApplicationData(ct);
		invites.put(callerBranch(request), st);
		ct.sendRequest();
		log("INVITE " + user + " -> " + b.contact);
	}

	private RecordRouteHeader recordRoute(String transport) throws Exception {
		SipURI rr = addressFactory.createSipURI(null, HOST);
		rr.setPort(portOf(transport));
		if (ListeningPoint.TLS.equalsIgnoreCase(transport)) {
			rr.setTransportParam("tls");
		}
		rr.setLrParam();
		return headerFactory.createRecordRouteHeader(addressFactory.createAddress(rr));
	}

	/** TLS when uri asks for it, else UDP. */
	private static String transportOf(SipURI uri) {
		return "tls".equalsIgnoreCase(uri.getTransportParam()) ? ListeningPoint.TLS : ListeningPoint.UDP;
	}

	/** This proxy's port for transport. */
	private int portOf(String transport) {
		return ListeningPoint.TLS.equalsIgnoreCase(transport) ? tlsPort : port;
	}

	private void cancel(RequestEvent event) throws Exception {
		Request request = event.getRequest();
		ServerTransaction cancelTx = event.getServerTransaction();
		if (cancelTx == null) {
			cancelTx = provider.getNewServerTransaction(request);
		}
		ServerTransaction inviteTx = invites.get(callerBranch(request));
		if (inviteTx == null || !(inviteTx.getApplicationData() instanceof ClientTransaction)) {
			cancelTx.sendResponse(messageFactory.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request));
			return;
		}
		cancelTx.sendResponse(messageFactory.createResponse(Response.OK, request));
		ClientTransaction forwarded = (ClientTransaction) inviteTx.getApplicationData();
		if (forwarded.getState() == TransactionState.PROCEEDING || forwarded.getState() == TransactionState.CALLING) {
			provider.getNewClientTransaction(forwarded.createCancel()).sendRequest();
		}
	}

	/**
	 * Forwards a request without keeping a transaction: to target when given, else by the next
	 * Route or the Request-URI, once this proxy's own Route is taken off.
	 */
	private void forwardStateless(Request request, SipURI target) throws Exception {
		Request forward = prepareForward(request, target);
		if (forward == null) {
			if (!Request.ACK.equals(request.getMethod())) {
				provider.sendResponse(messageFactory.createResponse(Response.TOO_MANY_HOPS, request));
			}
			return;
		}
		ViaHeader top = (ViaHeader) request.getHeader(ViaHeader.NAME);
		RouteHeader route = (RouteHeader) forward.getHeader(RouteHeader.NAME);
		String transport = transportOf((SipURI) (route != null ? route.getAddress().getURI() : forward.getRequestURI()));
		forward.addFirst(headerFactory.createViaHeader(HOST, portOf(transport), transport,
				"z9hG4bK" + md5(top.getBranch() + request.getMethod() + port)));
		provider.sendRequest(forward);
	}

	/**
	 * A copy of request to send on: this proxy's Routes removed, Max-Forwards lowered, and the
	 * Request-URI set to target when given. null when Max-Forwards ran out.
	 */
	private Request prepareForward(Request request, SipURI target) throws Exception {
		Request forward = (Request) request.clone();
		if (target != null) {
			forward.setRequestURI((SipURI) target.clone());
		}
		RouteHeader route;
		while ((route = (RouteHeader) forward.getHeader(RouteHeader.NAME)) != null && isMe(route.getAddress())) {
			forward.removeFirst(RouteHeader.NAME);
		}
		MaxForwardsHeader mf = (MaxForwardsHeader) forward.getHeader(MaxForwardsHeader.NAME);
		if (mf == null) {
			forward.addHeader(headerFactory.createMaxForwardsHeader(70));
		} else if (mf.getMaxForwards() <= 0) {
			return null;
		} else {
			mf.decrementMaxForwards();
		}
		return forward;
	}

	private boolean isMe(Address address) {
		if (!(address.getURI() instanceof SipURI)) {
			return false;
		}
		SipURI uri = (SipURI) address.getURI();
		int p = uri.getPort() < 0 ? 5060 : uri.getPort();
		return HOST.equals(uri.getHost()) && (p == port || p == tlsPort);
	}

	// ---- responses

	@Override
	public void processResponse(ResponseEvent event) {
		Response response = (Response) event.getResponse().clone();
		ClientTransaction ct = event.getClientTransaction();
		try {
			response.removeFirst(ViaHeader.NAME);
			if (response.getHeader(ViaHeader.NAME) == null) {
				return;
			}
			if (ct != null && ct.getApplicationData() instanceof ServerTransaction) {
				if (response.getStatusCode() == Response.TRYING) {
					return;
				}
				ServerTransaction st = (ServerTransaction) ct.getApplicationData();
				if (response.getStatusCode() >= 200) {
					invites.remove(callerBranch(st.getRequest()));
				}
				if (st.getState() != TransactionState.TERMINATED) {
					st.sendResponse(response);
					return;
				}
			}
			provider.sendResponse(response);
		} catch (Exception e) {
			log("response " + response.getStatusCode() + " not forwarded: " + e);
		}
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
		if (event.isServerTransaction()) {
			return;
		}
		ClientTransaction ct = event.getClientTransaction();
		if (ct != null && ct.getApplicationData() instanceof ServerTransaction) {
			ServerTransaction st = (ServerTransaction) ct.getApplicationData();
			invites.remove(callerBranch(st.getRequest()));
			try {
				st.sendResponse(messageFactory.createResponse(Response.REQUEST_TIMEOUT, st.getRequest()));
			} catch (Exception e) {
				log("timeout not answered: " + e);
			}
		}
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
		log("I/O error towards " + event.getHost() + ":" + event.getPort());
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}

	// ---- helpers

	/** The request's server transaction; for a TLS client, notes the certificate it showed. */
	private ServerTransaction serverTransaction(RequestEvent event) throws Exception {
		ServerTransaction st = event.getServerTransaction();
		if (st == null) {
			st = provider.getNewServerTransaction(event.getRequest());
		}
		Request request = event.getRequest();
		if (ListeningPoint.TLS.equalsIgnoreCase(((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport())) {
			try {
				// TransactionExt.getPeerCertificates by name: under Robolectric the stack's classes
				// come from another class loader than this class's gov.nist.* names
				Certificate[] peer = (Certificate[]) st.getClass().getMethod("getPeerCertificates").invoke(st);
				tlsClients.put(request.getMethod(), peer[0]);
			} catch (ReflectiveOperationException e) {
				log("TLS client certificate not read: " + e);
			}
		}
		return st;
	}

	private static String callerBranch(Request request) {
		ViaHeader via = (ViaHeader) request.getHeader(ViaHeader.NAME);
		return via.getBranch() + "|" + via.getHost() + ":" + via.getPort();
	}

	private boolean digestMatches(AuthorizationHeader auth, String method, String password) {
		String ha1 = md5(auth.getUsername() + ":" + auth.getRealm() + ":" + password);
		String ha2 = md5(method + ":" + auth.getURI());
		String expected;
		if (auth.getQop() != null) {
			expected = md5(ha1 + ":" + auth.getNonce() + ":" + auth.getParameter("nc") + ":" + auth.getCNonce()
					+ ":" + auth.getQop() + ":" + ha2);
		} else {
			expected = md5(ha1 + ":" + auth.getNonce() + ":" + ha2);
		}
		return expected.equalsIgnoreCase(auth.getResponse()) && REALM.equals(auth.getRealm());
	}

	private String newToken() {
		byte[] b = new byte[12];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	private String newBranch() {
		return "z9hG4bK" + newToken();
	}

	static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte x : d) {
				sb.append(String.format("%02x", x & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void log(String msg) {
		System.out.println("[sip-standin] " + msg);
	}

	public static void main(String[] args) throws Exception {
		SipStandInServer server = new SipStandInServer();
		for (int i = 1; i < args.length; i++) {
			int colon = args[i].indexOf(':');
			if (colon > 0) {
				server.addAccount(args[i].substring(0, colon), args[i].substring(colon + 1));
			}
		}
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 5060);
		new CountDownLatch(1).await();
	}
}
