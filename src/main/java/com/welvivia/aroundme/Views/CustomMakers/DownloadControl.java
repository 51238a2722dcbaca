/*
 * Controls for a collapsible download view: expand or collapse, loading and progress, cancel and
 * reset, status reporting, click handling, visibility and access to the view itself.
 */
package com.welvivia.aroundme.Views.CustomMakers;

import android.view.View;

public interface DownloadControl {

    void setExpanded(boolean expanded);

    void collapse();

    void setLoading(boolean isLoading);

    void expand();

    void reset();

    void setProgress(int progress);

    void cancel();

    AroundDownloadView.DownloadStatus getStatus();

    View getView();

    void setOnClickListener(View.OnClickListener listener);

    void setVisibility(int visibility);
}
