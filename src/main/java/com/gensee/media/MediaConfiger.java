package com.gensee.media;

/**
 * Media settings shared by the whole library.
 */
public class MediaConfiger {
    /**
     * One instance for the whole process, created when the class loads.
     */
    private static final MediaConfiger configer = new MediaConfiger();
    /**
     * Volatile, so a change made on one thread is seen by others without locking.
     */
    private volatile boolean onlyPreview = false;

    public static MediaConfiger getConfiger() {
        return configer;
    }

    /**
     * @return true when frames are only shown and not sent
     */
    public boolean isOnlyPreview() {
        return onlyPreview;
    }

    public void setOnlyPreview(boolean onlyPreview) {
        this.onlyPreview = onlyPreview;
    }
}
