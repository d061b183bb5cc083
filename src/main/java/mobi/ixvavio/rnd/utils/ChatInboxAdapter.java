/*
 * Binds the conversations held by a ChatListManager to inbox rows. Each row shows the partner's
 * nickname coloured by gender, a country flag, the profile summary, a last-message preview, an
 * unread marker, a profile picture and a close checkbox. getView recycles rows through a
 * ViewHolder and calls populateView. It then attaches a click handler that puts the conversation
 * into SessionManager under "conversation", starts ChatActivity and records the last message as
 * read. Each checkbox change writes the item's close flag into the manager and reports the any/all
 * checked state to the CheckBoxChanged callback. The public methods at the end forward close, undo
 * and removal requests to the manager.
 */
package mobi.ixvavio.rnd.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobi.ixvavio.rnd.android.ChatActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.domain.ConversationAdapterItem;
import mobi.ixvavio.rnd.domain.CountryListEnum;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.MessageCarouselItem;

import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;
import rnd.utilitylibrary.widgets.RecyclingImageView;

/**
 * Helper class to draw this items GUI component in the conversation list
 */
public class ChatInboxAdapter extends ArrayAdapter<ConversationAdapterItem> {
	
	private Context context;
	/**
	 * Holds every row's data and the close flags; rows read their items through
	 * chatListManager.get(position).
	 */
	private ChatListManager chatListManager;
	/**
	 * The constructor sets this true; when false, populateView hides each row's close checkbox
	 * instead of binding it.
	 */
	private boolean showCheckboxes;
	/**
	 * Receives the checked state after every checkbox change, as worked out in
	 * callCheckBoxChanged.
	 */
	private CheckBoxChanged checkBoxChanged;
	
