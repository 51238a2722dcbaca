// Stand-in for SimpleCropView's Callback.
package com.isseiaoki.simplecropview.callback;

public interface Callback {
    void onError(Throwable e);
}
