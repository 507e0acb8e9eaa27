/*
 * Stand-in for a second phone (the other party of a call): a minimal SIP user agent on
 * 127.0.0.1 (UDP, JAIN-SIP) that registers with SipStandInServer, calls, answers, rejects and
 * hangs up, one call at a time. It replaces the peer's handset in tests and runs.
 *
 * Use: phone = new SipStandInPhone(user, password); phone.register(host, port, timeoutMs);
 * phone.call(number) / waitForState("ringing", ms) then answer() or reject(486); hangup();
 * stop(). States: idle, calling, early, ringing, connecting, confirmed, ended.
 */
package org.rennenix.stub.sip;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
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
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipStandInPhone implements SipListener {

	private static final String HOST = "127.0.0.1";
	private static final AtomicInteger STACK_COUNT = new AtomicInteger();

	private final String user;
	private final String password;
	private String serverHost;
	private int serverPort;

	private SipStack stack;
	private SipProvider provider;
	private AddressFactory addressFactory;
	private HeaderFactory headerFactory;
	private MessageFactory messageFactory;
	private int port;
	private long cseq = 0;
	private final String registerCallId = "reg-" + System.nanoTime();

	private int registerStatus = 0;
	private String state = "idle";
	private int lastStatus = 0;
	private String remoteUser;
	private Dialog dialog;
	private ClientTransaction inviteTx;
	private ServerTransaction incomingTx;
	private Request incomingInvite;
	private String localTag;

	public SipStandInPhone(String user, String password) {
		this.user = user;
		this.password = password;
	}

	private synchronized void ensureStarted() throws Exception {
		if (stack != null) {
			return;
		}
		DatagramSocket probe = new DatagramSocket(0);
		port = probe.getLocalPort();
		probe.close();
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		Properties props = new Properties();
		props.setProperty("javax.sip.STACK_NAME", "SipStandInPhone-" + STACK_COUNT.incrementAndGet());
		props.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		stack = factory.createSipStack(props);
		addressFactory = factory.createAddressFactory();
		headerFactory = factory.createHeaderFactory();
		messageFactory = factory.createMessageFactory();
		provider = stack.createSipProvider(stack.createListeningPoint(HOST, port, ListeningPoint.UDP));
		provider.addSipListener(this);
		stack.start();
	}

	/**
	 * Registers with the server; returns its final status (200 when registered), 408 on timeout.
	 */
	public int register(String host, int port, long timeoutMs) throws Exception {
		serverHost = host;
		serverPort = port;
		ensureStarted();
		synchronized (this) {
			registerStatus = 0;
		}
		// Registers once for 3600 seconds, and nothing here refreshes the registration, unlike a
		// real phone, which re-registers before its binding runs out; on SipStandInServer the
		// binding lapses after an hour.
		sendRegister(3600);
		return waitForRegister(timeoutMs);
	}

	private synchronized int waitForRegister(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (registerStatus == 0 && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return registerStatus == 0 ? Response.REQUEST_TIMEOUT : registerStatus;
	}

	private void sendRegister(int expires) throws Exception {
		SipURI requestUri = addressFactory.createSipURI(null, serverHost);
		requestUri.setPort(serverPort);
		Address aor = addressFactory.createAddress(addressFactory.createSipURI(user, serverHost + ":" + serverPort));
		Request request = messageFactory.createRequest(requestUri, Request.REGISTER,
				headerFactory.createCallIdHeader(registerCallId), headerFactory.createCSeqHeader(++cseq, Request.REGISTER),
				headerFactory.createFromHeader(aor, "r" + System.nanoTime()), headerFactory.createToHeader(aor, null),
				vias(), headerFactory.createMaxForwardsHeader(70));
		request.addHeader(contact());
		request.addHeader(headerFactory.createExpiresHeader(expires));
		provider.getNewClientTransaction(request).sendRequest();
	}

	/**
	 * request again under a new CSeq and branch, with the Digest answer (RFC 2617, MD5) to the
	 * challenge of a 401.
	 */
	private Request authorize(Request original, Response challenge) throws Exception {
		WWWAuthenticateHeader www = (WWWAuthenticateHeader) challenge.getHeader(WWWAuthenticateHeader.NAME);
		Request request = (Request) original.clone();
		request.removeHeader(AuthorizationHeader.NAME);
		((CSeqHeader) request.getHeader(CSeqHeader.NAME)).setSeqNumber(++cseq);
		((ViaHeader) request.getHeader(ViaHeader.NAME)).setBranch("z9hG4bK" + System.nanoTime());
		// The answer leaves out qop, nc and cnonce and always takes the plain MD5(HA1:nonce:HA2)
		// form, so it only meets a challenge without qop, such as SipStandInServer's; an RFC 2617
		// client answers a qop=auth challenge with those fields.
		String ha1 = SipStandInServer.md5(user + ":" + www.getRealm() + ":" + password);
		String ha2 = SipStandInServer.md5(request.getMethod() + ":" + request.getRequestURI());
		AuthorizationHeader auth = headerFactory.createAuthorizationHeader("Digest");
		auth.setUsername(user);
		auth.setRealm(www.getRealm());
		auth.setNonce(www.getNonce());
		auth.setURI(request.getRequestURI());
		auth.setAlgorithm("MD5");
		auth.setResponse(SipStandInServer.md5(ha1 + ":" + www.getNonce() + ":" + ha2));
		request.addHeader(auth);
		return request;
	}

	private ArrayList<ViaHeader> vias() throws Exception {
		ArrayList<ViaHeader> vias = new ArrayList<ViaHeader>();
		vias.add(headerFactory.createViaHeader(HOST, port, ListeningPoint.UDP, null));
		return vias;
	}

	private ContactHeader contact() throws Exception {
		SipURI uri = addressFactory.createSipURI(user, HOST);
		uri.setPort(port);
		return headerFactory.createContactHeader(addressFactory.createAddress(uri));
	}

	private byte[] sdp(String direction) {
		// Offers PCMU audio at port + 2, e.g. 5072 when SIP listens on 5070, but this class opens
		// no socket there and sends no RTP, unlike a real handset; only the signalling is
		// imitated.
		return ("v=0\r\no=- 1 1 IN IP4 " + HOST + "\r\ns=standin\r\nc=IN IP4 " + HOST + "\r\nt=0 0\r\n"
				+ "m=audio " + (port + 2) + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=" + direction + "\r\n").getBytes();
	}

	/**
	 * Calls number through the server; follow it with waitForState.
	 */
	public synchronized void call(String number) throws Exception {
		ensureStarted();
		SipURI target = addressFactory.createSipURI(number, serverHost);
		target.setPort(serverPort);
		Address from = addressFactory.createAddress(addressFactory.createSipURI(user, serverHost + ":" + serverPort));
		Request invite = messageFactory.createRequest(target, Request.INVITE,
				headerFactory.createCallIdHeader("call-" + System.nanoTime()), headerFactory.createCSeqHeader(1L, Request.INVITE),
				headerFactory.createFromHeader(from, "f" + System.nanoTime()),
				headerFactory.createToHeader(addressFactory.createAddress(target), null), vias(),
				headerFactory.createMaxForwardsHeader(70));
		invite.addHeader(contact());
		invite.setContent(sdp("sendrecv"), headerFactory.createContentTypeHeader("application", "sdp"));
		inviteTx = provider.getNewClientTransaction(invite);
		dialog = inviteTx.getDialog();
		remoteUser = number;
		setState("calling", 0);
		inviteTx.sendRequest();
	}

	public synchronized void answer() throws Exception {
		if (!"ringing".equals(state)) {
			return;
		}
		Response ok = messageFactory.createResponse(Response.OK, incomingInvite);
		((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(localTag);
		ok.addHeader(contact());
		ok.setContent(sdp("sendrecv"), headerFactory.createContentTypeHeader("application", "sdp"));
		incomingTx.sendResponse(ok);
		setState("connecting", Response.OK);
	}

	public synchronized void reject(int status) throws Exception {
		if (!"ringing".equals(state)) {
			return;
		}
		Response r = messageFactory.createResponse(status, incomingInvite);
		((ToHeader) r.getHeader(ToHeader.NAME)).setTag(localTag);
		incomingTx.sendResponse(r);
		setState("ended", status);
	}

	public synchronized void hangup() throws Exception {
		if ("confirmed".equals(state) || "connecting".equals(state)) {
			Request bye = dialog.createRequest(Request.BYE);
			dialog.sendRequest(provider.getNewClientTransaction(bye));
			setState("ended", lastStatus);
		} else if ("calling".equals(state) || "early".equals(state)) {
			provider.getNewClientTransaction(inviteTx.createCancel()).sendRequest();
		} else if ("ringing".equals(state)) {
			reject(Response.BUSY_HERE);
		}
	}

	public synchronized String getState() {
		return state;
	}

	/**
	 * The last final status of the current or last call (e.g. 200, 486, 404).
	 */
	public synchronized int getLastStatus() {
		return lastStatus;
	}

	/**
	 * The number of the other party of the current or last call.
	 */
	public synchronized String getRemoteUser() {
		return remoteUser;
	}

	/**
	 * Waits until the phone is in state; returns whether it got there within timeoutMs.
	 */
	public synchronized boolean waitForState(String wanted, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!wanted.equals(state) && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return wanted.equals(state);
	}

	/**
	 * Stopping sends no REGISTER with Expires 0, so SipStandInServer keeps this phone's contact
	 * until its expiry time passes.
	 */
	public synchronized void stop() {
		if (stack != null) {
			stack.stop();
			stack = null;
		}
	}

	private synchronized void setState(String newState, int status) {
		state = newState;
		if (status != 0) {
			lastStatus = status;
		}
		notifyAll();
	}


	@Override
	public synchronized void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		String method = request.getMethod();
		try {
			ServerTransaction st = event.getServerTransaction();
			if (Request.ACK.equals(method)) {
				if ("connecting".equals(state)) {
					setState("confirmed", Response.OK);
				}
				return;
			}
			if (st == null) {
				st = provider.getNewServerTransaction(request);
			}
			if (Request.INVITE.equals(method) && ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() == null) {
				// A second new INVITE while a call is under way gets 486 Busy Here; this phone has
				// no call waiting.
				if (!"idle".equals(state) && !"ended".equals(state)) {
					st.sendResponse(messageFactory.createResponse(Response.BUSY_HERE, request));
					return;
				}
				incomingTx = st;
				incomingInvite = request;
				localTag = "t" + System.nanoTime();
				remoteUser = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
				Response ringing = messageFactory.createResponse(Response.RINGING, request);
				((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(localTag);
				ringing.addHeader(contact());
				st.sendResponse(ringing);
				dialog = st.getDialog();
				setState("ringing", 0);
			} else if (Request.INVITE.equals(method)) {
				Response ok = messageFactory.createResponse(Response.OK, request);
				ok.addHeader(contact());
				ok.setContent(sdp("sendrecv"), headerFactory.createContentTypeHeader("application", "sdp"));
				st.sendResponse(ok);
			} else if (Request.CANCEL.equals(method)) {
				st.sendResponse(messageFactory.createResponse(Response.OK, request));
				if ("ringing".equals(state)) {
					Response terminated = messageFactory.createResponse(Response.REQUEST_TERMINATED, incomingInvite);
					((ToHeader) terminated.getHeader(ToHeader.NAME)).setTag(localTag);
					incomingTx.sendResponse(terminated);
					setState("ended", Response.REQUEST_TERMINATED);
				}
			} else if (Request.BYE.equals(method)) {
				st.sendResponse(messageFactory.createResponse(Response.OK, request));
				setState("ended", lastStatus);
			} else {
				st.sendResponse(messageFactory.createResponse(Response.OK, request));
			}
		} catch (Exception e) {
			System.out.println("[sip-phone " + user + "] " + method + " not answered: " + e);
		}
	}

	@Override
	public synchronized void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		int code = response.getStatusCode();
		CSeqHeader cseqHeader = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		String method = cseqHeader.getMethod();
		try {
			if (Request.REGISTER.equals(method)) {
				if (code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) {
					// cseq counts every REGISTER this phone has sent, and retries stop once it
					// reaches 6: the first REGISTER plus at most five answered challenges. After
					// that, a further 401 or 407 is reported to register as its final status. A
					// later register call on the same phone starts from the higher cseq, so it
					// gets fewer retries, e.g. none if cseq is already 6.
					if (event.getClientTransaction() != null && cseq < 6) {
						provider.getNewClientTransaction(authorize(event.getClientTransaction().getRequest(), response))
								.sendRequest();
						return;
					}
				}
				if (code >= 200) {
					registerStatus = code;
					notifyAll();
				}
				return;
			}
			if (!Request.INVITE.equals(method) || event.getClientTransaction() != inviteTx) {
				if (Request.INVITE.equals(method) && code >= 200 && code < 300 && event.getDialog() != null) {
					event.getDialog().sendAck(event.getDialog().createAck(cseqHeader.getSeqNumber()));
				}
				return;
			}
			if (code < 200) {
				if (code > 100) {
					setState("early", 0);
				}
			} else if (code < 300) {
				Dialog d = event.getDialog() != null ? event.getDialog() : dialog;
				dialog = d;
				d.sendAck(d.createAck(cseqHeader.getSeqNumber()));
				setState("confirmed", code);
			} else {
				setState("ended", code);
			}
		} catch (Exception e) {
			System.out.println("[sip-phone " + user + "] response " + code + " not handled: " + e);
		}
	}

	@Override
	public synchronized void processTimeout(TimeoutEvent event) {
		if (!event.isServerTransaction() && event.getClientTransaction() == inviteTx) {
			setState("ended", Response.REQUEST_TIMEOUT);
		} else if (!event.isServerTransaction()
				&& Request.REGISTER.equals(event.getClientTransaction().getRequest().getMethod())) {
			registerStatus = Response.REQUEST_TIMEOUT;
			notifyAll();
		}
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}
}
