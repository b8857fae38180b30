package com.torletro.mediacloud;

import com.torletro.mediacloud.model.BaseModel;
import com.torletro.mediacloud.model.ConfigModel;
import com.torletro.mediacloud.model.HeartBeat;
import com.torletro.mediacloud.model.HeartbeatConfig;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaItemList;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.network.ApiRequest;

import java.util.Set;
import java.util.concurrent.Future;

/**
 * Every method runs its work on a background pool and returns at once; results and errors come
 * through Future.get().
 */
public interface MediaCloudApi
{
  /**
   * Started asynchronous initialization in background.
   * <p/>
   * It would immediately go and fetch server-specified configuration. On successful result, the
   * future returns {@code true}. If failed, the error can be gotten via {@link Future#get()}.
   * <p />
   * For example, the error could be caused by the attempt of connecting to a wrong url.
   * <p/>
   * Later calls to this method return the pending or successful result; after a failure a new
   * attempt is started.
   */
  public Future<Boolean> initialize();

  /**
   * Authorize account given by the access token.
   * <p/> <b>Asynchronous</b>
   * <p/>
   * It returns that CLS heart-beat configuration.
   *
   * @param accessToken The access token given by server.
   */
  public Future<HeartbeatConfig> authorize(String accessToken);

  /**
   * Sign out from CloudLink.
   * <p/> <b>Asynchronous</b>
   */
  public Future<Void> signOut();

  /**
   * Assure that connection of CloudLink is alive.
   * <p/> <b>Asynchronous</b>
   *
   * @param revision  The revision from the client
   */
  public Future<HeartBeat> heartBeat(int revision);

  /**
   * Create a folder in CloudLink.
   * <p/> <b>Asynchronous</b>
   *
   * @param path          The absolute file path in CloudLink server.
   * @param metaData      Metadata to describe this media
   * @param clientModifiedTimeMillis The last modified time of this media in client file system. This
   *                      value is usually gotten with {@link java.io.File#lastModified()}.
   */
  public Future<MediaItem> createFolder(String path,
                                        MediaMetadata metaData,
                                        long clientModifiedTimeMillis);

  /**
   * Get remote change item list.
   * <p/> <b>Asynchronous</b>
   *
   * <br/>Input:
   * @param revisionFrom  The starting revision.
   * @param revisionTo    The ending revision. It is only sent when greater than 0.
   * @param pageIndex     To support retrieving bulk of result. It is only sent when greater than 0.
   *
   * <br/>Output:
   * @return List of the changes
   */
  public Future<MediaItemList> getChanges(int revisionFrom,
                                          int revisionTo,
                                          int pageIndex);

  /**
    * Get the configurations regarding uploading a file.
    * <p/> <b>Asynchronous</b>
    * <p/>
    * After the configuration is retrieved, uploading through HTTP/HTTPS is usually the next step.
    */
  public Future<ConfigModel> getUploadRequest(String path, // The absolute file path in CloudLink server.
                                              long clientModifiedTimeMillis, // The client side timestamp of the uploading file.
                                              MediaType mediaType,
                                              MediaMetadata metaData,  // Metadata for tags
                                              int totalPartAmount,
                                              long size); // Upload file size in bytes

  /**
   * Get all parts that are uploaded.
   * <p/> <b>Asynchronous</b>
   *
   * <br/>Input:
   * @param uploadId uploadID to upload chunks of file. It is returned from
   *                 {@link #getUploadRequest(String, long, MediaType, MediaMetadata, int, long)}.
   */
  public Future<Set<Integer>> listUploadedParts(String uploadId);

  /**
     * To complete the upload process
     * <p/> <b>Asynchronous</b>
     * <p/>
     * When client finishes transferring an uploading file to server, it must call this to get
     * feedback.
     *
     * <br/>Input:
     * @param uploadId uploadID to upload chunks of file. It is returned from
     *                 {@link #getUploadRequest(String, long, MediaType, MediaMetadata, int, long)}.
     * @param totalPartAmount The total part amount.
     */
  public Future<MediaItem> completeUpload(String uploadId,
                                          int totalPartAmount);

  /**
   * Abort uploading process.
   * <p/> <b>Asynchronous</b>
   *
   * <br/>Input:
   * @param uploadId  uploadID to upload chunks of file. It is returned from
   *                  {@link #getUploadRequest(String, long, MediaType, MediaMetadata, int, long)}.
   */
  public Future<Boolean> abortUpload(String uploadId);

  /**
   * To get the configuration for a downloading GET request.
   * <p/> <b>Asynchronous</b>
   *
   * <br/>Input:
   * @param path The path of downloading media.
   */
  public Future<ApiRequest> getDownloadRequest(String path);

   /**
   * To get the metadata of a folder or file.
   * <p/> <b>Asynchronous</b>
   * <p/>
   * There are two modes of this method, and they depend on the concrete meaning of input
   * parameters.
   * <br/> 1. Single item specific, to get metadata of the specific folder or file.
   * <br/> 2. Batch item specific, to get metadata array of a set of specific folders or files.
   *
   * <br/>Input:
   * @param paths        The absolute file path in CloudLink server.
   *
   * <br/>Output:
   * @return             The metadata for each media item.
   */
  public Future<MediaItemList> getMetadata(String[] paths);

  /**
  * Delete a folder or file.
  * <p/> <b>Asynchronous</b>
  *
  * <br/>Input:
  * @param path The absolute file path in CloudLink server.
  */
  public Future<Void> delete(String path);
}
