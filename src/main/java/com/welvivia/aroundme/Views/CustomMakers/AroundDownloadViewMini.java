/*
 * Compact download control for the DownloadControl interface: a toggle layout swaps between a
 * progress bar and a round button, and each call sets the button's icon and colour and records a
 * DownloadStatus for getStatus. Going by the code, setExpanded shows the progress bar and reports
 * DOWNLOADING, collapse shows a red close button and reports ERROR, and setLoading shows the
 * button in red and reports PREPARE. expand, cancel and reset leave the status unchanged.
 */
package com.welvivia.aroundme.Views.CustomMakers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.AroundToggleViewFrameLayout;
import com.welvivia.aroundme.Views.CircleColorImageView;

public class AroundDownloadViewMini extends FrameLayout implements DownloadControl {
	/**
	 * Selects the upload icon over the download icon in updateIcon; cancel sets it and expand
	 * clears it.
	 */
	boolean uploading = false;
	AroundToggleViewFrameLayout toggleLayout;
	View progressBar;
	CircleColorImageView downloadButton;
	public AroundDownloadView.DownloadStatus status = AroundDownloadView.DownloadStatus.PREPARE;

	public AroundDownloadViewMini(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AroundDownloadViewMini(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context, R.layout.mini_download_view, this);
		toggleLayout = (AroundToggleViewFrameLayout) findViewById(R.id.toggleLayout);
		progressBar = findViewById(R.id.loadingProgressBar);
		downloadButton = (CircleColorImageView) findViewById(R.id.downloadButton);
	}

	@Override
	public void setProgress(int progress) {

	}

	@Override
	public void setExpanded(boolean cancelledDownload) {
		reset();
		status = AroundDownloadView.DownloadStatus.DOWNLOADING;
	}

	@Override
	public void collapse() {
		downloadButton.setImageResource(R.drawable.ic_close_white_fg);
		downloadButton.setCircleColor(ContextCompat.getColor(getContext(), R.color.red_500));
		toggleLayout.switchViewAnimated(downloadButton);
		status = AroundDownloadView.DownloadStatus.ERROR;
	}


	@Override
	public void setLoading(boolean connect) {
		// Keeps the current icon and only repaints the circle red.
		downloadButton.setCircleColor(ContextCompat.getColor(getContext(), R.color.red_500));
		toggleLayout.switchViewAnimated(downloadButton);
		status = AroundDownloadView.DownloadStatus.PREPARE;
	}

	@Override
	public void expand() {
		uploading = false;
		updateIcon();
	}

	@Override
	public void reset() {
		// Shows the progress bar; updateIcon then resets the hidden button to its blue upload or
		// download look.
		toggleLayout.switchViewAnimated(progressBar);
		updateIcon();
	}

	@Override
	public void cancel() {
		uploading = true;
		updateIcon();
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public AroundDownloadView.DownloadStatus getStatus() {
		return status;
	}

	/**
	 * Always repaints the circle blue, so calling it after collapse or setLoading replaces their
	 * red.
	 */
	void updateIcon() {
		if (uploading) {
			downloadButton.setImageResource(R.drawable.ic_upload_fg);
		} else {
			downloadButton.setImageResource(R.drawable.ic_download_fg);
		}
		downloadButton.setCircleColor(ContextCompat.getColor(getContext(), R.color.blue_500));
	}
}
