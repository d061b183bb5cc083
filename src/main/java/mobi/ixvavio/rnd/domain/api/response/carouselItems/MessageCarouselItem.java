package mobi.ixvavio.rnd.domain.api.response.carouselItems;

/**
 * One message of a conversation. messageText is plain text or HTML with an img tag; sender is
 * "you" for the current user; messageSent is the send time, or "pending" for a message added on
 * the client before the server has it.
 */
public class MessageCarouselItem {

	private String messageText;
	private String sender;
	private String messageSent;
	private String messageStatus;
	private String attachmentUrl;

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getMessageSent() {
		return messageSent;
	}

	public void setMessageSent(String messageSent) {
		this.messageSent = messageSent;
	}

	public String getMessageStatus() {
		return messageStatus;
	}

	public String getAttachmentUrl() {
		return attachmentUrl;
	}

	public void setAttachmentUrl(String attachmentUrl) {
		this.attachmentUrl = attachmentUrl;
	}
}
