package mobi.ixvavio.rnd.utils;

import android.content.Context;

import java.util.List;

import mobi.ixvavio.rnd.domain.api.response.carouselItems.MessageCarouselItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.PartnerCarouselItem;

/**
 * The chat screens' message rows: the same bubbles as BuddyMessagesAdapter, with the partner's
 * full-size picture URL as the sender picture.
 */
public class ChatMessagesAdapter extends BuddyMessagesAdapter {

	public ChatMessagesAdapter(Context context, int textViewResourceId, List<MessageCarouselItem> objects, PartnerCarouselItem partner) {
		super(context, textViewResourceId, objects, partner.getProfilePicFullSizeUrl());
	}
}
