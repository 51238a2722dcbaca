/*
 * Plain holder with public fields for a title, a View click listener and an ObjectListener
 * callback.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes.BinderDataTypes;

import android.view.View;

import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;

public class Heading1Data {
    public String title;
    public View.OnClickListener onClickListener;
    public ObjectListener listener;

}
