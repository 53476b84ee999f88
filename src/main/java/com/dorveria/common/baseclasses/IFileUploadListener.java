package com.dorveria.common.baseclasses;

import com.dorveria.common.model.ApiTokenModel;

/**
 * Implemented by the activity that hosts FileUploadHelper.
 */
public interface IFileUploadListener {
    /** One upload, or a refused file, is done. */
    void onFinish();

    /** The upload of tokenModel's file ended; status is true when the server took it. */
    void UploadFinish(ApiTokenModel tokenModel, boolean status);
}
