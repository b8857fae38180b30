/*
 * Maps a raw player error code and the media URL to one of this class's playback error codes,
 * probing the source when that can tell more. Codes 200, 100 and 10009 map directly. A local
 * content URI is checked through the media store for an existing file. For a network URL it checks
 * whether Wi-Fi is on, then sends an HTTP GET or an RTSP OPTIONS request with 5-second timeouts
 * and turns a 404, an unknown host, a socket error or a time-out into a specific code. Every other
 * outcome yields ERROR_UNKNOWN, and getErrorName turns a code back into its constant's name.
 */
package com.torletro.player;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.util.Log;

import com.torletro.util.ByteUtil;
import com.torletro.util.MediaResourceHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class PlaybackErrors {
    public static final int ERROR_UNKNOWN = 10001;
    public static final int ERROR_SERVER_DIED = 10002;
    public static final int ERROR_PROGRESSIVE_PLAYBACK = 10003;
    public static final int ERROR_DMS_DISCONNECT = 10004;
    public static final int ERROR_FILE_NOT_FOUND = 10005;
    public static final int ERROR_TIME_OUT = 10006;
    public static final int ERROR_WIFI_DISABLED = 10007;    
    public static final int ERROR_BUFFER_TIME_OUT = 10008;
    public static final int ERROR_TCP_RELAY_UDP_SOCKET = 10009;
    private static final String TAG = "f";

    /**
     * For network URLs this blocks on connecting and reading, each bounded by a 5-second timeout.
     */
    public static int checkError(Context context, String url, int errorCode)
    {
        Log.v(TAG, "checkError, url = " + url);
        
        // These raw codes are mapped before the URL is looked at, so they apply to local and
        // network sources alike.
        if(errorCode == 200)
        {
        	return ERROR_PROGRESSIVE_PLAYBACK;
        }
        if (errorCode == 100) {
            return ERROR_SERVER_DIED;
        } else if (errorCode == 10009) {
            return ERROR_DMS_DISCONNECT;
        }
        
        boolean isNetwork = false;
        boolean isFile = false;
        String path = null;
        // Only the lowercased copy is used for scheme matching; requests below are sent with the
        // original url.
        if (url != null)
            path = url.toLowerCase(Locale.US);
        
        // A raw 10008 becomes ERROR_BUFFER_TIME_OUT only for network URLs; for other URLs it falls
        // through to the checks below.
        if (errorCode == 10008 && isNetworkUrl(path))
            return ERROR_BUFFER_TIME_OUT;
        
        // Sorts the URL into network, content URI or neither; a URL that is neither ends in
        // ERROR_UNKNOWN below.
        out: {
            if (isNetworkUrl(path)) {
                isNetwork = true;
                break out;
            }
            if (path != null && path.indexOf("content://") == 0) {
                isFile = true;
                break out;
            }
        }
        
        if (!isNetwork)
        {
            if (isFile) {
                // verify if file exist.
                boolean exists = false;
                String[] projection = new String[] {
                    MediaStore.MediaColumns.DATA,
                };
                final Context appContext = context.getApplicationContext();
                final ContentResolver contentResolver = appContext.getContentResolver();
                final Cursor cursor = contentResolver.query(
                        Uri.parse(url), projection, null, null, null);
                // A null cursor, an empty result or a missing DATA column leaves exists false,
                // giving ERROR_FILE_NOT_FOUND.
                if (cursor != null) {
                    try {
                    if (cursor.getCount() > 0) {
                        final int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        cursor.moveToFirst();
                        final String data = dataIndex >= 0 ? cursor.getString(dataIndex) : null;
                        final File file = data != null ? new File(data) : null;
                        if (file != null && !file.isDirectory() && file.exists()) {
                            exists = true;
                        }
                    }
                    } finally {
                        cursor.close();
                    }
                }
                if (!exists) {
                    return ERROR_FILE_NOT_FOUND;
                }
            }

            // Reached by existing content files and by URLs that are neither network nor content,
            // and both give ERROR_UNKNOWN.
            return ERROR_UNKNOWN;
        }
        
        // If Wi-Fi is off the source is never probed and ERROR_WIFI_DISABLED is returned at once.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if( !wifiManager.isWifiEnabled() )
            return ERROR_WIFI_DISABLED;
        
        int statusCode = 0;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        Socket socket = null;
        try {
            if (path.indexOf("sshttp://") == 0) {
                url = url.substring(2);
            }
            if (url.indexOf("rtsp://") < 0) {
                HttpClient httpclient = MediaResourceHelper.createHttpClient(
                        5000, 5000);
                HttpGet request = new HttpGet(url);
                HttpResponse response = null;

                response = httpclient.execute(request);
                // Only a 404 changes the result below; any other status falls through to
                // ERROR_UNKNOWN.
                statusCode = response.getStatusLine().getStatusCode();
            } else {
                // check RTSP source.
                URI uri = new URI(url);
                socket = new Socket();
                socket.setSoTimeout(5000);
                int port = 554;
                // getPort returns -1 when the URI has no port, so the standard RTSP port 554 is
                // used then.
                if (uri.getPort() > 0) port = uri.getPort();
                socket.connect(new InetSocketAddress(uri.getHost(), port), 5000);
                outputStream = socket.getOutputStream();
                // A minimal OPTIONS request is enough to get a status line back from the RTSP
                // server.
                final String request =
                        "OPTIONS " + url + " RTSP/1.0\r\n" +
                        "User-Agent: PowerDVD Mobile for Android\r\n" +
                        "CSeq: 0\r\n" +
                        "Accept: application/sdp\r\n" +
                        "\r\n";
                outputStream.write(request.getBytes());
                outputStream.flush();
                
                byte[] userBuf = new byte[512];
                byte[] lineBuf = new byte[128];
                inputStream = socket.getInputStream();
                ByteUtil.readFully(inputStream, 20, userBuf, lineBuf);                    
                String line = ByteUtil.readLine(lineBuf); 

                // The status code is the token between the first two spaces, so "RTSP/1.0 404 Not
                // Found" gives 404; a line without two spaces leaves statusCode at 0.
                int pos1 = line.indexOf(" ");
                int pos2 = line.indexOf(" ", pos1 + 1);

                if (pos1 > 0 && pos1 < pos2) {
                    statusCode = Integer.parseInt(line.substring(pos1 + 1, pos2));
                }
            }
            
            
            if (statusCode == 404) {
                return ERROR_FILE_NOT_FOUND;
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "Fail to play video", e);
        } catch (UnknownHostException e) {
            Log.e(TAG, "Fail to connect DMS", e);
            return ERROR_DMS_DISCONNECT;
        } catch (InterruptedIOException e) { // socket read timeout exception
            // InterruptedIOException includes socket timeouts on connect and read, and both this
            // catch and the SocketException one must stay ahead of the broader IOException catch.
            Log.e(TAG, "Connection time out", e);
            return ERROR_TIME_OUT;
        } catch (SocketException e) {
            Log.e(TAG, "Fail to connect DMS", e);
            return ERROR_DMS_DISCONNECT;
        } catch (IOException e) {
            Log.e(TAG, "Fail to play video", e);
        } catch (Exception e) {
            // Other failures, such as a malformed URI or a status token that is not a number, also
            // end in ERROR_UNKNOWN.
            Log.e(TAG, "Fail to handle error while playback");
        } finally {
            // Each resource is closed separately and close errors are ignored, so a failing close
            // never stops the others or changes the result.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // ignore
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    // ignore
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return ERROR_UNKNOWN;
    }
    
    
    /**
     * Expects an already lowercased string and matches schemes only at its start; null is not a
     * network URL.
     */
    private static boolean isNetworkUrl(String url) {
        if (url == null) return false;
        if (url.indexOf("http://") == 0) return true;
        if (url.indexOf("rtsp://") == 0) return true;
        if (url.indexOf("sshttp://") == 0) return true;
        if (url.indexOf("http-cld://") == 0) return true;
        return false;
    }
    
    /**
     * An unrecognised code returns "ERROR_UNKNOWN_ERRORCODE", which is distinct from the name of
     * ERROR_UNKNOWN.
     */
    public static String getErrorName(int errorcode)
    {
        switch(errorcode)
        {
            case ERROR_UNKNOWN: return "ERROR_UNKNOWN"; 
            case ERROR_SERVER_DIED: return "ERROR_SERVER_DIED";
            case ERROR_PROGRESSIVE_PLAYBACK: return "ERROR_PROGRESSIVE_PLAYBACK";
            case ERROR_DMS_DISCONNECT: return "ERROR_DMS_DISCONNECT";
            case ERROR_FILE_NOT_FOUND: return "ERROR_FILE_NOT_FOUND";
            case ERROR_TIME_OUT: return "ERROR_TIME_OUT";
            case ERROR_WIFI_DISABLED: return "ERROR_WIFI_DISABLED";
            case ERROR_BUFFER_TIME_OUT: return "ERROR_BUFFER_TIME_OUT";
            case ERROR_TCP_RELAY_UDP_SOCKET: return "ERROR_TCP_RELAY_UDP_SOCKET";
            default: return "ERROR_UNKNOWN_ERRORCODE";
        }
    }
}
