/*
 * Keeps session state in memory in a single instance: a generic key-value store, the async tasks
 * to cancel together, the carousel feed, a read marker per conversation and the chat list.
 * getInstance returns the one instance, created on first use through a holder class. Only access
 * to asyncTaskList is guarded, by a static lock. The chat list is a synchronized wrapper, and the
 * other collections are plain maps and lists.
 */
package mobi.ixvavio.rnd.domain;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.ixvavio.rnd.domain.api.response.carouselItems.AbstractCarouselItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.ConversationCarouselItem;

public class SessionManager {

    private final Map<String, Object> sessionHolder = new HashMap();
    private final List<AsyncTask> asyncTaskList = new ArrayList<>();
    private List<AbstractCarouselItem> carouselFeedItems = new ArrayList();
    /**
     * Null until storeMessageAsRead first runs; readers treat null as "nothing marked read".
     */
    private Map<String, ReadMessage> readMessageList;
    private final List<ConversationCarouselItem> primaryChatList = Collections.synchronizedList(new ArrayList<ConversationCarouselItem>());
    private static final Object lock = new Object();

    private SessionManager() {
    }

    public void addAsyncTask(final AsyncTask asyncTask) {
        synchronized (lock) {
            asyncTaskList.add(asyncTask);
        }
    }

    /**
     * Cancels each registered task that is non-null and not FINISHED, interrupting it, then
     * empties the registry even if some cancels failed. Returns false if any cancel call returned
     * false. For example, with one finished task and two running tasks that both cancel, it
     * returns true.
     */
    public boolean cancelAllTasks() {
        synchronized (lock) {
            boolean success = true;
            for (AsyncTask task : asyncTaskList) {
                if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                    boolean cancelled = task.cancel(true);
                    if (!cancelled) {
                        success = false;
                    }
                }
            }
            asyncTaskList.clear();
            return success;
        }
    }

    /**
     * Keeps the caller's list itself, so later add, remove and clear calls change that same list.
     */
    public void setCarouselFeedItems(final List<AbstractCarouselItem> feedItems) {
        this.carouselFeedItems = feedItems;
    }

    public List<AbstractCarouselItem> getCarouselFeedItems() {
        return carouselFeedItems;
    }

    public void clearFeedItems() {
        carouselFeedItems.clear();
    }

    public void addToExistingFeedItems(final List<AbstractCarouselItem> feedItems) {
        for (AbstractCarouselItem feedItem : feedItems) {
            carouselFeedItems.add(feedItem);
        }
    }

    /**
     * Removes by index, and an index out of range throws IndexOutOfBoundsException. An int
     * argument picks this overload rather than the one taking an item.
     */
    public void closeFeedItem(final int position) {
        carouselFeedItems.remove(position);
    }

    /**
     * Removes the first element equal to item and does nothing if there is none.
     */
    public void closeFeedItem(final AbstractCarouselItem item) {
        carouselFeedItems.remove(item);
    }

    /**
     * Reports unread unless the stored marker for conversationId holds exactly this message with
     * its read flag set. With ("c1","hi") stored, ("c1","hi") gives false and ("c1","bye") gives
     * true. Once any marker exists, a null conversationId throws NullPointerException.
     */
    public boolean isUnreadMessage(String conversationId, String message) {
        boolean unread = true;

        if (readMessageList != null) {

            for (Map.Entry<String, ReadMessage> entry : readMessageList.entrySet()) {

                if (conversationId.equals(entry.getKey())) {

                    if (message.equals(entry.getValue().getLastMessage())) {

                        if (entry.getValue().getRead()) {

                            unread = false;
                        }
                    }
                }
            }

        }
        return unread;
    }

    /**
     * Keeps one marker per conversation. Storing again replaces the earlier message, so only the
     * latest one counts as read.
     */
    public void storeMessageAsRead(String conversationId, String lastMessage) {
        if (readMessageList == null) {

            readMessageList = new HashMap<>();
        }
        ReadMessage readMessage = new ReadMessage(lastMessage, true);

        readMessageList.put(conversationId, readMessage);
    }

    public void removeReadMessage(String conversationId) {
        if (readMessageList != null) {
            readMessageList.remove(conversationId);
        }
    }

    /**
     * Refills the same list object, so lists obtained earlier from getChatList see the new items.
     */
    public void setChatList(final List<ConversationCarouselItem> apiChatList) {
        if (!primaryChatList.isEmpty()) {
            primaryChatList.clear();
        }
        for (ConversationCarouselItem item : apiChatList) {
            primaryChatList.add(item);
        }
    }

    public List<ConversationCarouselItem> getChatList() {
        return primaryChatList;
    }

    /**
     * Appends only items not already present by equals, which also drops repeats within
     * apiChatList itself.
     */
    public void addToChatList(final List<ConversationCarouselItem> apiChatList) {
        for (ConversationCarouselItem item : apiChatList) {
            if (!primaryChatList.contains(item)) {
                primaryChatList.add(item);
            }
        }
    }

    public void removeChatItem(ConversationCarouselItem chatItem) {
        primaryChatList.remove(chatItem);
    }

    public void setSessionValue(final String key, final Object value) {
        sessionHolder.put(key, value);
    }

    /**
     * Returns null for a key never set. The value is cast to T without a check, so a type mismatch
     * throws where the caller uses the result.
     */
    public <T> T getSessionValue(final String key, final Class<T> returnClass) {
        return (T) sessionHolder.get(key);
    }

    /**
     * The JVM initialises this class on the first getInstance call, so INSTANCE is created lazily
     * and only once.
     */
    private static class SessionManagerHolder {
        private static final SessionManager INSTANCE = new SessionManager();
    }

    public static SessionManager getInstance() {
        return SessionManagerHolder.INSTANCE;
    }

    /**
     * The read argument is returned by getRead. storeMessageAsRead always passes true.
     */
    private class ReadMessage {
        private boolean read;
        private String lastMessage;

        public ReadMessage(String lastMessage, boolean read) {
            this.lastMessage = lastMessage;
            this.read = read;

        }

        public String getLastMessage() {
            return lastMessage;
        }

        public boolean getRead() {
            return read;
        }
    }
}
