/*
 * Callback contract for chat events: unread count, chat summary text, name and photo changes, and
 * a selected message id.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

public interface ChatListener {

    void onUnreadCount(int value);

    void onChatUpdated(String name, String photo, String lastMessage, String upcomingMessage);

    void onNameChanged(String userName, String photo);

    void onChatSelected(Long atMsgId);
}
