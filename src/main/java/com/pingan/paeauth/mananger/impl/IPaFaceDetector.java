package com.pingan.paeauth.mananger.impl;

import com.pingan.paeauth.entity.PAFaceDetectorFrame;

public interface IPaFaceDetector {

    /**
     * detect a face from a frame image
     * @param detectionFrame PAFaceDetectorFrame
     */
    public void detectSuccess(PAFaceDetectorFrame detectionFrame);


    /**
     * Receives the failure code, for example a value from UserTips.
     */
    public void detectFailed(int reason);

    /**
     * invoked when is detecting
     * @param signal int
     */
    public void detecting(int signal);

}
