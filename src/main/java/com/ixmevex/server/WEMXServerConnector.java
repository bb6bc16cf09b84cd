/*
 * Each public method checks its arguments, builds an endpoint URL from the configured base address
 * plus encoded query values, then either runs the request inline or starts a new PostUrl, GetUrl
 * or JsonUrl task. Each task's doInBackground runs the request through readResponse. Its
 * onPostExecute joins the body into one string and hands it to the callback, with "" on any
 * failure. When an argument check fails, the method returns before any request, so the callback is
 * not invoked. Callers share one instance through getInstance, and it holds no per-request state.
 */
package com.ixmevex.server;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Builds query URLs for the player-service endpoints. User-supplied ids go through Uri.encode
 * before being joined into the URL. The String-returning methods block the caller. The void
 * methods read the response in the background and deliver it through WEMXServerCallback from
 * onPostExecute, which runs on the main thread.
 */
public class WEMXServerConnector {

    private static final String TAG = "WEMXServerConnector";

    /**
     * Created on the first getInstance call and then reused.
     */
    private static WEMXServerConnector instance = null;

    /**
     * System property holding the server's base address; the start and the tests point it at a
     * local stand-in.
     */
    public static final String SERVER_URL_PROPERTY = "player.service.url";

    /**
     * Read on every call rather than cached, so changing the property affects the next URL built;
     * the default host is used when the property is unset.
     */
    private static String serverUrl() {
        return System.getProperty(SERVER_URL_PROPERTY, "https://player-service.example");
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private WEMXServerConnector() {}

    public static WEMXServerConnector getInstance() {
        if (instance == null) {
            instance = new WEMXServerConnector();
        }
        return instance;
    }

    /**
     * POSTs both ids in the query string with no body and blocks until the whole reply is read;
     * returns that text, or "" on any exception.
     */
    public String limitCheck(String userId, String deviceId) {
        // Null becomes "", so the query carries userId= with an empty value instead of the text
        // null.
        if (userId == null) {
            userId = "";
        }

        String name = Uri.encode(userId);
        // Encoding keeps separators out of the query, e.g. "a b&c" becomes "a%20b%26c", so the &
        // cannot start a new parameter.
        deviceId = Uri.encode(deviceId);

        String URL = serverUrl() + "/limitchecker";
        DefaultHttpClient httpClient = new DefaultHttpClient();

        try {
        	String reqUrl = URL + "?userId=" + name + "&deviceId=" + deviceId;

            Log.d(TAG, reqUrl);
            HttpPost httpPost = new HttpPost(reqUrl);

        	HttpParams httpParameters = httpClient.getParams();
        	// 30000 ms: 30 s to connect and 30 s of read silence before execute throws into the
        	// catch below.
        	HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        	HttpConnectionParams.setSoTimeout(httpParameters, 30000);

            HttpResponse response = httpClient.execute(httpPost);

            BufferedReader bufreader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));

            String line = "";
            String result = "";
            // readLine strips line ends, so a two-line body "ok" and "1" comes back as "ok1".
            while ((line = bufreader.readLine()) != null) {
            	result += line;
            }

            Log.d(TAG, "limitCheck = " + result);
            return result;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after the result string is built, on success and failure, so the client's
            // connections are released either way.
            httpClient.getConnectionManager().shutdown();
        }
        return "";
    }

    /**
     * Runs a GET on an AsyncTask but waits on it with get(), so the caller blocks; returns the
     * pin_code string from the JSON reply, or "" when anything fails.
     */
    public String getPinCode() {

        String reqUrl = serverUrl() + "/v1/proxy/getpincode";
        HttpResponse response = null;

        Log.d(TAG, reqUrl);

        try {
            // On IOException the task returns null, which the null check below turns into "".
            AsyncTask<String, Void, HttpResponse> asyncTask = new AsyncTask<String, Void, HttpResponse>() {
                @Override
                protected HttpResponse doInBackground(String... params) {
                    HttpGet httpGet = new HttpGet(params[0]);
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpResponse httpResponse = null;
                    try {
                        httpResponse = httpClient.execute(httpGet);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return httpResponse;
                }
            };

            asyncTask.execute(reqUrl);
            // get() waits for doInBackground to finish; an interrupt or execution failure is
            // swallowed by the empty catch, leaving response null.
            response = asyncTask.get();

        } catch (Exception e) {

        }

        String result = "";

        if (response == null) {
            return result;
        }

        try {
            // The entity is read here on the calling thread, after the background task has ended.
            BufferedReader bufreader
                = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));

            String line = "";

            while ((line = bufreader.readLine()) != null) {
                result += line;
            }

            String pinCode = null;
            JSONObject json = new JSONObject(result);

            // JSONObject.get throws if pin_code is absent, and the cast throws if the value is not
            // a string, e.g. the number 1234; both land in the catch that returns "".
            pinCode = (String) json.get("pin_code");

            if (pinCode == null) {
                return "";
            } else {
                Log.d(TAG, "pincode = " + pinCode);
                return pinCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Blocking form of the callback overload: POSTs the id and returns the joined body, or "" on
     * failure.
     */
    public String getUserInfo(String userId) {

        if (userId == null) {
            // Null becomes "" here, while the callback overload returns without sending anything.
            userId = "";
        }

        String encodedUserId = Uri.encode(userId);

        String URL = serverUrl() + "/getuserinfo";
        DefaultHttpClient httpClient = new DefaultHttpClient();

        try {
        	String reqUrl = URL + "?userId=" + encodedUserId;

            HttpPost httpPost = new HttpPost(reqUrl);

        	HttpParams httpParameters = httpClient.getParams();
        	HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        	HttpConnectionParams.setSoTimeout(httpParameters, 30000);

            HttpResponse response = httpClient.execute(httpPost);
            BufferedReader bufreader
                = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));

            String line = "";
            String result = "";

            while ((line = bufreader.readLine()) != null) {
            	result += line;
            }

            Log.d(TAG, "getUserInfo = " + result);
            return result;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return "";
    }

    /**
     * A null userId ends the call with no request and no callback, so a caller waiting on the
     * callback hears nothing.
     */
    public void getUserInfo(String userId, WEMXServerCallback callback) {
        if (userId == null) {
            return;
        }

        String encodedUserId = Uri.encode(userId);

        String URL = serverUrl() + "/getuserinfo?userId=" + encodedUserId;
        // A new task is made for each call because an AsyncTask instance can be executed only
        // once.
        new PostUrl(callback).execute( URL);
    }

    /**
     * Only userId gets a default for null; deviceId is encoded as passed.
     */
    public void registerDevice(String userId, String deviceId, WEMXServerCallback callback) {
        if (userId == null) {
            userId = "";
        }

        String encodedId = Uri.encode(userId);
        String encodedDeviceId = Uri.encode(deviceId);

        String URL = serverUrl() + "/registerdevice?userId=" + encodedId + "&deviceId=" + encodedDeviceId;
        new PostUrl(callback).execute(URL);
    }

    /**
     * Same URL shape and defaults as registerDevice; only the path differs.
     */
    public void unregisterDevice(String userId, String deviceId, WEMXServerCallback callback) {
        if (userId == null) {
            userId = "";
        }

        String encodedId = Uri.encode(userId);
        String encodedDeviceId = Uri.encode(deviceId);

        String URL = serverUrl() + "/unregisterdevice?userId=" + encodedId + "&deviceId=" + encodedDeviceId;
        new PostUrl(callback).execute(URL);
    }

    /**
     * addLimit goes in as decimal text with no range check, e.g. -3 becomes addLimit=-3.
     */
    public void updateUser(String userId, int addLimit, WEMXServerCallback callback) {
        if (userId == null) {
            userId = "";
        }

        String encodedId = Uri.encode(userId);

        String URL = serverUrl() + "/updateuser?userId=" + encodedId + "&addLimit=" + String.valueOf(addLimit);
        new PostUrl(callback).execute(URL);
    }

    /**
     * Here the device id defaults to "" when null, giving deviceId= with an empty value, while
     * userId is encoded as passed.
     */
    public void getPayload(String userId, String deviceId, WEMXServerCallback callback) {
        String device = (deviceId != null) ?  deviceId : "";

        String encodedId = Uri.encode(userId);
        device = Uri.encode(device);

        String URL = serverUrl() + "/getpayload?userId=" + encodedId + "&deviceId=" + device;
        new PostUrl(callback).execute(URL);
    }

    public void verifyPayload(String userId, String deviceId, String payload, WEMXServerCallback callback) {
        // A null or empty payload ends the call with no request and no callback.
        if (payload == null || payload.equals("")) {
            return;
        }

        String encodedId = Uri.encode(userId);
        String encodedDeviceId = Uri.encode(deviceId);
        // The payload is encoded like the ids, so characters with query meaning survive, e.g.
        // "a+b=" becomes "a%2Bb%3D".
        String encodedPayload = Uri.encode(payload);
        String URL = serverUrl() + "/verifypayload?userId=" + encodedId + "&deviceId=" + encodedDeviceId + "&payload=" + encodedPayload;
        new PostUrl( callback).execute(URL);
    }

    /**
     * A null userId skips both the request and the callback.
     */
    public void clearDevices(String userId, WEMXServerCallback callback) {
        if (userId == null) {
            return;
        }

        String encodedId = Uri.encode(userId);
        String URL = serverUrl() + "/cleardevices?userId=" + encodedId;
        new PostUrl( callback).execute(URL);
    }

    public void sendInfomation(String hmxName, long utcTime, String deviceId, WEMXServerCallback callback) {
        if (hmxName == null || deviceId == null)
            return;
        // A zero timestamp is taken as unset and nothing is sent; negative values still pass.
        if (utcTime == 0)
            return;

        String encodedId = Uri.encode(deviceId);
        String URL = serverUrl() + "/addrunningtime?hmxName=" + Uri.encode(hmxName) + "&utcTime=" + String.valueOf(utcTime)+ "&deviceId=" + encodedId;
        new PostUrl(callback).execute(URL);
    }

    /**
     * Needs name, device id, locale and two nonzero times; if any is missing the method returns
     * without calling back.
     */
    public void sendRunningInfomation(String hmxName, String deviceId, String locale, long startTimeUtc, long stopTimeUtc, String version, WEMXServerCallback callback) {
        String versionStr = "No_Def";

        if (hmxName == null || deviceId == null)
            return;
        if (startTimeUtc == 0 || stopTimeUtc == 0)
            return;
        if (locale == null)
            return;

        // A null version is sent as No_Def rather than stopping the call.
        if (version != null)
            versionStr = version;
        String encodedId = Uri.encode(deviceId);
        String URL = serverUrl() + "/regrunninginfo?hmxName=" + Uri.encode(hmxName) + "&deviceId=" + encodedId +
            "&locale=" + Uri.encode(locale) + "&startUtcTime=" + String.valueOf(startTimeUtc) + "&stopUtcTime=" + String.valueOf(stopTimeUtc) + "&appVersion=" + Uri.encode(versionStr);
        new PostUrl(callback).execute(URL);
    }

    /**
     * Sends the JSON as the POST body through JsonUrl; if any of the four arguments is null,
     * nothing is sent and no callback runs.
     */
    public void sendReadyLicenseBuy(String userId, String deviceId, JSONObject jsonObject, WEMXServerCallback callback) {

        if (userId == null
                || deviceId == null
                || jsonObject == null
                || callback == null) {
            return;
        }

        String encodedUserId = Uri.encode(userId);
        String encodedDeviceId = Uri.encode(deviceId);
        String URL = serverUrl() + "/readylicensebuy?userId=" + encodedUserId + "&deviceId=" + encodedDeviceId;
        new JsonUrl(jsonObject, callback).execute(URL);
    }

    /**
     * Same checks and JSON body as sendReadyLicenseBuy, sent to the donelicensebuy path.
     */
    public void sendDoneLicenseBuy(String userId, String deviceId, JSONObject jsonObject, WEMXServerCallback callback) {

        if (userId == null
                || deviceId == null
                || jsonObject == null
                || callback == null) {
            return;
        }

        String encodedUserId = Uri.encode(userId);
        String encodedDeviceId = Uri.encode(deviceId);
        String URL = serverUrl() + "/donelicensebuy?userId=" + encodedUserId + "&deviceId=" + encodedDeviceId;
        new JsonUrl(jsonObject, callback).execute(URL);
    }

    /**
     * Checks neither argument; the JSON becomes the POST body for the consume path.
     */
    public void sendConsumeLicense(JSONObject jsonObject, WEMXServerCallback callback) {
        String URL = serverUrl() + "/v1/license/consumelicense";
        new JsonUrl(jsonObject, callback).execute(URL);
    }

    /**
     * The only sender that uses GET, through GetUrl, with the key carried in the query.
     */
    public void sendGetLicenseInfo(String licenseKey, WEMXServerCallback callback) {
        if (licenseKey == null
            || callback == null) {
            return;
        }

        String encodedLicensekey = Uri.encode(licenseKey);
        String URL = serverUrl() + "/v1/license/lookup?licensekey=" + encodedLicensekey;

        new GetUrl(callback).execute(URL);
    }

    /**
     * Same null checks and JSON POST as the license-buy senders, sent to the hmxbuy path.
     */
    public void sendHMXBuy(String userId, String deviceId, JSONObject jsonObject, WEMXServerCallback callback) {
        if (userId == null
                || deviceId == null
                || jsonObject == null
                || callback == null) {
            return;
        }

        String encodedUserId = Uri.encode(userId);
        String encodedDeviceId = Uri.encode(deviceId);
        String URL = serverUrl() + "/hmxbuy?userId=" + encodedUserId + "&deviceId=" + encodedDeviceId;
        new JsonUrl(jsonObject, callback).execute(URL);
    }

    /**
     * Sends the product id as a query value through PostUrl; if any argument is null, nothing is
     * sent.
     */
    public void sendHMXBuyInfo(String userId, String deviceId, String productId, WEMXServerCallback callback) {
        if (userId == null
                || deviceId == null
                || productId == null
                || callback == null) {
            return;
        }

        String encodedUserId = Uri.encode(userId);
        String encodedDeviceId = Uri.encode(deviceId);
        String encodedProductId = Uri.encode(productId);
        String URL = serverUrl() + "/hmxbuyinfo?userId=" + encodedUserId + "&deviceId=" + encodedDeviceId + "&productId=" + encodedProductId;
        new PostUrl(callback).execute(URL);
    }

    /**
     * Returns without sending if any argument, including the callback, is null.
     */
    public void sendSetHMXTime(String userId, String deviceId, String productId, String time, WEMXServerCallback callback) {
        if (userId == null
            || deviceId == null
            || time == null
            || productId == null
            || callback == null) {
            return;
        }

        String encodedUserId = Uri.encode(userId);
        String encodedProductId = Uri.encode(productId);
        String URL = serverUrl() + "/sethmxtime?userId=" + encodedUserId + "&productId=" + encodedProductId + "&time_t=" + time;
        new PostUrl(callback).execute(URL);
    }

    /**
     * Logs the full URL before sending, then POSTs userId and productId through PostUrl.
     */
    public void sendGetHMXTime(String userId, String deviceId, String productId, WEMXServerCallback callback) {
        if (userId == null
            || deviceId == null
            || productId == null
            || callback == null) {
            return;
        }

        String encodedUserId = Uri.encode(userId);
        String encodedProductId = Uri.encode(productId);
        String URL = serverUrl() + "/gethmxtime?userId=" + encodedUserId + "&productId=" + encodedProductId;
        Log.d(TAG, "sendGetHMXTime() : " + URL);
        new PostUrl(callback).execute(URL);
    }

    /**
     * Runs the request and reads the body into memory here, off the main thread, so onPostExecute
     * reads it from memory. The client is released either way.
     */
    private static HttpResponse readResponse(DefaultHttpClient httpClient, HttpUriRequest request) throws IOException {
        try {
            HttpResponse response = httpClient.execute(request);
            // A response with no entity is returned as is; onPostExecute then meets a null entity
            // and reports "".
            if (response.getEntity() != null)
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            return response;
        } finally {
            // Shutting down closes the connection, which is why the body is copied into memory
            // above before returning.
            httpClient.getConnectionManager().shutdown();
        }
    }

	/**
	 * POSTs a JSON body and passes the reply to the callback without filtering, unlike PostUrl and
	 * GetUrl, which blank replies containing Error or INVALID.
	 */
	private class JsonUrl extends AsyncTask<String, Void, HttpResponse> {
	    /**
	     * 30000 ms, applied to both the connect and the socket-read timeout.
	     */
	    final int HTTP_TIMEOUT = 30000;
	    private WEMXServerCallback serverCallback = null;
        private JSONObject mJson = null;

        public JsonUrl() {}

	    public JsonUrl(JSONObject jsonObject, WEMXServerCallback callback) {
	        serverCallback = callback;
            mJson = jsonObject;
	    }

	    @Override
	    protected HttpResponse doInBackground(String... params) {
	    	DefaultHttpClient httpClient = new DefaultHttpClient();

            Log.d(TAG, "doInBackground: " + params[0]);
	    	HttpPost httpPost = new HttpPost(params[0]);
	    	HttpParams httpParameters = httpClient.getParams();
	    	HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_TIMEOUT);
	    	HttpConnectionParams.setSoTimeout(httpParameters, HTTP_TIMEOUT);

	    	HttpResponse response = null;

	    	try {
	    		// The JSON is turned into text when the task runs, so edits made to the object
	    		// between execute and this point are included.
	    		StringEntity se = new StringEntity(mJson.toString());
                se.setContentType(new BasicHeader("Content-Type", "application/json"));
                httpPost.setEntity(se);
	    		// On ClientProtocolException or IOException, response stays null, and
	    		// onPostExecute turns that into "".
	    		response = readResponse(httpClient, httpPost);
	    	} catch (ClientProtocolException e) {
	    		e.printStackTrace();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    	return response;
	    }

	    @Override
	    protected void onPostExecute(HttpResponse response) {
	    	BufferedReader bufreader;
	    	String result = "";

	    	try {
	    		bufreader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));

	    		String line = "";
	    		while ((line = bufreader.readLine()) != null) {
	    			result += line;
	    		}

	    		Log.d(TAG, "postUrl result = " + result);
	    		// With a null callback the reply is only logged.
	    		if (serverCallback != null) {
	    		    serverCallback.onResult(result);
	    		}
	    	} catch (UnsupportedEncodingException e) {
	    		e.printStackTrace();
    		    if (serverCallback != null) {
	    		    serverCallback.onResult("");
	    		}
	    	} catch (IllegalStateException e) {
	    		e.printStackTrace();
	    		if (serverCallback != null) {
	                serverCallback.onResult("");
	            }
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		if (serverCallback != null) {
                    serverCallback.onResult("");
                }
	    	} catch (NullPointerException e) {
	    		e.printStackTrace();
	    		Log.e(TAG, "postUrl fail.");
	    		if (serverCallback != null) {
                    serverCallback.onResult("");
                }
	    	} catch(Throwable e) {
	    	    e.printStackTrace();
	    	    if (serverCallback != null) {
                    serverCallback.onResult("");
                }
	    	}
	    }
	}

	/**
	 * Sends a POST with no body, reads the reply, and blanks it when it contains Error or INVALID
	 * before calling back.
	 */
	private class PostUrl extends AsyncTask<String, Void, HttpResponse> {
	    final int HTTP_TIMEOUT = 30000;
	    private WEMXServerCallback serverCallback = null;

        public PostUrl() {}

	    public PostUrl(WEMXServerCallback callback) {
	        serverCallback = callback;
	    }

	    @Override
	    protected HttpResponse doInBackground(String... params) {
	    	DefaultHttpClient httpClient = new DefaultHttpClient();

            Log.d(TAG, "doInBackground: " + params[0]);
	    	// The request body stays empty; every parameter travels in the URL the caller built.
	    	HttpPost httpPost = new HttpPost(params[0]);
	    	HttpParams httpParameters = httpClient.getParams();
	    	HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_TIMEOUT);
	    	HttpConnectionParams.setSoTimeout(httpParameters, HTTP_TIMEOUT);

	    	HttpResponse response = null;
	    	try {
	    		// A failed request leaves response null, which onPostExecute reports as "".
	    		response = readResponse(httpClient, httpPost);
	    	} catch (ClientProtocolException e) {
	    		e.printStackTrace();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    return response;
	    }

	    @Override
	    protected void onPostExecute(HttpResponse response) {
	        BufferedReader bufreader;
            String result = "";

	        try {
	            bufreader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));

	            String line = "";

	            while ((line = bufreader.readLine()) != null) {
	                result += line;
	            }

	            // The check is case-sensitive: a reply like {"code":"INVALID_ID"} becomes "",
	            // while one containing lowercase "error" passes through unchanged.
	            if (result.contains("Error") || result.contains("INVALID")) {
	                result = "";
	            }
	            Log.d(TAG, "postUrl result = " + result);
	            // A null callback means the result is only logged.
	            if (serverCallback != null) {
	                serverCallback.onResult(result);
		        }
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
        	    if (serverCallback != null) {
                    serverCallback.onResult("");
                }
	        } catch (IllegalStateException e) {
	            e.printStackTrace();
	            if (serverCallback != null) {
                    serverCallback.onResult("");
                }
	        } catch (IOException e) {
	            e.printStackTrace();
	            if (serverCallback != null) {
                    serverCallback.onResult("");
                }
            } catch (NullPointerException e) {
	            e.printStackTrace();
                Log.e(TAG, "postUrl fail.");
                if (serverCallback != null) {
	                serverCallback.onResult("");
                }
            } catch (Throwable e) {
                // Also catches a throw from the callback itself, in which case onResult is called
                // again with "".
                e.printStackTrace();
                if (serverCallback != null) {
	                serverCallback.onResult("");
                }
            }
	    }
	}

	/**
	 * Same flow as PostUrl, but with a GET request; used only by the license lookup.
	 */
	private class GetUrl extends AsyncTask<String, Void, HttpResponse> {
	    final int HTTP_TIMEOUT = 30000;
	    private WEMXServerCallback serverCallback = null;

        public GetUrl() {}

	    public GetUrl(WEMXServerCallback callback) {
	        serverCallback = callback;
	    }

	    @Override
	    protected HttpResponse doInBackground(String... params) {
	    	DefaultHttpClient httpClient = new DefaultHttpClient();

            Log.d(TAG, "doInBackground: " + params[0]);
	    	// A GET carries no body, so the key must already be in the URL.
	    	HttpGet httpGet = new HttpGet(params[0]);
	    	HttpParams httpParameters = httpClient.getParams();
	    	HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_TIMEOUT);
	    	HttpConnectionParams.setSoTimeout(httpParameters, HTTP_TIMEOUT);

	    	HttpResponse response = null;
	    	try {
	    		response = readResponse(httpClient, httpGet);
	    	} catch (ClientProtocolException e) {
	    		e.printStackTrace();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    return response;
	    }

	    @Override
	    protected void onPostExecute(HttpResponse response) {
	        BufferedReader bufreader;
            String result = "";

	        try {
	            bufreader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));

	            String line = "";

	            while ((line = bufreader.readLine()) != null) {
	                result += line;
	            }

	            // Same case-sensitive Error and INVALID blanking as PostUrl.
	            if (result.contains("Error") || result.contains("INVALID")) {
	                result = "";
	            }
	            Log.d(TAG, "postUrl result = " + result);
	            if (serverCallback != null) {
	                serverCallback.onResult(result);
		        }
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
        	    if (serverCallback != null) {
                    serverCallback.onResult("");
                }
	        } catch (IllegalStateException e) {
	            e.printStackTrace();
	            if (serverCallback != null) {
                    serverCallback.onResult("");
                }
	        } catch (IOException e) {
	            e.printStackTrace();
	            if (serverCallback != null) {
                    serverCallback.onResult("");
                }
            } catch (NullPointerException e) {
	            e.printStackTrace();
                Log.e(TAG, "postUrl fail.");
                if (serverCallback != null) {
	                serverCallback.onResult("");
                }
            } catch (Throwable e) {
                // Also catches a throw from the callback, which then gets a second call with "".
                e.printStackTrace();
                if (serverCallback != null) {
	                serverCallback.onResult("");
                }
            }
	    }
	}

}
