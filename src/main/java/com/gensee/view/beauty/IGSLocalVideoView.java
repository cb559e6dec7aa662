package com.gensee.view.beauty;

import com.gensee.view.ILocalVideoView;

/**
 * A local preview whose capture smooths the picture; the type picks the preview view it renders into.
 */
public interface IGSLocalVideoView extends ILocalVideoView {

    /**
     * The type picks the preview view that the capture renders into.
     */
    void setGSLocalVideoViewType(IGSLocalVideoViewType type);
}
