/*
 * Callback contract receiving a Long message id and whether it is shown.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

public interface ToggleListener {

    void onToggle(Long atMsgId, boolean isShown);
}
