/*
 * Wraps the app's HTTP access. sendRequest and getVideoRequest build a new Apache HttpClient for
 * each attempt, make up to MAX_RETRIES attempts, and turn each outcome into a Response or
 * VideoResponse that holds either a body or an error code. Error codes that start with ':' count
 * as recoverable and lead to a 100 ms pause and another attempt. A '!' code, a server error string
 * or a good body ends the loop. downloadFile streams a URL into a local file and resumes from the
 * existing file length with a Range header. It polls an IDownloadManager so a caller can cancel
 * between attempts and during reads. getErrorDescription maps error codes to localized text for
 * toasts.
 */
package com.pririrex.diabetes.mymedtronicconnect.providers;

import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;

import net.minidev.json.JSONValue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class Api {
	
	public static final String BLOGS_URL = "http://www.news-site.example/blog-data-feed.php";
	public static final String SUBMIT_COMMENT_URL = "http://news-site.example/?json=respond.submit_comment&post_id=";
	protected static final String CHARSET_UTF8 = "UTF-8";
	final public static String VIDEO_URL = "https://media-store.example/";
	/**
	 * This is the total number of attempts, not extra retries: each request loop runs at most ten
	 * times, and a 100 ms pause follows each recoverable failure, including the last one.
	 */
	protected static final int MAX_RETRIES = 10;
	/**
	 * Both timeouts are in milliseconds and are applied in getHttpClient: 12 s to open a
	 * connection, 10 s of silence while reading.
	 */
	public static final int CONNECTION_TIMEOUT = 12000;
	public static final int SOCKET_TIMEOUT = 10000;
	/**
	 * isRecoverableError treats codes with a leading ':' as recoverable, so they cause another
	 * attempt. The '!' codes below end the retry loop at once.
	 */
	public static final String ERROR_INTERNAL = ":Internal";
	public static final String ERROR_NO_CONNECTION = ":NoConnection";
	public static final String ERROR_UNKNOWN = ":Unknown";
	public static final String ERROR_PARSE = ":Parse";
	public static final String ERROR_WRITE = ":Write";
	public static final String ERROR_NOT_FOUND = "!NotFound";
	public static final String ERROR_FORBIDDEN = "!Forbidden";
	public static final String ERROR_CANCELLED = "!Cancelled";
	
	/**
	 * downloadFile returns these two values. It can also return a raw HTTP status code, such as
	 * 404, when the last attempt got something other than 200 or 206.
	 */
	public static final int STATUS_CODE_OK = 0;
	public static final int STATUS_CODE_UNKNOWN_ERROR = 1;

	public static void showErrorToast(String error)
	{
		Helper.showToast(getErrorDescription(error));
	}
	
	/**
	 * A null code returns the literal "[null]" without using resources. ERROR_NO_CONNECTION gets
	 * the connection message, and parse, not-found and forbidden share the server message.
	 * Everything else, including ':Internal', ':Write', ':Unknown', '!Cancelled' and any error
	 * text sent by the server, gets the unknown message.
	 */
	public static String getErrorDescription( String error )
	{
		App appContext = App.self;
		if( error == null ) return "[null]";
		if( ERROR_NO_CONNECTION.equals(error) ) return appContext.getString(R.string.mt_api_error_no_connection);
		if( ERROR_PARSE.equals(error) || ERROR_NOT_FOUND.equals(error) || ERROR_FORBIDDEN.equals(error))
			return appContext.getString(R.string.mt_api_error_server);
		return appContext.getString(R.string.mt_api_error_unknown);
	}
	
	/**
	 * Wraps an entity so its content is read through gzip decompression. The length is reported as
	 * -1 (unknown) because the decompressed size differs from the size on the wire.
	 */
	protected static class InflatingEntity extends HttpEntityWrapper {
        public InflatingEntity(HttpEntity wrapped) {
            super(wrapped);
        }
        @Override
        public InputStream getContent() throws IOException {
        	return new GZIPInputStream(wrappedEntity.getContent());
        }
        @Override
        public long getContentLength() {
            return -1;
        }
    }
	
	/**
	 * Each call builds a new scheme registry, parameter set and thread-safe connection manager, so
	 * no pooled connection is shared between attempts. It registers plain http on port 80 and
	 * https on port 443 with the default SSL socket factory.
	 */
	protected static DefaultHttpClient getHttpClient() {
		// Schemes.
		final SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", new PlainSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		// Connection manager/parameter.
        final HttpParams httpParams = new BasicHttpParams();
        
        // Protocol.
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

        // Timeouts.
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, registry);
		
		return new DefaultHttpClient(cm, httpParams);
    }
	
	/**
	 * Holds either a parsed JSON value in result or an error code. getError() == null is the
	 * success test callers use.
	 */
	public static class Response {
		
		protected String error = null;
		protected Object result = null;
		
		/**
		 * When isError is true, the string is the error code and result stays null. Otherwise the
		 * body is parsed strictly as JSON, and the value Helper.asString reads for key "error"
		 * (default null) becomes the error. A null body leaves both fields null, which reads as
		 * success with no result. A body that fails to parse gives ERROR_PARSE.
		 */
		public Response(String inputOrError, boolean isError) {
			if (isError) {
				error = inputOrError;
			}
			else if (inputOrError != null) {
				try {
					result = JSONValue.parseStrict(inputOrError);
					error = Helper.asString(result, "error", null);
				}
				catch(Exception ex) {
					error = ERROR_PARSE;
				}
			}
		}
		
		public void setError(String error) {
			this.error = error;
		}
		
		public String getError() {
			// An empty string is turned into null so that an empty "error" field in the JSON still
			// counts as success.
			return ((error == null || error.length() == 0) ? null : error);
		}
		
		public Object getResult() {
			return result;
		}
		
		public boolean isRecoverableError() {
			// For example, ":NoConnection" gives true, while "!NotFound" or a server message such
			// as "Invalid post" gives false, which stops the retry loops.
			return (error != null && error.length() != 0 && error.charAt(0) == ':');
		}
		
	}
	
	/**
	 * Keeps the raw body as a string without JSON parsing. Unlike Response, a null body becomes
	 * ERROR_PARSE.
	 */
	public static class VideoResponse {
		protected String error = null;
		protected String result = null;
		
		public VideoResponse(String inputOrError, boolean isError) {
			if (isError) {
				error = inputOrError;
			}
			else if (inputOrError == null) {
				error = ERROR_PARSE;
			}
			else {
				try {
					result = inputOrError;
					// result is set before the lookup, so if Helper throws here the body is kept
					// and the error is ERROR_PARSE, which is recoverable and leads getVideoRequest
					// to try again.
					error = Helper.asString(result, "error", null);
				}
				catch(Exception ex) {
					error = ERROR_PARSE;
				}
			}
		}
		
		public String getError() {
			return ((error == null || error.length() == 0) ? null : error);
		}
		
		public String getResult() {
			return result;
		}
		
		public boolean isRecoverableError() {
			return (error != null && error.length() != 0 && error.charAt(0) == ':');
		}
		
	}
	
	/**
	 * paramsString is appended to url verbatim, so it must already be encoded and fit the URL's
	 * query. For example, SUBMIT_COMMENT_URL ends with "post_id=" and expects the caller's text to
	 * continue from there.
	 */
	public static Response sendRequest(String url, String paramsString, boolean post) {
		StringBuilder urlBuilder = new StringBuilder(url);
		if (paramsString != null) {
			urlBuilder.append(paramsString);
		}
		
		// Every iteration reassigns result, either in the try block or in a catch, so this default
		// is returned only if MAX_RETRIES is zero.
		Response result = new Response(Api.ERROR_UNKNOWN, true);
		for (int j = 0 ; j < Api.MAX_RETRIES ; j++) {
			try {
				HttpClient httpClient = getHttpClient();
				HttpResponse resp = null;
				if (post) {
					HttpPost httpPost = new HttpPost(urlBuilder.toString());
					ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
					// The form body holds a single field whose value is the current year from the
					// device calendar. The caller's parameters travel in the URL.
					postParameters.add(new BasicNameValuePair("ant-spm-q", String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
					UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
					httpPost.setEntity(formEntity);
					resp = httpClient.execute(httpPost);
				}
				else {
					HttpGet httpGet = new HttpGet(urlBuilder.toString());
					resp = httpClient.execute(httpGet);
				}
				int statusCode = resp.getStatusLine().getStatusCode();
				// The body is read as UTF-8 whatever the status, so an error page is still parsed.
				// An exception here falls through to the catch blocks.
				String respStr = EntityUtils.toString(resp.getEntity(), Api.CHARSET_UTF8);
				result = new Response(respStr, false);
				// The status is checked only when the body gave no usable JSON. For example, a 404
				// with an HTML body parses to ERROR_PARSE with a null result, becomes !NotFound
				// and ends the loop. A 404 with a JSON body keeps the JSON. A 500 with HTML stays
				// :Parse and is retried.
				if ( (result.getError() == null || Api.ERROR_PARSE.equals(result.getError())) && result.getResult() == null)
				{
					if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN )
						result = new Response(ERROR_FORBIDDEN, true);
					else if (statusCode == HttpStatus.SC_NOT_FOUND )
						result = new Response(ERROR_NOT_FOUND, true);
				}
			}
			catch(UnknownHostException e) {
				// DNS, socket, timeout and protocol failures all map to the recoverable
				// ERROR_NO_CONNECTION, so they are retried.
				Helper.log("Api.sendRequest: " + e.toString());
				result = new Response(ERROR_NO_CONNECTION, true);
			}
			catch(SocketException e) {
				Helper.log("Api.sendRequest: " + e.toString());
				result = new Response(ERROR_NO_CONNECTION, true);
			}
			catch(SocketTimeoutException e) {
				Helper.log("Api.sendRequest: " + e.toString());
				result = new Response(ERROR_NO_CONNECTION, true);
			}
			catch (ConnectTimeoutException e) {
				Helper.log("Api.sendRequest: " + e.toString());
				result = new Response(ERROR_NO_CONNECTION, true);
			}
			catch (ClientProtocolException e) {
				Helper.log("Api.sendRequest: " + e.toString());
				result = new Response(ERROR_NO_CONNECTION, true);
			}
			catch(Exception e) {
				Helper.log("Api.sendRequest: " + e.toString(), e);
				// Any other exception is logged with its stack and becomes ERROR_UNKNOWN, which
				// also starts with ':' and is retried.
				result = new Response(Api.ERROR_UNKNOWN, true);
			}
			// An interrupted sleep is swallowed and the loop goes on. Success, '!' codes and
			// server error strings break out at once.
			if (result.isRecoverableError()) {
				try {
					Thread.sleep(100);
				}
				catch(InterruptedException ex) {
				}
			}
			else {
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Uses the same retry and error mapping as sendRequest, but always sends a GET to VIDEO_URL
	 * and returns the body as text.
	 */
	public static VideoResponse getVideoRequest() {
		StringBuilder urlBuilder = new StringBuilder(VIDEO_URL);

		VideoResponse result = new VideoResponse(Api.ERROR_UNKNOWN, true);
		for (int j = 0 ; j < Api.MAX_RETRIES ; j++) {
			try {
				HttpClient httpClient = getHttpClient();
				HttpResponse resp = null;

				HttpGet httpGet = new HttpGet(urlBuilder.toString());
				resp = httpClient.execute(httpGet);
				int statusCode = resp.getStatusLine().getStatusCode();
				String respStr = EntityUtils.toString(resp.getEntity(), Api.CHARSET_UTF8);
				result = new VideoResponse(respStr, false);
				// VideoResponse keeps any non-null body as result, so a 403 or 404 with any body
				// text is returned as a normal response. The status mapping applies only when the
				// body string was null.
				if ( (result.getError() == null || Api.ERROR_PARSE.equals(result.getError())) && result.getResult() == null)
				{
					if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN)
						result = new VideoResponse(ERROR_FORBIDDEN, true);
					else if (statusCode == HttpStatus.SC_NOT_FOUND)
						result = new VideoResponse(ERROR_NOT_FOUND, true);
				}
			}
			catch(UnknownHostException e) {
				Helper.log("Api.getVideoRequest: " + e.toString());
				result = new VideoResponse(ERROR_NO_CONNECTION, true);
			}
			catch(SocketException e) {
				Helper.log("Api.getVideoRequest: " + e.toString());
				result = new VideoResponse(ERROR_NO_CONNECTION, true);
			}
			catch(SocketTimeoutException e) {
				Helper.log("Api.getVideoRequest: " + e.toString());
				result = new VideoResponse(ERROR_NO_CONNECTION, true);
			}
			catch (ConnectTimeoutException e) {
				Helper.log("Api.getVideoRequest: " + e.toString());
				result = new VideoResponse(ERROR_NO_CONNECTION, true);
			}
			catch (ClientProtocolException e) {
				Helper.log("Api.getVideoRequest: " + e.toString());
				result = new VideoResponse(ERROR_NO_CONNECTION, true);
			}
			catch(Exception e) {
				Helper.log("Api.getVideoRequest: " + e.toString(), e);
				result = new VideoResponse(Api.ERROR_UNKNOWN, true);
			}
			if (result.isRecoverableError()) {
				try {
					Thread.sleep(100);
				}
				catch(InterruptedException ex) {
				}
			}
			else {
				break;
			}
		}

		return result;
	}
	
	// =======================================================================
    // Files downloading
    // =======================================================================
	public static interface IDownloadManager
	{
		/**
		 * downloadFile polls this before each attempt, on every buffer read, after the copy and
		 * before each pause, so it should be cheap and may be called from a background thread.
		 */
		public boolean shouldCancelDownload();
	}
	
	/**
	 * Returns STATUS_CODE_OK only when a 200 or 206 response delivered at least its full content
	 * length. A partial file left by a failed attempt is resumed on the next attempt.
	 */
	public static int downloadFile(String localFileName, String url, IDownloadManager downloadManager) {
		StringBuilder urlBuilder = new StringBuilder(url);
		int result = STATUS_CODE_UNKNOWN_ERROR;
		
		// A 1 KB buffer is reused across all attempts and reads.
		byte[] buffer = new byte[ 1024 ];
		for (int j = 0 ; j < Api.MAX_RETRIES ; j++) {
			if (downloadManager.shouldCancelDownload())
			{
				result = STATUS_CODE_UNKNOWN_ERROR;
				break;
			}
			try
			{
				HttpClient httpClient = getHttpClient();
				HttpGet httpRequest = new HttpGet(urlBuilder.toString());
				File cachedFile = new File( localFileName );
				
				// The existing file length sets the resume point. For example, a 5000-byte partial
				// file sends "Range: bytes=5000-".
				if (cachedFile.exists()) 
		            httpRequest.addHeader("Range", "bytes=" + cachedFile.length() + "-"); // continue from specified bytes count
				
				HttpResponse response = httpClient.execute(httpRequest);
				// result holds the HTTP status for now. Any status other than 200 or 206 skips the
				// body and leads to a retry, and the last attempt's status can be what is
				// returned.
				result = response.getStatusLine().getStatusCode();
				if( (result == HttpStatus.SC_OK) || (result == HttpStatus.SC_PARTIAL_CONTENT) )
				{
					long downloadedSize = 0L;
					Header[] connectionRanges = response.getHeaders("Content-Range");
					if( connectionRanges.length != 0 )
					{
						String connectionRangesString = connectionRanges[0].getValue();
						// Worked case: "bytes 2973798-28908761/28935632" loses its first 6
						// characters ("bytes ") to give "2973798-28908761/28935632". Splitting on
						// '-' then gives 2973798 as the write offset.
						if( connectionRangesString.length() > 6 )
						{
							// typically connectionRangesString format is "bytes 2973798-28908761/28935632" 
							connectionRangesString = connectionRangesString.substring(6);
							String items[] = connectionRangesString.split("-");
							downloadedSize = Long.valueOf( items[0] ); 
						}
					}
					
					// With no Content-Range, for example a 200 that ignored the Range header and
					// sent the whole body, the offset stays 0. The old file is deleted so that a
					// longer stale file cannot leave trailing bytes after the new content.
					if( downloadedSize == 0L )
						if( cachedFile.exists() )
							cachedFile.delete();
					
					// This is the length of this response's body, which for a 206 is only the
					// remaining bytes. An unknown (-1) or zero length counts as failure and is
					// retried.
					long totalSize = response.getEntity().getContentLength();
					if (totalSize <= 0)
					{
						result = STATUS_CODE_UNKNOWN_ERROR;
					}
					else
					{
						// Mode "rw" creates the file if it was deleted or never existed. The seek
						// puts the first written byte at the offset the server reported.
						final RandomAccessFile os = new RandomAccessFile(cachedFile, "rw"); 
						os.seek(downloadedSize); // resume at the offset reported by the server
						try
						{
							InputStream is = response.getEntity().getContent();
							long downloadedCount = 0;
							int bufferDataCount;
							
							// The loop stops at end of stream (read returns -1), on a zero-byte
							// read, or as soon as the manager asks to cancel.
							while ( (bufferDataCount = is.read(buffer)) > 0 && !downloadManager.shouldCancelDownload())
							{
								os.write(buffer, 0, bufferDataCount);
								downloadedCount += bufferDataCount;
							}
							
							// On cancel, the request is aborted so the rest of the body is not
							// read. The bytes already written stay in the file, and a later call
							// will send a Range from its length.
							if (downloadManager.shouldCancelDownload())
							{
								httpRequest.abort();
								result = STATUS_CODE_UNKNOWN_ERROR;
							}
							else
							{
								is.close();

								// Compares the bytes copied from this response with its content
								// length. A short stream leaves result as an error, and the next
								// attempt resumes from the larger file.
								if( downloadedCount < totalSize )
								{
									result = STATUS_CODE_UNKNOWN_ERROR;
								}
								else
								{
									result = STATUS_CODE_OK;
								}
							}
						}
						catch( Exception e )
						{
							Helper.log( e );
							result = STATUS_CODE_UNKNOWN_ERROR;
						}
						os.close();
						
					}
					
				}
			}
			catch (RuntimeException e) {
				Helper.log( e ); 
				result = STATUS_CODE_UNKNOWN_ERROR;
			} 
			catch (Exception e) {
				Helper.log( e );
				result = STATUS_CODE_UNKNOWN_ERROR;
			}
			// Order matters here: success ends the loop first, then a cancel request ends it, and
			// only otherwise does it pause 100 ms and retry.
			if (result == STATUS_CODE_OK) {
				break;
			}
			if (downloadManager.shouldCancelDownload())
			{
				result = STATUS_CODE_UNKNOWN_ERROR;
				break;
			}
			try {
				Thread.sleep(100);
			} 
			catch (InterruptedException e) {}
		}
		
		return result;
	}
	
}
