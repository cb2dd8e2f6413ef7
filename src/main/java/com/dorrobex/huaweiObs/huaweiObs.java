/*
 * Exposes object storage operations to the web layer as jsmethod_ calls: uploading text, a URL
 * stream or a local file, downloading to a local path, deleting one or many objects, and copying
 * an object. Each operation reads the endpoint and key pair from the module's "huaweiObs" feature
 * values and runs on a new thread. Each thread builds its own ObsClient, makes one blocking SDK
 * call and closes the client in finally. Results reach the caller through the module context as
 * JSON events: zero or more onProgress events sent with false to keep the callback open, then one
 * final onComplete, or onError when an ObsException is thrown. The operations need no call order,
 * because none of them reads the field that init sets.
 */
package com.dorrobex.huaweiObs;

import com.dorrobex.lib.Util;
import com.obs.services.ObsClient;
import com.obs.services.exception.ObsException;
import com.obs.services.model.DeleteObjectsRequest;
import com.obs.services.model.DownloadFileRequest;
import com.obs.services.model.KeyAndVersion;
import com.obs.services.model.ProgressListener;
import com.obs.services.model.ProgressStatus;
import com.obs.services.model.PutObjectRequest;
import com.obs.services.model.PutObjectResult;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class huaweiObs extends UZModule {
    static String TAG = "huaweiObs";
    /**
     * The client that init builds. Every other operation builds its own client in a local variable
     * of the same name and closes it in its finally block, so operations running at the same time
     * never use or close each other's client.
     */
    protected ObsClient obsClient = null;
    public huaweiObs(UZWebView webView) {
        super(webView);

    }

    /**
     * Reads the three feature values and stores a new client in the field; it sends nothing back
     * through moduleContext, so the JavaScript caller gets no callback from this method.
     */
    public void jsmethod_init(final UZModuleContext moduleContext) {
        String endPoint = getFeatureValue("huaweiObs", "endPoint");
        String ak = getFeatureValue("huaweiObs", "ak");
        String sk = getFeatureValue("huaweiObs", "sk");
        obsClient = new ObsClient(ak, sk, endPoint);

    }

    /**
     * Runs the upload on a worker thread so the blocking network call never runs on the caller's
     * thread; bucket, objectKey, uploadType and uploadFile are read from the call arguments inside
     * that thread.
     */
    public void jsmethod_putData(final UZModuleContext moduleContext) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String endPoint = getFeatureValue("huaweiObs", "endPoint");
                String ak = getFeatureValue("huaweiObs", "ak");
                String sk = getFeatureValue("huaweiObs", "sk");
                String bucket = moduleContext.optString("bucket");
                String objectKey = moduleContext.optString("objectKey");
                int uploadType = moduleContext.optInt("uploadType");
                String uploadFile = moduleContext.optString("uploadFile");
                ObsClient obsClient = null;
                try {
                    obsClient = new ObsClient(ak, sk, endPoint);
                    PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, objectKey);
                    // uploadType: 1 = text content, 2 = remote URL, 3 = local file path
                    if (uploadType == 1) {
                        // String.getBytes() with no charset uses the platform default, which is
                        // UTF-8 on Android, so the uploaded object holds the text's UTF-8 bytes.
                        putObjectRequest.setInput(new ByteArrayInputStream(uploadFile.getBytes()));

                    } else if (uploadType == 2) {
                        // An IOException is wrapped in an ObsException so it reaches the one catch
                        // block below and is reported as onError; the message is set explicitly
                        // because that payload reads getErrorMessage(), not getMessage().
                        InputStream is = null;
                        try {
                            is = new URL(uploadFile).openStream();
                        } catch (IOException e) {
                            e.printStackTrace();
                            ObsException error = new ObsException(e.toString(), e);
                            error.setErrorMessage(e.toString());
                            throw error;
                        }
                        putObjectRequest.setInput(is);
                    } else if (uploadType == 3) {
                        // makeRealPath turns a widget-relative path into an absolute path or an
                        // asset URL, which is why the next line checks for the asset prefix.
                        String realUrl = UZUtility.makeRealPath(uploadFile, getWidgetInfo());
                        // Assets are packed in the app, not on the filesystem, so FileInputStream
                        // cannot open them; the asset is first copied to a file named with a
                        // random UUID in the external cache so that concurrent uploads never share
                        // a copy.
                        if (realUrl.startsWith("file:///android_asset/")){
                            try {
                                InputStream is = UZUtility.guessInputStream(realUrl);
                                String newFile = UZUtility.getExternalCacheDir() + UUID.randomUUID().toString() + ".cache";
                                Util.WriteFileByInputStream(newFile,is);
                                realUrl = newFile;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        FileInputStream fis = null;
                        try {
                            // A missing file is turned into an ObsException in the same way as a
                            // failed URL above, so the caller sees onError with the exception text
                            // as msg.
                            fis = new FileInputStream(new File(realUrl));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            ObsException error = new ObsException(e.toString(), e);
                            error.setErrorMessage(e.toString());
                            throw error;
                        }
                        putObjectRequest.setInput(fis);
                    }

                    // Each progress callback sends success(ret, false), which keeps the JavaScript
                    // callback open for further events; the final events below pass true instead.
                    putObjectRequest.setProgressListener(new ProgressListener() {
                        @Override
                        public void progressChanged(ProgressStatus status) {
                            JSONObject ret = new JSONObject();
                            try {
                                ret.put("eventType", "onProgress");
                                ret.put("currentSize", status.getTransferredBytes());
                                ret.put("totalSize", status.getTotalBytes());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            moduleContext.success(ret, false);
                        }
                    });
                    // The interval is in bytes: 1024 * 1024 = 1,048,576, so progress is reported
                    // about once per MiB transferred, and a 5 MiB upload yields about five
                    // onProgress events.
                    putObjectRequest.setProgressInterval(1024 * 1024);
                    // putObject blocks this worker thread until the upload finishes or throws, so
                    // onComplete is never sent before the last progress event.
                    PutObjectResult response = obsClient.putObject(putObjectRequest);
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType", "onComplete");
                        ret.put("etag", response.getEtag());
                        ret.put("requestID", response.getRequestId());
                        ret.put("objectUrl", response.getObjectUrl());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.success(ret, true);
                } catch (ObsException e) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType", "onError");
                        ret.put("errCode", e.getErrorCode());
                        ret.put("msg", e.getErrorMessage());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    moduleContext.success(ret, true);
                } finally {
                    if (obsClient != null) {
                        try {
                            obsClient.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Uploads a local file, passing it with setFile so the SDK opens and reads the file itself
     * rather than being handed a stream as in putData.
     */
    public void jsmethod_putFile(final UZModuleContext moduleContext) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String endPoint = getFeatureValue("huaweiObs", "endPoint");
                String ak = getFeatureValue("huaweiObs", "ak");
                String sk = getFeatureValue("huaweiObs", "sk");
                String bucket = moduleContext.optString("bucket");
                String objectKey = moduleContext.optString("objectKey");
                String uploadFile = moduleContext.optString("uploadFile");
                // The path is resolved and any asset is copied before the client is created, so a
                // failed asset copy only shows up later at the existence check.
                String realUrl = UZUtility.makeRealPath(uploadFile, getWidgetInfo());
                // Assets are copied to a .cache file before upload, as in putData. If the copy fails,
                // realUrl still names the asset, which is no file, and the upload ends in onError.
                if (realUrl.startsWith("file:///android_asset/")){
                    try {
                        InputStream is = UZUtility.guessInputStream(realUrl);
                        String newFile = UZUtility.getExternalCacheDir() + UUID.randomUUID().toString() + ".cache";
                        Util.WriteFileByInputStream(newFile,is);
                        realUrl = newFile;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ObsClient obsClient = null;
                try {
                    obsClient = new ObsClient(ak, sk, endPoint);
                    // 创建上传请求
                    PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, objectKey);
                    // The existence check runs before any network call; a missing path gives
                    // onError whose msg is "File does not exist: " followed by the resolved path,
                    // with no error code set here.
                    if (!new File(realUrl).exists()) {
                        ObsException error = new ObsException("File does not exist: " + realUrl);
                        error.setErrorMessage(error.getMessage());
                        throw error;
                    }
                    putObjectRequest.setFile(new File(realUrl));
                    putObjectRequest.setProgressListener(new ProgressListener() {
                        @Override
                        public void progressChanged(ProgressStatus status) {
                            JSONObject ret = new JSONObject();
                            try {
                                ret.put("eventType", "onProgress");
                                ret.put("currentSize", status.getTransferredBytes());
                                ret.put("totalSize", status.getTotalBytes());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            moduleContext.success(ret, false);
                        }
                    });
                    // Same 1,048,576-byte progress interval as putData, so callers get the same
                    // event rate from both upload methods.
                    putObjectRequest.setProgressInterval(1024 * 1024);
                    PutObjectResult response = obsClient.putObject(putObjectRequest);
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType", "onComplete");
                        ret.put("etag", response.getEtag());
                        ret.put("requestID", response.getRequestId());
                        ret.put("objectUrl", response.getObjectUrl());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The onComplete payload carries the etag, request ID and object URL taken
                    // from the SDK's PutObjectResult.
                    moduleContext.success(ret, true);
                } catch (ObsException e) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType", "onError");
                        ret.put("errCode", e.getErrorCode());
                        ret.put("msg", e.getErrorMessage());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    moduleContext.success(ret, true);
                } finally {
                    if (obsClient != null) {
                        try {
                            obsClient.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Downloads one object to a local file on a worker thread and reports progress events, then
     * the resolved local path on completion.
     */
    public void jsmethod_downloadObject(final UZModuleContext moduleContext) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String endPoint = getFeatureValue("huaweiObs", "endPoint");
                String ak = getFeatureValue("huaweiObs", "ak");
                String sk = getFeatureValue("huaweiObs", "sk");
                String bucket = moduleContext.optString("bucket");
                String objectKey = moduleContext.optString("objectKey");
                // The default covers a missing argument and the isEmpty check covers one given as
                // ""; with objectKey "a/b.jpg" and no downloadFile, the target becomes
                // "download/a/b.jpg" before path resolution.
                String downloadFile = moduleContext.optString("downloadFile", "download/" + objectKey);
                if (downloadFile.isEmpty()){
                    downloadFile = "download/" + objectKey;
                }
                ObsClient obsClient = null;
                try {
                    obsClient = new ObsClient(ak, sk, endPoint);
                    // 创建下载请求
                    DownloadFileRequest downloadFileRequest = new DownloadFileRequest(bucket, objectKey);
                    // The resolved absolute path, not the argument as given, is what the SDK
                    // writes to and what onComplete returns as localPath.
                    final String realUrl = UZUtility.makeRealPath(downloadFile, getWidgetInfo());
                    downloadFileRequest.setDownloadFile(realUrl);
                    downloadFileRequest.setProgressListener(new ProgressListener() {
                        @Override
                        public void progressChanged(ProgressStatus status) {
                            JSONObject ret = new JSONObject();
                            try {
                                ret.put("eventType", "onProgress");
                                ret.put("currentSize", status.getTransferredBytes());
                                ret.put("totalSize", status.getTotalBytes());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            moduleContext.success(ret, false);
                        }
                    });
                    // Download progress uses the same 1,048,576-byte interval as the uploads.
                    downloadFileRequest.setProgressInterval(1024 * 1024);
                    // downloadFile blocks until the transfer ends; its return value is not read,
                    // so onComplete is sent whenever the call returns without an ObsException.
                    obsClient.downloadFile(downloadFileRequest);

                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType", "onComplete");
                        ret.put("localPath", realUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.success(ret, true);
                } catch (ObsException e) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType", "onError");
                        ret.put("errCode", e.getErrorCode());
                        ret.put("msg", e.getErrorMessage());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    moduleContext.success(ret, true);
                } finally {
                    if (obsClient != null) {
                        try {
                            obsClient.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Deletes a single object named by bucket and objectKey on a worker thread.
     */
    public void jsmethod_deleteObject(final UZModuleContext moduleContext) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String endPoint = getFeatureValue("huaweiObs", "endPoint");
                String ak = getFeatureValue("huaweiObs", "ak");
                String sk = getFeatureValue("huaweiObs", "sk");
                String bucket = moduleContext.optString("bucket");
                String objectKey = moduleContext.optString("objectKey");
                ObsClient obsClient = null;
                try {
                    obsClient = new ObsClient(ak, sk, endPoint);
                    obsClient.deleteObject(bucket, objectKey);
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType", "onComplete");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The onComplete payload holds only eventType; nothing from the delete
                    // response is passed back.
                    moduleContext.success(ret, true);
                } catch (ObsException e) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType", "onError");
                        ret.put("errCode", e.getErrorCode());
                        ret.put("msg", e.getErrorMessage());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    moduleContext.success(ret, true);
                } finally {
                    if (obsClient != null) {
                        try {
                            obsClient.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Deletes several objects in one batch request; the keys come from the objectKeys array in the
     * call arguments.
     */
    public void jsmethod_deletesObject(final UZModuleContext moduleContext) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String endPoint = getFeatureValue("huaweiObs", "endPoint");
                String ak = getFeatureValue("huaweiObs", "ak");
                String sk = getFeatureValue("huaweiObs", "sk");
                String bucket = moduleContext.optString("bucket");
                JSONArray objectKeys = moduleContext.optJSONArray("objectKeys");
                List<String> objectKeyList = new ArrayList<>();
                // An entry for which getString throws a JSONException is logged and left out, so
                // the list can hold fewer keys than the input array.
                for(int i=0;i<objectKeys.length();i++){
                    try {
                        objectKeyList.add(objectKeys.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ObsClient obsClient = null;
                try {
                    obsClient = new ObsClient(ak, sk, endPoint);
                    DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest();
                    deleteObjectsRequest.setBucketName(bucket);
                    // setQuiet(false) asks the service to report an outcome for each key, but the
                    // response is not read here, so onComplete only means the request returned
                    // without an ObsException.
                    deleteObjectsRequest.setQuiet(false);
                    // The array is sized from the list, so every slot is filled; each key is
                    // wrapped with no version ID.
                    KeyAndVersion[] keyAndVersions = new KeyAndVersion[objectKeyList.size()];
                    int index = 0;
                    for (String key : objectKeyList) {
                        keyAndVersions[index++] = new KeyAndVersion(key);
                    }
                    deleteObjectsRequest.setKeyAndVersions(keyAndVersions);
                    obsClient.deleteObjects(deleteObjectsRequest);
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType", "onComplete");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.success(ret, true);
                } catch (ObsException e) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType", "onError");
                        ret.put("errCode", e.getErrorCode());
                        ret.put("msg", e.getErrorMessage());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    moduleContext.success(ret, true);
                } finally {
                    if (obsClient != null) {
                        try {
                            obsClient.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Copies srcBucket/srcObjectKey to dstBucket/dstObjectKey with one copyObject call, so the
     * object's data is not transferred through the device.
     */
    public void jsmethod_copyObject(final UZModuleContext moduleContext) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String endPoint = getFeatureValue("huaweiObs", "endPoint");
                String ak = getFeatureValue("huaweiObs", "ak");
                String sk = getFeatureValue("huaweiObs", "sk");
                String srcBucket = moduleContext.optString("srcBucket");
                String srcObjectKey = moduleContext.optString("srcObjectKey");
                String dstBucket = moduleContext.optString("dstBucket");
                String dstObjectKey = moduleContext.optString("dstObjectKey");
                ObsClient obsClient = null;
                try {
                    obsClient = new ObsClient(ak, sk, endPoint);
                    obsClient.copyObject(srcBucket, srcObjectKey, dstBucket, dstObjectKey);
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType", "onComplete");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // As with the deletes, onComplete carries only eventType and nothing from the
                    // copy response.
                    moduleContext.success(ret, true);
                } catch (ObsException e) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("eventType", "onError");
                        ret.put("errCode", e.getErrorCode());
                        ret.put("msg", e.getErrorMessage());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    moduleContext.success(ret, true);
                } finally {
                    if (obsClient != null) {
                        try {
                            obsClient.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        };
        thread.start();
    }
}
