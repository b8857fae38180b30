/*
 * Singleton client for the CloudLink server that turns each API call into a Callable on a fixed
 * pool of three threads and returns its Future. Every task first calls ensureInitialized, then
 * builds an ApiRequest to a server path and runs it with HttpExecutor.execute3. It throws the
 * response's error on failure and otherwise reads the JSON reply. getInstance fills the static
 * app, locale and device values and registers the init URL. initialize fetches the server's map of
 * method names to URLs, and authorize registers more paths and stores the access token that later
 * calls send.
 */
package com.torletro.mediacloud;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.mediacloud.model.BaseModel;
import com.torletro.mediacloud.model.ConfigModel;
import com.torletro.mediacloud.model.HeartBeat;
import com.torletro.mediacloud.model.HeartbeatConfig;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaItemList;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.MetadataWrapper;
import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.network.ApiRequest.HttpMethod;
import com.torletro.mediacloud.network.ApiResponse;
import com.torletro.mediacloud.network.HttpExecutor;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.browse2.PriorityThreadFactory;
import com.torletro.util.FileNames;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaCloudClient implements MediaCloudApi
{
  private final static String logTag = "f";
  /**
   * Created eagerly; getInstance completes its setup once, guarded by mInit.
   */
  private static MediaCloudClient instance = new MediaCloudClient();

  // Mandatory values
  private static String appVersion = "1.0"; // $major.$minor
  /**
   * These statics are defaults that initInternal overwrites; initialize sends them all as request
   * parameters.
   */
  private static String versionType = "Android";
  private static String buildNumber = "1.0";
  private static String serialNumber = null; // product serial number
  /**
   * Stays EN_US when the device locale has no exact match in SupportedLocale.
   */
  private static SupportedLocale locale = SupportedLocale.EN_US; // the locale setting of app
  private static String deviceUuid = null;

  /**
   * With three worker threads, at most three requests run at once and later submissions queue.
   */
  private ExecutorService executor = Executors.newFixedThreadPool(3, new PriorityThreadFactory(
      "CLS" + "-thread-pool"));

  private MediaCloudClient()
  {
  }

  /**
   * Returns instance of CLS API client.
   * <p/>
   * You <b>must</b> then call {@link #initialize()} to finish CLS initialization.
   */
  public synchronized static MediaCloudApi getInstance(Context ctx)
  {
    // mInit is set only after initInternal returns, so a null ctx leaves it false and the next
    // call tries again.
    if (!instance.mInit)
    {
      instance.initInternal(ctx);
      // The init URL is registered here because the init task reads ApiMethod.INIT.serverPath.
      // Which of the two URL resources is used depends on App.isTorletroDirExists().
      ApiMethod.registerServerPath("init",
          App.getResourceString(App.isTorletroDirExists() ? R.string.CLOUD_DEVELOPING_URL : R.string.CLOUD_PRODUCTION_URL));
      instance.mInit = true;
    }
    return instance;
  }

  /**
   * Null until authorize succeeds. It is then replaced by the token in the server's reply, cleared
   * by signOut, and sent by every other request.
   */
  String accessToken;

  private boolean mInit = false;

  /**
   * Internal initialization by {@link #getInstance(Context)}
   */
  private void initInternal(Context ctx)
  {
    if (ctx == null)
    {
      throw new IllegalArgumentException("Mandatory argument missed: ctx");
    }
    String versionName = null;

    versionName = App.getVersionName();
    // Falls back to the current buildNumber, the default "1.0", when the app reports no version
    // name.
    if (TextUtils.isEmpty(versionName)) { versionName = buildNumber; }

    // The name is cut at the first space and then at its second dot. For example, "2.3.1 beta"
    // gives buildNumber "2.3.1", and with dots at 1 and 3, appVersion "2.3". "2.3" or "5" have no
    // second dot and are used whole.
    int spaceIdx = versionName.indexOf(" ");
    if (spaceIdx >= 0) { versionName = versionName.substring(0, spaceIdx); }
    buildNumber = versionName;

    int dotIdx = versionName.indexOf(".");
    int dotIdx2ndPos = versionName.indexOf(".", dotIdx + 1);
    if (dotIdx2ndPos < 0) { appVersion = versionName; }
    else { appVersion = versionName.substring(0, dotIdx2ndPos); }
    serialNumber = App.getResourceString(R.string.CONFIG_SR_NUMBER);
    versionType = App.getResourceString(R.string.CONFIG_VERSION_TYPE);

    // Locale.toString gives codes such as "zh_TW". Only an exact match replaces the default, so
    // "en_GB" or a bare "de" keeps EN_US.
    SupportedLocale supported =
        SupportedLocale.fromLocaleCode(Locale.getDefault().toString());
    if (supported != null) { locale = supported; }

    // Name-based UUID from the device id's bytes, so the same device id yields the same UUID on
    // every run.
    deviceUuid =
        UUID.nameUUIDFromBytes(FileNames.getDeviceId(ctx).getBytes()).toString();
  }

  @Override
  public synchronized Future<Boolean> initialize()
  {
    // Returns the cached future, whether pending or succeeded. The cache is reset to null after a
    // failure so the next call starts a fresh attempt.
    if (initFuture != null) { return initFuture; }
    FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>()
    {
      @Override
      public Boolean call() throws CloudException
      {
        return doInitialize();
      }

      private Boolean doInitialize() throws CloudException
      {
        ApiRequest request = ApiRequest.create(HttpMethod.GET, ApiMethod.INIT.serverPath);
        request.addParam("ap", "PowerDVD");
        request.addParam("version", MediaCloudClient.appVersion);
        request.addParam("versionType", MediaCloudClient.versionType);
        request.addParam("buildNumber", MediaCloudClient.buildNumber);
        request.addParam("SR", MediaCloudClient.serialNumber);
        request.addParam("locale", MediaCloudClient.locale.localeCode);
        request.addParam("apiVersion", "1.0");
        request.addParam("UUID", MediaCloudClient.deviceUuid);

        ApiResponse response = HttpExecutor.execute3(request);
        if (!response.success)
        {
          // Clearing the cached future lets a later initialize or ensureInitialized call retry
          // instead of getting this failure again.
          initFuture = null;
          throw response.error;
        }

        JSONObject json = response.json;
        // Each key of the reply is a method name mapped to its URL. A value that can't be read as
        // a string is logged and skipped, so one bad entry does not fail init.
        for (Iterator<String> it = json.keys(); it.hasNext(); )
        {
          String methodName = it.next();
          try
          {
            ApiMethod.registerServerPath(methodName, json.getString(methodName));
          }
          catch (JSONException e)
          {
            Log.w(logTag, "Method of [" + methodName + "] doesn't have any mapping URL.");
          }
        }
        return true;
      }
    });
    // Cached before the task is queued, so calls that follow get this future instead of starting
    // another.
    initFuture = task;
    executor.execute(task);
    return initFuture;
  }

  /**
   *
   * @throws Exception When something goes wrong from
   * {@link HttpExecutor#execute3(com.torletro.mediacloud.network.ApiRequest)} or
   * methods of {@link Future}.
   */
  final synchronized void ensureInitialized() throws Exception
  {
    // Reuses the init future or starts one. Because the method is synchronized, pool threads enter
    // it one at a time.
    Future<Boolean> future = initialize();
    try
    {
      // A still-queued init task runs in this thread; one already running elsewhere is awaited.
      if (future instanceof Runnable) { ((Runnable) future).run(); }
      // get blocks until the task finishes and rethrows a task failure wrapped in an
      // ExecutionException.
      initResult = future.get();
      if (!initResult) { initFuture = null; }
    }
    catch (Exception e)
    {
      // Clearing the future on any exception, including an interrupted wait, makes the next
      // request start init over.
      initResult = false;
      initFuture = null;
      Log.e(logTag, "init failed: " + e.getMessage());
      // The cause is rethrown so callers see the error from the init task itself rather than the
      // ExecutionException wrapping it; an exception without a cause is rethrown as it is.
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
  }

  /**
   * Holds the result of the last init wait; it is false after any failure.
   */
  private boolean initResult = false;

  /**
   * Shared by initialize, the init task and ensureInitialized; null means there is no usable init
   * attempt.
   */
  private Future<Boolean> initFuture = null;

  @Override
  public final Future<HeartbeatConfig> authorize(final String authToken)
  {
    Log.v(logTag, "authorize");
    return executor.submit(new Callable<HeartbeatConfig>()
    {
      @Override
      public HeartbeatConfig call() throws Exception
      {
        return doAuthorize();
      }

      private HeartbeatConfig doAuthorize() throws Exception
      {
        // Init is awaited inside the pool thread, so authorize works even if initialize was never
        // called.
        ensureInitialized();

        ApiRequest request = ApiRequest.create(HttpMethod.POST, ApiMethod.AUTHORIZE.serverPath);
        // The caller's token is sent, but the token stored afterwards is the one in the reply.
        request.addParam("accessToken", authToken);
        request.addParam("locale", MediaCloudClient.locale.localeCode);

        ApiResponse response = HttpExecutor.execute3(request);
        if (!response.success) { throw response.error; }

        JSONObject json = response.json;

        HeartbeatConfig config = new HeartbeatConfig(json);
        // Stored before "api" is read, so a reply lacking that object fails the future with a
        // JSONException yet leaves the new token in place.
        accessToken = config.getString("accessToken");

        JSONObject apiJson = json.getJSONObject("api");
        // Registers each method path listed under "api"; unreadable entries are logged and skipped
        // as in init.
        for (Iterator<String> it = apiJson.keys(); it.hasNext(); )
        {
          String methodName = it.next();
          try
          {
            ApiMethod.registerServerPath(methodName, apiJson.getString(methodName));
          }
          catch (JSONException e)
          {
            Log.w(logTag, "Method of [" + methodName + "] doesn't have any mapping URL.");
          }
        }
        return config;
      }
    });
  }

  @Override
  public final Future<Void> signOut()
  {
    Log.v(logTag, "signOut");
    return executor.submit(new Callable<Void>()
    {
      @Override
      public Void call() throws Exception
      {
        ensureInitialized();
        ApiRequest request = ApiRequest.create(HttpMethod.POST, ApiMethod.SIGN_OUT.serverPath);
        request.addParam("accessToken", accessToken);
        // The stored token is dropped before the request runs, so the client is signed out locally
        // even when the server call fails.
        accessToken = null;
        ApiResponse response = HttpExecutor.execute3(request);
        if (!response.success) { throw response.error; }
        return null;
      }
    });
  }

  @Override
  public final Future<HeartBeat> heartBeat(final int localRevision)
  {
    Log.v(logTag, "heartBeat");
    return executor.submit(new Callable<HeartBeat>()
    {
      @Override
      public HeartBeat call() throws Exception
      {
        ensureInitialized();
        ApiRequest request = ApiRequest.create(HttpMethod.POST, ApiMethod.HEART_BEAT.serverPath);
        // Like every call after authorize, this sends the stored accessToken, which is null before
        // authorize succeeds.
        request.addParam("accessToken", accessToken);
        request.addParam("revision", String.valueOf(localRevision));
        ApiResponse response = HttpExecutor.execute3(request);
        if (!response.success) { throw response.error; }

        HeartBeat result = new HeartBeat(response.json);
        return result;
      }
    });
  }

  @Override
  public final Future<MediaItem> createFolder(
      final String path,
      final MediaMetadata metaData,
      final long clientModified)
  {
    Log.v(logTag, "createFolder");
    final MediaType mediaType = null;
    return executor.submit(new Callable<MediaItem>()
    {
      @Override
      public MediaItem call() throws Exception
      {
        ensureInitialized();
        ApiRequest request = ApiRequest.create(HttpMethod.POST, ApiMethod.CREATE_FOLDER.serverPath);
        request.addParam("accessToken", accessToken);
        request.addParam("path", path);
        // clientModified arrives in milliseconds and is sent as whole seconds with truncation, so
        // 1500 ms is sent as 1.
        request.addParam("clientModified", clientModified / 1000);
        if (metaData != null)
        {
          // Without metadata an empty JSON object is sent as tags, so the parameter is never
          // absent.
          request.addParam("tags", metaData.json.toString());
        }
        else
        {
          request.addParam("tags", "{}");
        }
        if (mediaType != null)
        {
          request.addParam("mediaType", mediaType.value);
        }
        ApiResponse response = HttpExecutor.execute3(request);
        if (!response.success) { throw response.error; }

        MediaItem item = new MediaItem(response.json);
        return item;
      }
    });
  }

  @Override
  public final Future<MediaItemList> getChanges(final int minRevision,
                                                final int maxRevision,
                                                final int pageIndex)
  {
    Log.v(logTag, "changes");
    final int maxResult = 400;
    return executor.submit(new Callable<MediaItemList>()
    {
      @Override
      public MediaItemList call() throws Exception
      {
        ensureInitialized();
        ApiRequest request = ApiRequest.create(HttpMethod.POST, ApiMethod.CHANGES.serverPath);
        request.addParam("accessToken", accessToken);
        request.addParam("revisionFrom", String.valueOf(minRevision));
        // revisionTo and pageIndex are sent only when positive, while pageSize is always 400. For
        // example, getChanges(10, 0, 2) sends revisionFrom=10, pageSize=400 and pageIndex=2.
        if (maxRevision > 0) { request.addParam("revisionTo", maxRevision); }
        if (maxResult > 0) { request.addParam("pageSize", maxResult); }
        if (pageIndex > 0) { request.addParam("pageIndex", pageIndex); }
        ApiResponse response = HttpExecutor.execute3(request);
        if (!response.success) { throw response.error; }

        MediaItemList itemList = new MediaItemList(response.json);
        return itemList;
      }
    });
  }

  @Override
  public final Future<ConfigModel> getUploadRequest(final String path,
                                                    final long clientLastModified,
                                                    final MediaType mediaType,
                                                    final MediaMetadata metaData,
                                                    final int totalPartAmount,
                                                    final long size)
  {
    Log.v(logTag, "getUploadRequest");
    return executor.submit(new Callable<ConfigModel>()
    {
      @Override
      public ConfigModel call() throws Exception
      {
        ensureInitialized();
        ApiRequest request = ApiRequest.create(HttpMethod.POST, ApiMethod.UPLOAD_FILE.serverPath);
        request.addParam("accessToken", accessToken);
        request.addParam("path", path);
        request.addParam("clientModified", clientLastModified / 1000);
        // mediaType must be non-null; a null one fails the returned future.
        request.addParam("mediaType", mediaType.value);
        if (metaData != null)
        {
          request.addParam("tags", metaData.json.toString());
        }
        else
        {
          request.addParam("tags", "{}");
        }
        request.addParam("totalPartAmount", totalPartAmount);
        // size is sent only when positive; tags default to an empty object as in createFolder.
        if (size > 0) { request.addParam("size", size); }
        ApiResponse response = HttpExecutor.execute3(request);
        if (!response.success) { throw response.error; }

        ConfigModel config = new ConfigModel(response.json);
        return config;
      }
    });
  }

  @Override
  public final Future<Set<Integer>> listUploadedParts(final String uploadId)
  {
    Log.v(logTag, "listUpload");
    return executor.submit(new Callable<Set<Integer>>()
    {
      @Override
      public Set<Integer> call() throws Exception
      {
        return doListUploadedParts();
      }

      private Set<Integer> doListUploadedParts() throws Exception
      {
        ensureInitialized();
        // The uploadId string itself is the request's server path, as in completeUpload and
        // abortUpload, rather than a path from ApiMethod.
        ApiRequest request = ApiRequest.create(HttpMethod.POST, uploadId);
        request.addParam("accessToken", accessToken);
        ApiResponse response = HttpExecutor.execute3(request);
        if (!response.success) { throw response.error; }
        Set<Integer> partSet = new HashSet<Integer>();
        JSONObject json = response.json;
        JSONObject parts = json.getJSONObject("parts");
        // Part numbers arrive as the keys of the parts object, so {"1":…, "3":…} gives {1, 3}. A
        // key that isn't an integer is logged and left out.
        for (Iterator<String> it = parts.keys(); it.hasNext(); )
        {
          String rawPartKey = it.next();
          try { partSet.add(Integer.parseInt(rawPartKey)); }
          catch (Exception e) { Log.e(logTag, "Parse uploaded part number failed", e); }
        }
        return partSet;
      }
    });
  }

  @Override
  public final Future<MediaItem> completeUpload(final String uploadId, final int totalPartAmount)
  {
    Log.v(logTag, "completeUpload");
    return executor.submit(new Callable<MediaItem>()
    {
      @Override
      public MediaItem call() throws Exception
      {
        ensureInitialized();
        ApiRequest request = ApiRequest.create(HttpMethod.POST, uploadId);
        request.addParam("accessToken", accessToken);
        request.addParam("totalPartAmount", totalPartAmount);
        ApiResponse response = HttpExecutor.execute3(request);
        if (!response.success) { throw response.error; }
        MediaItem result = new MediaItem(response.json);
        return result;
      }
    });
  }

  @Override
  public final Future<Boolean> abortUpload(final String uploadId)
  {
    Log.v(logTag, "abortUpload");
    return executor.submit(new Callable<Boolean>()
    {
      @Override
      public Boolean call() throws Exception
      {
        ensureInitialized();
        ApiRequest request = ApiRequest.create(HttpMethod.POST, uploadId);
        request.addParam("accessToken", accessToken);
        ApiResponse response = HttpExecutor.execute3(request);
        if (!response.success) { throw response.error; }
        // true is the only value returned; a failed abort throws instead.
        return true;
      }
    });
  }

  @Override
  public final Future<ApiRequest> getDownloadRequest(final String path)
  {
    Log.v(logTag, "getDownloadRequest");
    return executor.submit(new Callable<ApiRequest>()
    {
      @Override
      public ApiRequest call() throws Exception
      {
        ensureInitialized();
        ApiRequest request = ApiRequest.create(HttpMethod.POST, ApiMethod.DOWNLOAD_FILE.serverPath);
        request.addParam("accessToken", accessToken);
        request.addParam("path", path);
        ApiResponse response = HttpExecutor.execute3(request);
        if (!response.success) { throw response.error; }
        // The POST only obtains downloadURL. A GET request for that URL is returned unexecuted for
        // the caller to run, and it carries no accessToken parameter.
        MetadataWrapper wrappedJson = new MetadataWrapper(response.json);
        String downloadUrl = wrappedJson.getString("downloadURL");
        return ApiRequest.create(HttpMethod.GET, downloadUrl);
      }
    });
  }

  @Override
  public final Future<MediaItemList> getMetadata(final String[] paths)
  {
    Log.v(logTag, "metadata");
    final int wantedRevision = 0;
    return executor.submit(new Callable<MediaItemList>()
    {
      @Override
      public MediaItemList call() throws Exception
      {
        ensureInitialized();
        ApiRequest request = ApiRequest.create(HttpMethod.POST, ApiMethod.METADATA.serverPath);
        request.addParam("accessToken", accessToken);
        // Adds one repeated path parameter per entry; a null or empty array sends none.
        if (paths != null && paths.length > 0)
        {
          for (int i = 0; i < paths.length; ++i)
          {
            request.addParam("path", paths[i]);
          }
        }
        if (wantedRevision > 0)
        {
          request.addParam("revision", wantedRevision);
        }
        ApiResponse response = HttpExecutor.execute3(request);
        if (!response.success) { throw response.error; }
        MediaItemList list = new MediaItemList(response.json);
        return list;
      }
    });
  }

  @Override
  public final Future<Void> delete(final String path)
  {
    Log.v(logTag, "delete");
    final boolean wantedRecursive = false;
    return executor.submit(new Callable<Void>()
    {
      @Override
      public Void call() throws Exception
      {
        ensureInitialized();
        ApiRequest request = ApiRequest.create(HttpMethod.POST, ApiMethod.DELETE.serverPath);
        request.addParam("accessToken", accessToken);
        request.addParam("path", path);
        if (wantedRecursive) {  request.addParam("recursive", "true"); }
        // The current time in whole seconds is sent as clientModified.
        request.addParam("clientModified", System.currentTimeMillis() / 1000L);
        ApiResponse response = HttpExecutor.execute3(request);
        if (!response.success)
        {
          throw response.error;
        }
        return null;
      }
    });

  }

  /**
   * CLS supports a specific list of locale, and the names are based on ISO-639-1 language code and
   * ISO-3166 country code.
   */
  enum SupportedLocale
  {
    EN_US("en_US"),
    ZH_TW("zh_TW"),
    ZH_CN("zh_CN"),
    JA_JP("ja_JP"),
    FR_FR("fr_FR"),
    KO_KR("ko_KR"),
    ES_ES("es_ES"),
    DE_DE("de_DE"),
    IT_IT("it_IT"),
    RU_RU("ru_RU"),
    PT_BR("pt_BR"),
    PT_PT("pt_PT");

    SupportedLocale(String code)
    {
      localeCode = code;
    }

    private final String localeCode;

    /**
     * Finds an exact, case-sensitive match on the code. An unknown or null code returns null,
     * which initInternal treats as keeping the default.
     */
    static SupportedLocale fromLocaleCode(String code)
    {
      SupportedLocale[] values;
      for (SupportedLocale locale : values = values())
      {
        if (locale.localeCode.equals(code))
        {
          return locale;
        }
      }
      return null;
    }
  }
}