	public ChatInboxAdapter(Context context, int textViewResourceId, ChatListManager chatListManager, CheckBoxChanged checkChanged) {
		super(context, textViewResourceId, chatListManager.getChatList());
		this.context = context;
		this.chatListManager = chatListManager;
		showCheckboxes = true;
		this.checkBoxChanged = checkChanged;
	}

	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		
		// reuse views
		View rowView = convertView;
		final ViewHolder holder;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.row_chat_inbox, null);
			holder = new ViewHolder();
			holder.name = (TextView) rowView.findViewById(R.id.nameText);
			holder.lastMessage = (TextView) rowView
					.findViewById(R.id.lastMessage);
			holder.giftIcon = (ImageView) rowView.findViewById(R.id.giftIcon);
			holder.newMsgInd = (ImageView) rowView.findViewById(R.id.newMsgInd);
			holder.summaryFlag = (ImageView) rowView
					.findViewById(R.id.flag);
            holder.profileSummary = (TextView) rowView
                    .findViewById(R.id.summaryText);
			holder.profilePic = (RecyclingImageView) rowView
					.findViewById(R.id.profilePic);
			holder.loading = (ProgressBar) rowView.findViewById(R.id.shLoading);
			holder.imageHolder = (FrameLayout) rowView
					.findViewById(R.id.imageHolder);
			
			holder.closeChatsCheckBox = (CheckBox) rowView.findViewById(R.id.closeChat);
			
 			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		populateView(position, holder);
		
		// make sure click can happen
		rowView.setClickable(true);
		// The row handles its own clicks and uses the platform menu-item background for pressed
		// and focused feedback.
		rowView.setFocusable(true);
		rowView.setBackgroundResource(android.R.drawable.menuitem_background);
		// set click listeners
		rowView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The listener is rebuilt on each bind, so position is the row's current one;
				// ChatActivity receives the conversation through the session value, not through
				// the intent.
				SessionManager.getInstance().setSessionValue("conversation", chatListManager.getChatList().get(position));
				Intent intent = new Intent(context, ChatActivity.class);
				context.startActivity(intent);
				
				// Stores the last message's text as read; this is the same conversation id and
				// text pair that isUnread later checks. A conversation with no messages is
				// skipped.
				if (chatListManager.getChatList().get(position).getMessages().size() > 0) {
					SessionManager.getInstance().storeMessageAsRead(chatListManager
							.getChatList().get(position).getConversationId(),
							chatListManager
									.getChatList()
									.get(position)
									.getMessages()
									.get(chatListManager.getChatList().get(position)
											.getMessages().size() - 1)
									.getMessageText());
				}
			}
		});
		rowView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				// Returning false leaves the long click unconsumed, so the view goes on to its
				// context-menu handling; the listener below adds no items.
				return false;
			}
		});
		rowView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
			}
		});

		return rowView;
	}
	
	private void populateView(final int position, final ViewHolder holder) {
		holder.position = position;
		setNickname(position, holder);
		setCountryFlag(position, holder);
		holder.profileSummary.setText(chatListManager.get(position).getPartner().getProfileSummary());
		setLastMessage(position, holder);
		setUnreadIcon(position, holder);
		setProfilePic(position, holder);
		if (showCheckboxes) {
			setCheckboxes(position, holder);
		} else {
			holder.closeChatsCheckBox.setVisibility(View.GONE);
		}
		
		// The name view's tag carries this row's conversation id.
		holder.name.setTag(chatListManager.get(position).getConversationId());
	}
	
	private void setCountryFlag(int position, ViewHolder holder) {
		// A "--" code is rewritten to "UN" on the partner itself. Any other code that matches no
		// CountryListEnum constant in any case shows the UN flag too.
		if ("--".equals(chatListManager.get(position).getPartner().getCountryCode())) {
			chatListManager.get(position).getPartner().setCountryCode("UN");
		}
		
		holder.summaryFlag
		.setImageResource(CountryListEnum.fromCode(chatListManager.get(position).getPartner()
				.getCountryCode()).getCountryFlag());
	}

	private void setNickname(int position, ViewHolder holder) {
		holder.name.setText(chatListManager.get(position).getPartner()
				.getNickname());
		// Only the exact string "female" picks the female colour; any other gender, null included,
		// gets the male colour.
		if ("female".equals(chatListManager.get(position).getPartner().getGender())) {
			holder.name.setTextColor(context.getResources().getColor(R.color.female));
		} else {
			holder.name.setTextColor(context.getResources().getColor(R.color.male));
		}
	}

	private void setCheckboxes(final int position, final ViewHolder holder) {
		holder.closeChatsCheckBox.setVisibility(View.VISIBLE);
		// The listener is replaced before setChecked runs. On a recycled row the old listener
		// still points at the previous position, so calling setChecked first would write this
		// row's state into that other item.
		holder.closeChatsCheckBox
		.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				chatListManager.get(position)
				.setCloseItem(isChecked);
				callCheckBoxChanged();
			}
		});

		// setChecked calls the new listener only when the state changes, and the listener then
		// writes back the same flag and reports the counts.
		if (chatListManager.get(position).isCloseItem()) {
			holder.closeChatsCheckBox.setChecked(true);
		} else {
			holder.closeChatsCheckBox.setChecked(false);
		}
	}

    private void callCheckBoxChanged() {
		// Reports (any checked, all checked). For 5 conversations, 2 checked gives (true, false)
		// and 5 checked gives (true, true). An empty list has 0 checked and gives (false, false),
		// because the zero test comes first.
		if (chatListManager.getCheckedCount() == 0) {
			checkBoxChanged.checkBoxChanged(false, false);
		} else if (chatListManager.getCount() == chatListManager.getCheckedCount()) {
			checkBoxChanged.checkBoxChanged(true, true);
		} else {
			checkBoxChanged.checkBoxChanged(true, false);
		}
	}

	private void setProfilePic(int position, ViewHolder holder) {
		String senderProfileUrl = chatListManager.get(position).getPartner().getProfilePicFullSizeUrl();
		// A fixed 50 by 50 dip box, applied in every branch.
		FrameLayout.LayoutParams profileParams = new FrameLayout.LayoutParams(
				GraphicUtility.getDips(50, context), GraphicUtility
						.getDips(50, context));
		// With a URL but no picture loaded yet, the row shows no image and the loading indicator,
		// as a new row does.
		if (!StringUtility.isEmptyOrWhitespace(senderProfileUrl)) {
			if (chatListManager.get(position).getProfilePic() != null) {
				holder.profilePic.setImageDrawable(chatListManager.get(position).getProfilePic());
				holder.loading.setVisibility(View.GONE);
			} else {
				holder.profilePic.setImageDrawable(null);
				holder.loading.setVisibility(View.VISIBLE);
			}
		} else {
				// Without a URL the placeholder picture is shown and there is nothing to wait for.
				holder.profilePic.setImageResource(R.drawable.profilepic);
				holder.loading.setVisibility(View.GONE);
		}
		holder.profilePic.setLayoutParams(profileParams);
	}
	
	private void setUnreadIcon(int position, ViewHolder holder) {
		// The typeface is set in both branches, so a recycled bold row turns plain again.
		if (isUnread(position)) {
			holder.newMsgInd.setVisibility(View.VISIBLE);
			holder.lastMessage.setTypeface(null, Typeface.BOLD);
		} else {
			holder.newMsgInd.setVisibility(View.GONE);
			holder.lastMessage.setTypeface(
					Typeface.DEFAULT);
		}
	}

	private void setLastMessage(int position, ViewHolder holder) {
		if (chatListManager.get(position).getMessages().size() > 0) {

			// Only the conversation's last message is previewed.
			int lastMessagePos = chatListManager.get(position).getMessages()
					.size() - 1;
			String lastMessageText = chatListManager.get(position)
					.getMessages().get(lastMessagePos).getMessageText();
			
			String imageUrl = Utility.getSrc(lastMessageText);
			// An image source in the text marks a special message: "gift.php" shows the star icon
			// with the gift caption, and any other source shows pimpicon and no text.
			if (!StringUtility.isEmptyOrWhitespace(imageUrl)) {
				if (lastMessageText.contains("gift.php")) {
					holder.giftIcon.setVisibility(View.VISIBLE);
					holder.giftIcon.setImageResource(android.R.drawable.star_on);
					
					String giftMessage = Utility.getMsg(lastMessageText);
					if (StringUtility.isEmptyOrWhitespace(giftMessage)) {
						lastMessageText = "";
					} else {
						lastMessageText = giftMessage;
						// Captions are cut to 20 characters plus "...": a 25-character caption
						// shows its first 20 and "...", 23 characters in all.
						if (lastMessageText.length() > 20) {
							lastMessageText = lastMessageText.substring(0, 20) + "...";
						} 
					}
				} else {
					holder.giftIcon.setVisibility(View.VISIBLE);
					holder.giftIcon.setImageResource(R.drawable.pimpicon);
					lastMessageText = "";
				}
			} else {
				// Plain text is cut at 30: a 45-character message shows 33 characters, while one
				// of exactly 30 is kept whole; the icon is hidden for plain text.
				if (lastMessageText.length() > 30) {
					lastMessageText = lastMessageText.substring(0, 30) + "...";
				} 
				holder.giftIcon.setVisibility(View.GONE);
			}

			holder.lastMessage.setText(lastMessageText);
		}
	}

	private boolean isUnread(int position) {
		// Starts true, so a conversation with no messages counts as unread.
		boolean unread = true;

		String conversationId = chatListManager.get(position)
				.getConversationId();
		int lastMessagePos = chatListManager.get(position).getMessages()
				.size() - 1;
		if (lastMessagePos >= 0) {
			String lastMessageText = chatListManager.get(position)
					.getMessages().get(lastMessagePos).getMessageText();
			String sender = chatListManager.get(position).getMessages()
					.get(lastMessagePos).getSender();
			// Unread needs both conditions: the session still reports this last text as unread for
			// the conversation, and "them" sent it. A last message of the user's own never counts.
			if (SessionManager.getInstance().isUnreadMessage(conversationId,
					lastMessageText)
					&& "them".equals(sender)) {
				unread = true;
			} else {
				unread = false;
			}
		}

		return unread;
	}
	
	public void selectAllCheckboxes(boolean checked) {
		// Only the items' close flags change. No callback is made, and visible checkboxes show the
		// new state once their rows are bound again.
		for (int i=0; i < chatListManager.getCount(); i++) {
			chatListManager.get(i).setCloseItem(checked);
		}
	}
	
	public void closeSelectedChats() {
		// Each of these three actions passes the context to the manager, which does the work.
		chatListManager.processCloseChats(context);
	}
	
	public void reinstateDeletedChats() {
		chatListManager.reinstateUndoChats(context);
	}
	
	public void removeSelectedChatsFromView() {
		chatListManager.removeClosedChatsFromView(context);
	}

	// this holds the GUI component as we scroll
	static class ViewHolder {
		/**
		 * The position this holder was last bound to, set in populateView.
		 */
		public int position;
		public ImageView newMsgInd;
		public ImageView summaryFlag;
        public TextView profileSummary;
		public RecyclingImageView profilePic;
		public TextView name;
		public TextView lastMessage;
		public ImageView giftIcon;
		public ProgressBar loading;
		public FrameLayout imageHolder;
		public TextView chatCount;
		public FrameLayout chatCountLayout;
		public CheckBox closeChatsCheckBox;
	}
}
