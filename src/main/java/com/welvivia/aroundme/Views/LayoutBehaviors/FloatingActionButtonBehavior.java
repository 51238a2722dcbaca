/*
 * Keeps a view above a snackbar in a CoordinatorLayout. It declares a dependency on any snackbar
 * layout, and each time that snackbar moves it shifts the view up by the part of the snackbar that
 * is on screen.
 */
package com.welvivia.aroundme.Views.LayoutBehaviors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class FloatingActionButtonBehavior extends CoordinatorLayout.Behavior<View> {

    public FloatingActionButtonBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Example: with a snackbar height of 120, a translation of 120 (off screen) gives 0 and a
        // translation of 0 (fully shown) gives -120. min stops the view from ever moving down.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }

}
