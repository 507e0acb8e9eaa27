/*
 * Sends blocking HTTP GET, form POST and JSON POST requests through one shared OkHttp client and
 * returns each response body as a string. Each public method builds a Request and passes it to
 * execute, which runs the call synchronously on the calling thread. Connect and socket timeouts
 * are retried, up to three attempts in total, and then turned into a TimeoutException. The client
 * is configured once in the static initializer and shared by every call.
 */
package org.rennenix.priv.utils;

import android.content.ContentValues;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;


public class HttpUtil {
	protected static final String TAG = "web";
	
	public static final MediaType JSON = MediaType.parse("application/json");
	  
    /**
     * Total number of attempts, not extra retries: the first attempt plus two more.
     */
    private static final int timeoutRetryTimes = 3;
    
    private static OkHttpClient okHttpClient = new OkHttpClient();  
    static{
        // Runs once when the class loads, so every request shares these settings and the default
        // connection pool.
        okHttpClient.setConnectTimeout(5, TimeUnit.SECONDS); 
        // 后台请求失败是否自动重连 
        okHttpClient.setRetryOnConnectionFailure(true); 
        okHttpClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1, Protocol.HTTP_2,Protocol.SPDY_3));
        okHttpClient.setConnectionPool(ConnectionPool.getDefault()); 
    }
    
    private HttpUtil(){}

	public static String get(String url) throws TimeoutException, IOException{		
		return execute(new Request.Builder().url(url).build(),"get: " + url);     
    }
    
    /**
     * Params are sent as a URL-encoded form; every non-null value must be a String, or the cast
     * below throws ClassCastException.
     */
    public static String post(String url, ContentValues params) throws TimeoutException, IOException{		
    	FormEncodingBuilder builder = new FormEncodingBuilder();  
    	if (params != null && params.size() > 0) {  
    		Iterator<Map.Entry<String, Object>> i = params.valueSet().iterator();
            while (i.hasNext()) {
            	Map.Entry<String, Object> entry = i.next();
                // Entries with null values are left out of the form rather than sent as empty
                // fields.
                if (entry.getValue() != null)builder.add(entry.getKey(), (String) entry.getValue());
            }  
        }else{
        	// With null or empty params, a single field with an empty name and value is added, so
        	// the form body always has at least one field.
        	builder.add("", "");
        }
    	
    	RequestBody body = builder.build();
		return execute(new Request.Builder().url(url).post(body).build(), "post: " + url);  
    }
    
    /**
     * Sends the given JSON as the body, with the content type from JSON; header values must be
     * Strings, and null header values are skipped.
     */
    public static String post(String url, ContentValues headers, String json) throws TimeoutException, IOException{		
    	Request.Builder builder = new Request.Builder();  
    	if (headers != null && headers.size() > 0) {  
    		Iterator<Map.Entry<String, Object>> i = headers.valueSet().iterator();
            while (i.hasNext()) {
            	Map.Entry<String, Object> entry = i.next();
                if (entry.getValue() != null){
                	builder.addHeader(entry.getKey(), (String) entry.getValue());
                	// Only header names are logged, not their values.
                	OldPrivLog.d(TAG, "key is " + entry.getKey());
                } 
            }  
        }
    	
    	// A null payload is sent as an empty JSON body rather than failing.
    	if(json == null){
    		json = "";
    	}
        RequestBody body = RequestBody.create(JSON, json);

		return execute(builder.url(url).post(body).build(), "post: " + url);  
    }
	
	/**
	 * Only ConnectException and SocketTimeoutException are retried; any other IOException leaves
	 * on the first attempt.
	 */
	private static String execute(Request request, String log) throws IOException, TimeoutException {
		for(int i = 0; i < timeoutRetryTimes; i ++){
			try {
				Response response = okHttpClient.newCall(request).execute();
				OldPrivLog.v(TAG, log + ", state = SUCCESS");
				// A response with any status code counts as success here, and its body is read and
				// returned.
				return response.body().string();
			} catch (ConnectException e) {
				OldPrivLog.w(TAG, log + ", state = CONNECT TIMEOUT, times = " + (i + 1));
				// On the last attempt, i is 2 with three attempts, so the failure becomes a
				// TimeoutException that carries the cause's text.
				if(i == timeoutRetryTimes - 1){
					throw new TimeoutException("CONNECT TIMEOUT" + e );
				}
				continue;
			} catch(SocketTimeoutException e){
				OldPrivLog.w(TAG, log + ", state = SOCKET TIMEOUT, times = " + (i + 1));
				if(i == timeoutRetryTimes - 1){
					throw new TimeoutException("SOCKET TIMEOUT" + e);
				}
				continue;
			}
		}
		
		// Reached only if the loop runs zero times, i.e. when timeoutRetryTimes is not positive,
		// because the last attempt returns or throws.
		throw new TimeoutException();		
	}
}
