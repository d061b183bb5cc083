package mobi.ixvavio.rnd.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import mobi.ixvavio.rnd.domain.ConversationAdapterItem;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.utils.asynctasks.CloseMultipleConversationsTask;

/**
 * The model behind ChatInboxAdapter. The chat list is one list object for the manager's whole
 * life, because the adapter is built over it; new lists are copied into it. It is synchronized
 * because the profile picture thread reads it while the UI changes it.
 */
public class ChatListManager {
	private List<ConversationAdapterItem> chatList = Collections.synchronizedList(new ArrayList<ConversationAdapterItem>());
	/**
	 * Checked chats taken out of the view and waiting to be closed on the server.
	 */
	private List<ConversationAdapterItem> removalQueue = new ArrayList<ConversationAdapterItem>();

	public List<ConversationAdapterItem> getChatList() {
		return chatList;
	}

	public void setChatList(List<ConversationAdapterItem> newChatList) {
		synchronized (chatList) {
			chatList.clear();
			chatList.addAll(newChatList);
		}
	}

	public void setNewChatList(List<ConversationAdapterItem> newChatList) {
		setChatList(newChatList);
	}

	public ConversationAdapterItem get(int position) {
		return chatList.get(position);
	}

	public int getCount() {
		return chatList.size();
	}

	public boolean isChatListEmpty() {
		return chatList.isEmpty();
	}

	/**
	 * The number of chats ticked for closing.
	 */
	public int getCheckedCount() {
		int checked = 0;
		synchronized (chatList) {
			for (ConversationAdapterItem item : chatList) {
				if (item.isCloseItem()) {
					checked++;
				}
			}
		}
		return checked;
	}

	public void removeItem(int position) {
		chatList.remove(position);
	}

	/**
	 * Moves the ticked chats from the list to the removal queue. When that empties the list, the
	 * default preference "emptyChatList" is set to 0, which makes ChatsFragment show its empty view.
	 */
	public void removeClosedChatsFromView(Context context) {
		synchronized (chatList) {
			Iterator<ConversationAdapterItem> iterator = chatList.iterator();
			while (iterator.hasNext()) {
				ConversationAdapterItem item = iterator.next();
				if (item.isCloseItem()) {
					removalQueue.add(item);
					iterator.remove();
				}
			}
		}
		if (chatList.isEmpty()) {
			PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putInt("emptyChatList", 0).commit();
		}
	}

	/**
	 * Closes the queued chats in one request; the task empties the queue when it succeeds. Nothing
	 * is sent while the queue is empty.
	 */
	public void processCloseChats(Context context) {
		if (!removalQueue.isEmpty()) {
			StringBuilder conversationIds = new StringBuilder();
			for (ConversationAdapterItem item : removalQueue) {
				if (conversationIds.length() > 0) {
					conversationIds.append(",");
				}
				conversationIds.append(item.getConversationId());
			}
			CloseMultipleConversationsTask closeTask = new CloseMultipleConversationsTask(context, conversationIds.toString(), removalQueue);
			closeTask.execute();
			SessionManager.getInstance().addAsyncTask(closeTask);
		}
	}

	/**
	 * Puts the queued chats back in the list, unticked.
	 */
	public void reinstateUndoChats(Context context) {
		for (ConversationAdapterItem item : removalQueue) {
			item.setCloseItem(false);
			chatList.add(item);
		}
		removalQueue.clear();
	}
}
