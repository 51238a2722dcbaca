package com.welvivia.aroundme.Views.Medias.VideoTrimmerView;

/**
 * One extracted strip frame: the saved image file (null when no frame could be read) and its time
 * in ms within the video.
 */
public class ThumbnailFrame {
    public String path;
    public long time;
}
