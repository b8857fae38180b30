/*
 * Builds Apache HTTP clients whose https sockets come from a TLS context using the platform's
 * default trust managers. It also offers two blocking lookups, one for a cached file and one for
 * cloud media metadata. Both lookups start an asynchronous manager call and park the calling
 * thread until its callback signals completion, so they must not run on a thread that the callback
 * itself needs. Failures are swallowed and turned into a fallback client or a null result.
 */
package com.torletro.util;

import android.content.Context;
import android.util.Log;

import com.torletro.cache.CacheManager;
import com.torletro.callback.Callback;
import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.spark.download.DownloadTypes.DownloadType;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class MediaResourceHelper {

    private static final String TAG;

    static {
        TAG = "l";
    }

    /**
     * Passes empty parameters, so no timeouts of its own are set.
     */
    public static HttpClient createDefaultHttpClient() {
        return createSslHttpClient(new BasicHttpParams());
    }

    /**
     * Both timeouts are in milliseconds, and 0 means no limit; for example createHttpClient(15000,
     * 30000) allows 15 s to connect and 30 s of read inactivity.
     */
    public static HttpClient createHttpClient(int connTimeout, int socketTimeout) {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
        return createSslHttpClient(httpParams);
    }

    private static HttpClient createSslHttpClient(HttpParams params) {
        try {
            // The key store is loaded empty; certificate trust actually comes from the default
            // trust managers installed in TrustManagerSocketFactory.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new TrustManagerSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            // Only http on port 80 and https on 443 are registered, so these are the schemes this
            // client can connect with.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // The thread-safe connection manager lets one returned client be shared by several
            // threads.
            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // On any setup failure a DefaultHttpClient with its own default settings is returned,
            // so the passed params are not applied in that case.
            return new DefaultHttpClient();
        }
    }

    /**
     * Blocks until CacheManager answers. It returns the file only if it still exists on disk, and
     * returns null on an error callback, a missing file or any exception. progressCallback goes
     * straight to CacheManager.
     */
    public static File getCacheFile(final Context ctx, final String url, final DownloadType downloadType, final ResultCallback<File, Exception, Integer> progressCallback) {
        try {
            // Make caller pause until the result is available.
            final Thread w = Thread.currentThread();
            // n stays true until either callback runs. Testing it under the lock before waiting
            // means a callback that fires early, even synchronously inside getCacheFile, is not
            // missed and the thread never waits.
            final AtomicBoolean n = new AtomicBoolean(true);
            final AtomicReference<File> f = new AtomicReference<File>();

            final CacheManager cm = CacheManager.get(ctx);

            Callback callback = new Callback() {
                @Override
                public final void onComplete(Object data) {
                    File file = (File) data;
                    f.set(file);
                    // The manager is released in both callbacks before the waiting thread is
                    // woken.
                    cm.release();
                    synchronized (w) {
                        n.set(false);
                        w.notify();
                    }
                }

                @Override
                public final void onError(Object err) {
                    cm.release();
                    synchronized (w) {
                        n.set(false);
                        w.notify();
                    }
                }
            };

            cm.getCacheFile(url, downloadType, callback, progressCallback);

            // The calling Thread object serves as the monitor. An interrupt while waiting throws
            // InterruptedException, which the catch below turns into a logged null result.
            synchronized (w) {
                if (n.get())
                    w.wait();
            }

            File ret = f.get();
            if (ret != null) {
                // A file the cache reported but that has since been deleted is treated as absent.
                return ret.exists() ? ret : null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Get cache file failed: " + url, e);
        }

        return null;
    }

    public static MediaItem getMetadata(final Context ctx, String url) {
        try {
            if (!url.startsWith("http-cld://")) {
                return null;
            }

            String mediaUri = url.substring(11);

            // Make caller pause until the result is available.
            final Thread w = Thread.currentThread();
            final AtomicBoolean n = new AtomicBoolean(true);
            final AtomicReference<MediaItem> m = new AtomicReference<MediaItem>();

            final CloudManager cm = CloudManager.getInstance(ctx);

            Callback callback = new Callback() {
                @Override
                public final void onComplete(Object data) {
                    MediaItem mi = (MediaItem) data;
                    m.set(mi);
                    cm.release();
                    synchronized (w) {
                        n.set(false);
                        w.notify();
                    }
                }

                @Override
                public final void onError(Object err) {
                    cm.release();
                    synchronized (w) {
                        n.set(false);
                        w.notify();
                    }
                }
            };

            // Uses the same flag-and-wait handshake as getCacheFile; an error callback leaves m
            // empty, so null is returned.
            cm.getMetadata(mediaUri, false, callback);

            synchronized (w) {
                if (n.get())
                    w.wait();
            }

            MediaItem item = m.get();
            if (item != null) {
                return item;
            }
        } catch (Exception e) {
            Log.e(TAG, "Get metadata failed: " + url, e);
        }

        return null;
    }

    /**
     * Both socket-creation paths go to a TLS context initialised with the system's default trusted
     * certificates and no client keys, rather than to the key store handed to the superclass.
     */
    static final class TrustManagerSocketFactory extends SSLSocketFactory {

        SSLContext sslContext = SSLContext.getInstance("TLS");

        TrustManagerSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            sslContext.init(null, trustManagers, null);
        }

        @Override
        public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // This overload layers TLS over an already connected socket, such as one tunnelled
            // through a proxy.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public final Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
