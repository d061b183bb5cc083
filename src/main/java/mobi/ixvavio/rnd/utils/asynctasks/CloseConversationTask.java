/*
 * Background task that closes one conversation on the server and, on success, shows a toast and
 * drops it from whatever holder the chosen constructor supplied. A carousel item is removed from
 * the session's chat items and read messages, and an adapter item is removed from a given
 * ChatInboxAdapter. A failure shows a short toast with the mapped server error.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.content.Context;
import android.widget.Toast;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.ConversationAdapterItem;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.ConversationCarouselItem;
import mobi.ixvavio.rnd.utils.ChatInboxAdapter;

public class CloseConversationTask extends AsyncTaskBase<BaseApiResponse> {
	
	private String conversationId;
	private ConversationCarouselItem conversationCarouselItem;
	private ConversationAdapterItem conversationAdapterItem;
	private ChatInboxAdapter adapter;
	
	public CloseConversationTask(Context context,
			ConversationCarouselItem conversationItem) {
		super(context);
		this.conversationCarouselItem = conversationItem;
		 conversationId = conversationItem.getConversationId();
	}

	/**
	 * Without an adapter, success only shows the toast and no list is changed.
	 */
	public CloseConversationTask(Context context,
								 ConversationAdapterItem conversationAdapterItem) {
		super(context);
		this.conversationAdapterItem = conversationAdapterItem;
		conversationId = conversationAdapterItem.getConversationId();
	}

	/**
	 * Only this constructor gives callPostExecute an adapter to update.
	 */
	public CloseConversationTask(Context context,
								 ConversationAdapterItem conversationAdapterItem, ChatInboxAdapter adapter) {
		super(context);
		this.conversationAdapterItem = conversationAdapterItem;
		conversationId = conversationAdapterItem.getConversationId();
		this.adapter = adapter;
	}
	
	@Override
	protected BaseApiResponse callApiMethod() {
		return this.apiCallService.conversationClose(conversationId);
	}

	@Override
	protected void callPostExecute(BaseApiResponse result) {
		if(result.getError() == null) {
			Toast.makeText(context, context.getResources().getString(R.string.closeConversationSuccess), Toast.LENGTH_LONG).show();
			
			// We closed a chat or message conversation
			if (conversationCarouselItem != null) {
				// Both the carousel entry and the read-message record keyed by conversationId are
				// cleared, so the session no longer holds this conversation.
				SessionManager.getInstance().removeChatItem(conversationCarouselItem);
				SessionManager.getInstance().removeReadMessage(conversationId);
			}
			if (adapter != null) {
				adapter.remove(conversationAdapterItem);
				adapter.notifyDataSetChanged();
			}
		} else {
			// appState.getErrorMessage turns the server error code into display text.
			String message =  appState.getErrorMessage(result.getError());
			Toast.makeText(context, context.getResources().getString(R.string.closeConversationError)+": "+message, Toast.LENGTH_SHORT).show();
		}
	}
}
