/*
 * Holds one conversation for display: its ids, attachment URL, partner, message list and
 * newMessage/closeItem/isIntro flags, plus a profile picture and Context. Only the picture and
 * closeItem have setters here; the rest is read through getters. Items compare and hash by
 * conversationId alone.
 */
package mobi.ixvavio.rnd.domain;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import java.util.List;

import mobi.ixvavio.rnd.domain.api.response.carouselItems.MessageCarouselItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.PartnerCarouselItem;

public class ConversationAdapterItem {
	private String conversationId;
	private String contactsRequestId;
	private String attachmentUrl;
	private String hasLeftConversation;
	private boolean newMessage;
	private boolean closeItem;
	private boolean isIntro;
	private PartnerCarouselItem partner;
	private List<MessageCarouselItem> messages;
	/**
	 * The picture and Context are transient, so serializers that honour the modifier leave them
	 * out and a rebuilt item has them null until set again.
	 */
	private transient BitmapDrawable profilePic;
	private transient Context context;
	private boolean showView;
	public ConversationAdapterItem(Context context) {
		this.context = context;
	}

	public void setProfilePic(BitmapDrawable profilePic) {
		this.profilePic = profilePic;
	}

	public String getAttachmentUrl() {
		return this.attachmentUrl;
	}

	public String getConversationId() {
		return this.conversationId;
	}
	public boolean isIntro() {
		return isIntro;
	}

	public String getContactsRequestId() {
		return contactsRequestId;
	}

	public String getHasLeftConversation() {
		return hasLeftConversation;
	}

	public PartnerCarouselItem getPartner() {
		return partner;
	}

	public List<MessageCarouselItem> getMessages() {
		return this.messages;
	}

	public BitmapDrawable getProfilePic() {
		return this.profilePic;
	}

	public Context getContext() {
		return this.context;
	}

	public boolean isNewMessage() {
		return newMessage;
	}

	public boolean isCloseItem() {
		return closeItem;
	}

	public void setCloseItem(boolean closeItem) {
		this.closeItem = closeItem;
	}

	@Override
	public boolean equals(Object other) {
		boolean isTheSameId = false;
		// Only conversationId is compared, so two items for the same conversation with different
		// messages or flags are equal, and List.contains or indexOf match on that id.
		if(other != null && other instanceof ConversationAdapterItem) {
			ConversationAdapterItem otherItem = (ConversationAdapterItem) other;
			isTheSameId = otherItem.getConversationId().equals(this.getConversationId());
		}
		return isTheSameId;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0; hashing the same field that equals compares keeps equal items
		// consistent.
		return conversationId == null ? 0 : conversationId.hashCode();
	}
}
