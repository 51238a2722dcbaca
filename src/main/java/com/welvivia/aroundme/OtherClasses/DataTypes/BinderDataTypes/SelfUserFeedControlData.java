/*
 * Plain holder pairing an int filter count with an ObjectListener callback.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes.BinderDataTypes;

import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;

public class SelfUserFeedControlData {

    public int filterCount;
    public ObjectListener listener;

}
