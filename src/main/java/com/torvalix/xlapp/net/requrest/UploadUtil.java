/*
 * One shared instance sends a file, with text fields, as a multipart form through
 * SimpleClient.execute, so the upload carries the same session cookie and connection-error mapping
 * as other requests.
 */
package com.torvalix.xlapp.net.requrest;

import com.torvalix.xlapp.exception.NoConnectException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 以 multipart/form-data 上传文件
 */
public class UploadUtil {

    private static final UploadUtil instance = new UploadUtil();

    /**
     * One listener for the whole singleton; setting it replaces the previous one for every caller.
     */
    private OnUploadProcessListener onUploadProcessListener;

    public static UploadUtil getInstance() {
        return instance;
    }

    public void setOnUploadProcessListener(OnUploadProcessListener listener) {
        this.onUploadProcessListener = listener;
    }

    /**
     * 上传文件，返回响应文本
     */
    public String toUploadFile(File file, String fileKey, String requestURL, Map<String, String> params)
            throws IOException, NoConnectException {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Null parameter values are sent as empty text parts, all placed before the file part.
            body.addFormDataPart(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        body.addFormDataPart(fileKey, file.getName(),
                RequestBody.create(MediaType.parse("application/octet-stream"), file));
        // Blocks the calling thread until the server answers.
        String result = new SimpleClient().execute(new Request.Builder().url(requestURL).post(body.build()));
        // Called only after execute returns; if execute throws, the listener is not called.
        if (onUploadProcessListener != null) {
            onUploadProcessListener.onUploadDone(file.length(), result);
        }
        return result;
    }

    public interface OnUploadProcessListener {
        void onUploadDone(long fileSize, String response);
    }
}
