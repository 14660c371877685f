package com.huawei.camera.model.capture.beautyme;

/**
 * A wrapper of MeiWo SDK.
 * The meiWo SDK supports face registration and skin/face beauty.<br>
 */
public interface IMeiwo {

    /**
     * Returns the beauty parameters stored for one face index.
     */
    SFBParameter getSFBParameter(int index);

    boolean registerFace(int orientation, int userId,
                         byte[] srcData, int width, int height);

    /**
     * Returns the processed frame. The implementation may return the input array itself.
     */
    byte[] setSFBParameter(int index, SFBParameter sFBParameter, byte[] input, int width, int height, int defaultValue);

}
