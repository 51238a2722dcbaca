/*
 * A square gallery folder tile showing a thumbnail, the folder name, its item count and an
 * optional type icon. Child views are looked up once inflation finishes, and bindFolder fills
 * them. Click listeners go to the inner clickableArea rather than to the tile itself.
 */
package com.welvivia.aroundme.Views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.data.MediaUtils;

public class GalleryFolderSquareView extends SquareFrameLayout {
	
	TextView resourceAmount, windowTag;
    ImageView  thumbnail, typeIndicator2;
    FrameLayout clickableArea;
    
    
    
    public GalleryFolderSquareView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        
       
        

    }
    
    public void findViews() {
    	
    	
        clickableArea = (FrameLayout)findViewById(R.id.clickableArea);
        resourceAmount = (TextView)findViewById(R.id.resourceAmount); 
        windowTag = (TextView)findViewById(R.id.windowTag);
        typeIndicator2 = (ImageView)findViewById(R.id.typeIndicator);
        thumbnail = (ImageView)findViewById(R.id.thumbnail);

        
    }
    
    public void bindFolder(Context context,Integer typeId, Uri url, String windowId, long amount) {
    	
    	// A typeId of -1 hides the type icon. Any other value is mapped to an icon by
    	// MediaUtils.getTypeIconResource.
    	if(typeId ==  -1 ) {
    		typeIndicator2.setVisibility(View.GONE);
    	}
    	
    	else {
    		typeIndicator2.setVisibility(View.VISIBLE);
    		typeIndicator2.setImageResource(MediaUtils.getTypeIconResource(typeId));
    	}

    	// The old drawable is cleared first, so a reused tile does not keep the previous folder's
    	// picture while Glide loads. thumbnail(0.4f) shows a copy at 40% size first.
    	thumbnail.setImageDrawable(null);
    	com.bumptech.glide.Glide.with(context)
    	   .load(url)

    	   .thumbnail
    	   (0.4f)
           .into(thumbnail);
    	
    	windowTag.setText(windowId);
    	// The count is shown as decimal text, so 12 shows as "12".
    	resourceAmount.setText(""+ amount);
    	
    	

    }
    
 


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

	/**
	 * Forwards to clickableArea, which findViews sets after inflation, so taps on that inner area
	 * trigger the listener.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		clickableArea.setOnClickListener(listener);
	}

    public GalleryFolderSquareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	public void setJobListner(ExtendedStringListener extendedStringListener) {
		
		
	}
}
