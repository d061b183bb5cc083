/*
 * Sends an accept or reject answer to a buddy request and updates the request row in place. The
 * two item-based constructors take the request id, conversation id and partner nickname from a
 * carousel item or a conversation list item. Both then delegate to the three-argument constructor,
 * which finds the text view and the two buttons inside the given layout. On success the row shows
 * either the nickname with the accept text or the reject text, on a white padded background with
 * both buttons hidden. Any other outcome shows the mapped error in a toast.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.ConversationAdapterItem;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.ConversationCarouselItem;

public class SendBuddyRequestTask extends
		AsyncTaskBase<BaseApiResponse> {

	/**
	 * accept is sent to the server as given and afterwards compared with "true" and "false"; any
	 * other value falls to the error toast even on success.
	 */
	private String contactsRequestId, conversationId, accept;
	private TextView buddyRequestText;
	private Context context;
	private Button acceptBuddyRequestButton;
	private Button rejectBuddyRequestButton;
	private String nickname;

	public SendBuddyRequestTask(Context context, String accept,
			LinearLayout buddyRequestLayout,
			ConversationCarouselItem conversationCarouselItem) {
		this(context, accept, buddyRequestLayout);
		this.contactsRequestId = conversationCarouselItem
				.getContactsRequestId();
		this.conversationId = conversationCarouselItem.getConversationId();
		this.nickname = conversationCarouselItem.getPartner().getNickname();
	}

	public SendBuddyRequestTask(Context context, String accept,
			LinearLayout buddyRequestLayout,
			ConversationAdapterItem conversationAdapterItem) {
		this(context, accept, buddyRequestLayout);
		this.contactsRequestId = conversationAdapterItem
				.getContactsRequestId();
		this.conversationId = conversationAdapterItem.getConversationId();
		this.nickname = conversationAdapterItem.getPartner()
				.getNickname();
	}

	/**
	 * Called directly, this constructor leaves contactsRequestId, conversationId and nickname
	 * null.
	 */
	public SendBuddyRequestTask(Context context, String accept,
			LinearLayout buddyRequestLayout) {
		super(context);
		this.context = context;
		this.accept = accept;
		// The layout must contain views with these three ids, and the casts assume one TextView
		// and two Buttons.
		buddyRequestText = (TextView) buddyRequestLayout
				.findViewById(R.id.buddyRequestId);
		acceptBuddyRequestButton = (Button) buddyRequestLayout
				.findViewById(R.id.acceptButtonId);
		rejectBuddyRequestButton = (Button) buddyRequestLayout
				.findViewById(R.id.rejectButtonId);
	}

	@Override
	protected BaseApiResponse callApiMethod() {
		return apiCallService.buddyListAcceptBuddy(contactsRequestId,
				accept, conversationId);
	}

	@Override
	protected void callPostExecute(BaseApiResponse result) {
		if (result.isSuccess() && "true".equals(this.accept)) {
			buddyRequestText.setText(this.nickname + " " + context.getString(R.string.buddyRequestAcceptText));
			buddyRequestText.setPadding(5, 5, 5, 5);
			buddyRequestText.setBackgroundColor(Color.parseColor("#FFFFFF"));
			acceptBuddyRequestButton.setVisibility(View.GONE);
			rejectBuddyRequestButton.setVisibility(View.GONE);
		} else if (result.isSuccess() && "false".equals(this.accept)) {
			buddyRequestText.setText(R.string.buddyRequestRejectText);
			buddyRequestText.setPadding(5, 5, 5, 5);
			buddyRequestText.setBackgroundColor(Color.parseColor("#FFFFFF"));
			acceptBuddyRequestButton.setVisibility(View.GONE);
			rejectBuddyRequestButton.setVisibility(View.GONE);
		} else {

			Toast.makeText(context,
					appState.getErrorMessage(result.getError()),
					Toast.LENGTH_SHORT).show();
		}

	}

}
