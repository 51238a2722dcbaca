/*
 * Draws its image over a tinted circle drawable. The tint comes from the first entry of
 * StyleableIds.circleColorAttrs and defaults to white. setActive switches the circle between that
 * colour and grey_200, and setCircleColor installs a newly tinted circle.
 */
package com.welvivia.aroundme.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.welvivia.aroundme.R;
import com.welvivia.aroundme.StyleableIds;

public class CircleColorImageView extends ImageView {
	int backgroundColor =  Color.WHITE;
    
    
    public CircleColorImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        
    }
    
    /**
     * Tints whichever background the constructor or setCircleColor last installed. It never
     * changes backgroundColor, so reactivating restores the attribute colour.
     */
    public void setActive(boolean value) {
    	
    	if(value) {
    		getBackground().setColorFilter(backgroundColor, Mode.SRC_IN);
    	}
    	
    	else {
    		getBackground().setColorFilter(ContextCompat.getColor(getContext(),
                    R.color.grey_200), Mode.SRC_IN);
    	}
    	
    }
    
    public void setCircleColor(int color) {
    	
    	Drawable background = getContext().getResources().getDrawable(R.drawable.circle_tintable);
    	
    	background.setColorFilter(color, Mode.SRC_IN);
    	background.mutate();
    	setBackgroundDrawable(background);
    }
    
    public CircleColorImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        if(attrs!=null) {
        	TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, 
        			StyleableIds.circleColorAttrs,
        			0, 0);
        	
        	
        	
        	// An unset attribute yields -1, which as a colour int is 0xFFFFFFFF, so the circle is
        	// white again. Without attrs, the field's white default also stays.
        	backgroundColor = ta.getColor(0, -1);
	        ta.recycle();
        				
        	
		}
        
        Drawable background = context.getResources().getDrawable(R.drawable.circle_tintable);
        
        background.setColorFilter(backgroundColor, Mode.SRC_IN);
        
        
        
        setBackgroundDrawable(background);
        
        
        
        
    }

    
}
