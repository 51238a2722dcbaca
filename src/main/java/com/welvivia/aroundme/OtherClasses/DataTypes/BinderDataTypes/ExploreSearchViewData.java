/*
 * Plain holder passing a title, a View click listener and an ObjectListener to a bound view.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes.BinderDataTypes;

import android.view.View;

import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;

public class ExploreSearchViewData {
    public String title;
    public View.OnClickListener clickListener;
    public ObjectListener listener;
}
