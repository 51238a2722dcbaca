/*
 * Plain holder pairing a title string with an ObjectListener callback.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes.BinderDataTypes;

import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;

public class TrendingProfileData {

    public String title;
    public ObjectListener listener;
}
