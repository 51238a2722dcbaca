package com.welvivia.aroundme.Views.CustomMakers;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Full-size download control for the media views. It looks and acts as its compact twin.
 */
public class AroundDownloadView extends AroundDownloadViewMini {

	public enum DownloadStatus {
		PREPARE, DOWNLOADING, ERROR
	}

	public AroundDownloadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AroundDownloadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A finished upload leaves nothing to show.
	 */
	public void setFinished(boolean finished) {
		setVisibility(finished ? GONE : VISIBLE);
	}
}
