/*
 * Callback contract reporting a GroupChatData group being added or removed.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;

public interface GroupChatListener {

    void onChatAdded(GroupChatData group);

    void onChatRemoved(GroupChatData group);

}
