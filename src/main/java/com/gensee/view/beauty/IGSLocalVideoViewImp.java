package com.gensee.view.beauty;

/**
 * The preview view that GSVideoCapture renders into.
 */
public interface IGSLocalVideoViewImp {
}
