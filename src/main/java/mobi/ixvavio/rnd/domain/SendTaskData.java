package mobi.ixvavio.rnd.domain;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;

/**
 * A send that waits for a subscription, as GlobalApp.saveSendTaskData stores it: the task's class
 * name, the text, the recipient id and an optional attachment id, with an expiry in local time.
 */
public class SendTaskData {

	private String expiry;
	private String messageType;
	private String text;
	private String id;
	private String attachmentId;

	public SendTaskData(String expiry, String messageType, String text, String id, String attachmentId) {
		this.expiry = expiry;
		this.messageType = messageType;
		this.text = text;
		this.id = id;
		// The stored string holds a missing attachment as the text "null".
		this.attachmentId = "null".equals(attachmentId) ? null : attachmentId;
	}

	/**
	 * True only while the expiry ("yyyy-MM-dd HH:mm:ss", local time) is still ahead and the user is
	 * subscribed, as the send waited for; an expiry that does not parse counts as passed.
	 */
	public boolean shouldExecuteSendTask() {
		try {
			Date expiryDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expiry);
			return new Date().before(expiryDate) && SubscriptionManager.getInstance(GlobalApp.context()).isSubscribed();
		} catch (ParseException e) {
			return false;
		}
	}

	public String getMessageType() {
		return messageType;
	}

	public String getText() {
		return text;
	}

	public String getId() {
		return id;
	}

	public String getAttachmentId() {
		return attachmentId;
	}
}
