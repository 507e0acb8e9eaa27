/*
 * Stand-in for the SMS gateway the company server sends its verification codes through. Nothing
 * is sent: each text is kept per phone number, printed, and appended to a file, so a test or the
 * start run can read the code it would have received.
 */
package org.rennenix.stub.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SmsGateway {

	private final Map<String, List<String>> mTexts = new ConcurrentHashMap<>();
	private final Map<String, String> mLastCode = new ConcurrentHashMap<>();
	private final File mOutbox;

	SmsGateway(File outbox) {
		mOutbox = outbox;
	}

	void send(String phone, String code, String text) {
		mTexts.computeIfAbsent(phone, p -> new ArrayList<>()).add(text);
		mLastCode.put(phone, code);
		String line = phone + "\t" + text + "\n";
		System.out.print("[sms] " + line);
		synchronized (this) {
			try (FileOutputStream out = new FileOutputStream(mOutbox, true)) {
				out.write(line.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** The last code sent to phone, or null. */
	public String lastCode(String phone) {
		return mLastCode.get(phone);
	}

	/** Every text sent to phone, oldest first. */
	public List<String> texts(String phone) {
		List<String> texts = mTexts.get(phone);
		return texts == null ? new ArrayList<>() : new ArrayList<>(texts);
	}

	/** The file each text is appended to, one "phone TAB text" a line. */
	public File outbox() {
		return mOutbox;
	}
}
