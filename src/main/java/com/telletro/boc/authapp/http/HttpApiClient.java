/*
 * Sends JSON requests to a server whose base URL comes from the app's default shared preferences,
 * and maps the replies to model objects. Each endpoint method picks a relative path and calls
 * postJson or getJson. These serialize with JsonMapper and call postRaw or getRaw, which open a
 * configured connection through openConnection, read the reply as UTF-8 text and disconnect. A 200
 * or 201 status yields a parsed object; any other status becomes a ServerError built from the
 * error body, and transport failures surface as CommunicationsException with code 900, 901 or 902.
 * queryStatus checks device connectivity first, then probes the facets path with a caller-chosen
 * connect timeout.
 */
package com.telletro.boc.authapp.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.telletro.boc.authapp.exception.CommunicationsException;
import com.telletro.boc.authapp.exception.ServerError;
import com.telletro.boc.authapp.model.DeviceModelList;
import com.telletro.boc.authapp.model.Error;
import com.telletro.boc.authapp.model.FioAuthenticationResponse;
import com.telletro.boc.authapp.model.FioAuthenticationResponseResponse;
import com.telletro.boc.authapp.model.FioCancelResponse;
import com.telletro.boc.authapp.model.FioCheckAuthenticatorAvailableResponse;
import com.telletro.boc.authapp.model.FioRegRequest;
import com.telletro.boc.authapp.model.FioRegRequestResponse;
import com.telletro.boc.authapp.model.FioRegResponse;
import com.telletro.boc.authapp.model.FioRegResponseResponse;
import com.telletro.boc.authapp.model.FioTransactionRequestResponse;
import com.telletro.boc.authapp.model.FioTransactionResponse;
import com.telletro.boc.authapp.model.FioTransactionResponseResponse;
import com.telletro.boc.authapp.model.fidoid;
import com.telletro.boc.sotp.model.SoftTokenAuthenticationResponse;
import com.telletro.boc.sotp.model.SoftTokenAuthenticationResponseResponse;
import com.telletro.boc.sotp.model.SoftTokenDeviceVerifyRequest;
import com.telletro.boc.sotp.model.SoftTokenDeviceVerifyResponse;
import com.telletro.boc.sotp.model.SoftTokenLockFioIdRequestResponse;
import com.telletro.boc.sotp.model.SoftTokenLockFioIdResponse;
import com.telletro.boc.sotp.model.SoftTokenLockFioIdResponseResponse;
import com.telletro.boc.sotp.model.SoftTokenPreRegRequestResponse;
import com.telletro.boc.sotp.model.SoftTokenRegistrationInfoResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Basic http implementation of the FidoService interface
 */
public class HttpApiClient implements FidoService {

	/**
	 * Sent on every request, including GET and DELETE, because openConnection sets it
	 * unconditionally.
	 */
	private static final String CONTENT_TYPE_HEADER = "Content-Type";
	private static final String JSON_CONTENT_TYPE = "application/json";

	/**
	 * Both values are milliseconds; openConnectionWithTimeout replaces only the connect timeout
	 * with the caller's value, so the read timeout stays 20000 everywhere.
	 */
	private static final int CONNECT_TIMEOUT_MS = 20000;
	private static final int READ_TIMEOUT_MS = 20000;
	
	private static final String METHOD_POST = "POST";
	private static final String METHOD_GET = "GET";
	private static final String METHOD_DELETE = "DELETE";
	
	/**
	 * Passed as the doOutput flag: true only for POST, which writes a body, and false for GET and
	 * DELETE, which send none.
	 */
	private static final boolean ALWAYS_FALSE = false;
	private static final boolean ALWAYS_TRUE = true;


	/**
	 * Relative prefixes that buildUrl appends to the base URL; getRelyingPartyUrl guarantees a
	 * trailing "/", so paths must not start with one.
	 */
	private static final String FIO_API_PATH = "fio/v1/";
	private static final String SOTP_API_PATH = "sotp/v1/";

	
	/**
	 * Shared by postJson, getJson and serverError for conversion in both directions.
	 */
	private JsonMapper jsonMapper;
	/**
	 * Needed for every request, because the base URL is read from shared preferences, and by
	 * queryStatus for the connectivity service, so it must be non-null before any call.
	 */
	private Context context;


	public HttpApiClient(Context context) {
		jsonMapper = new JsonMapper();
		this.context = context;
	}

	/**
	 * Same flow as getRaw except that the connect timeout is the caller's; in this class only
	 * queryStatus calls it.
	 */
	protected HttpResponse getWithTimeout(String resource, int timeout) {

		HttpURLConnection http = null;

		try {
			// Trimming keeps stray whitespace around a path out of the URL.
			String location = resource.trim();

			http = openConnectionWithTimeout(location, METHOD_GET, ALWAYS_FALSE, timeout);

			int status = http.getResponseCode();

			InputStream responseStream;
			// Success bodies come from the input stream; for other statuses the body is available
			// only through getErrorStream, which may return null, and readStream turns that into
			// "".
			if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
				responseStream = http.getInputStream();
			} else {
				responseStream = http.getErrorStream();
			}

			String response = readStream(responseStream);

			return new HttpResponse(response, status);

		} catch (MalformedURLException e) {
			Error error = new Error();
			error.setCode(900);
			error.setMessage("Unable to connect to the server - likely invalid url");
			throw new CommunicationsException(error);

		} catch (IOException e) {
			Error error = new Error();
			error.setCode(901);
			error.setMessage("Unable to connect to the server.  Is the server running?");
			throw new CommunicationsException(error);
		} catch (GeneralSecurityException gse) {
			Error error = new Error();
			error.setCode(902);
			error.setMessage("Security error initialising HTTPS connection");
			throw new CommunicationsException(error);
		} finally {
			// Runs on success and failure alike; the body has already been copied into a String,
			// so the returned HttpResponse does not need the open connection.
			if (http != null) {
				http.disconnect();
			}
		}
	}

	protected HttpResponse postRaw(String resource, String postData) {
		HttpURLConnection http = null;

		try {
			String location = resource.trim();

			http = openConnection(location, METHOD_POST, ALWAYS_TRUE);

			// Uses the platform default charset; the writer is closed before the status is read,
			// which finishes the request body.
			OutputStreamWriter writer = new OutputStreamWriter(http.getOutputStream());

			writer.write(postData);
			writer.close();

			// Blocks until the server replies; a timeout or refused connection throws IOException
			// and becomes code 901.
			int status = http.getResponseCode();

			InputStream responseStream;
			if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
				responseStream = http.getInputStream();
			} else {
				responseStream = http.getErrorStream();
			}

			String response = readStream(responseStream);

			return new HttpResponse(response, status);

		} catch (MalformedURLException e) {
			Error error = new Error();
			error.setCode(900);
			error.setMessage("Unable to connect to the server - likely invalid url");
			throw new CommunicationsException(error);

		} catch (IOException e) {
			Error error = new Error();
			error.setCode(901);
			error.setMessage("Unable to connect to the server.  Is the server running?");
			throw new CommunicationsException(error);
		} catch (GeneralSecurityException gse) {
			Error error = new Error();
			error.setCode(902);
			error.setMessage("Security error initialising HTTPS connection");
			throw new CommunicationsException(error);
		} finally {
			if (http != null) {
				http.disconnect();
			}
		}
	}

	/**
	 * Each endpoint method only chooses a path and a reply type; status checks, parsing and error
	 * mapping all come from postJson or getJson.
	 */
	@Override
	public FioAuthenticationResponseResponse authenticate(FioAuthenticationResponse authenticationResponse) {
		String postUrl =  FIO_API_PATH + "authenticationResponses";
		return postJson(postUrl, authenticationResponse, FioAuthenticationResponseResponse.class);
	}

	@Override
	public FioCheckAuthenticatorAvailableResponse checkAuthenticatorAvailable() {
		String getUrl =  FIO_API_PATH + "acceptedAAIDs";
		return getJson(getUrl, FioCheckAuthenticatorAvailableResponse.class);
	}

	@Override
	public FioRegRequestResponse registerFio(FioRegRequest fioRegRequest) {
		// Uses the fiorp prefix rather than FIO_API_PATH; getPreference posts to this same path.
		String postUrl =  "fiorp/v1/regRequests";
		return postJson(postUrl, fioRegRequest, FioRegRequestResponse.class);
	}

	@Override
	public FioRegResponseResponse finishRegistration(FioRegResponse fioRegResponse) {
		String postUrl =  "fiorp/v1/regResponses";
		return postJson(postUrl, fioRegResponse, FioRegResponseResponse.class);
	}

	@Override
	public FioTransactionRequestResponse requestTransaction(fidoid transactionRequest) {
		String postUrl =  FIO_API_PATH + "transactionRequests";
		return postJson(postUrl, transactionRequest, FioTransactionRequestResponse.class);
	}

	@Override
	public FioTransactionResponseResponse cancelTransaction(FioCancelResponse fioCancelResponse) {
		String postUrl =  FIO_API_PATH + "cancelResponses";
		return postJson(postUrl, fioCancelResponse, FioTransactionResponseResponse.class);
	}

	@Override
	public FioTransactionResponseResponse confirmTransaction(FioTransactionResponse fioTransactionResponse) {
		String postUrl =  FIO_API_PATH + "transactionResponses";
		return postJson(postUrl, fioTransactionResponse, FioTransactionResponseResponse.class);
	}

	@Override
	public SoftTokenAuthenticationResponseResponse authenticateSoftToken(SoftTokenAuthenticationResponse fioSoftTokenAuthenticationResponse) {
		// The soft-token authentication call goes to the V2 path under the sotp prefix.
		String postUrl =  SOTP_API_PATH + "authenticationResponsesV2";
		return postJson(postUrl, fioSoftTokenAuthenticationResponse, SoftTokenAuthenticationResponseResponse.class);
	}

	@Override
	public SoftTokenDeviceVerifyResponse verifyDevice(SoftTokenDeviceVerifyRequest softTokenDeviceVerifyRequest) {
		String postUrl =  SOTP_API_PATH + "deviceVerifyRequests";
		return postJson(postUrl, softTokenDeviceVerifyRequest, SoftTokenDeviceVerifyResponse.class);
	}

	@Override
	public SoftTokenLockFioIdResponseResponse lockFioId(SoftTokenLockFioIdResponse softTokenLockFioIdResponse) {
		String postUrl =  SOTP_API_PATH + "lockResponses";
		return postJson(postUrl, softTokenLockFioIdResponse, SoftTokenLockFioIdResponseResponse.class);
	}

	@Override
	public Boolean queryStatus(int timeout) {
		// Looked up on every call from the current context, so a context must have been supplied.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		// Connected to the internet?
		boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());

		// Returns false without sending any request when there is no active or connecting network.
		if (isConnected) {
			try {
				// Attempt to connect to the facet url - a 200 response means the server is up
				HttpResponse response = getWithTimeout(FIO_API_PATH + "facets",timeout);
				// Only 200 means up here; even 201, which getJson accepts, counts as down, and any
				// caught ServerError or CommunicationsException also yields false instead of
				// propagating.
				return response.getStatusCode() == HttpURLConnection.HTTP_OK;
			} catch (ServerError se) {
				return false;
			} catch (CommunicationsException ce) {
				return false;
			}
		} else {
			// No internet connectivity
			return false;
		}

	}

	/** The error a failed reply's body names; 903 when the body is empty or is no Error. */
	private ServerError serverError(String body) {
		Error error;
		try {
			// Any exception while parsing is swallowed, so the caller still receives a ServerError
			// rather than a mapping exception.
			error = jsonMapper.fromJson(body, Error.class);
		} catch (Exception e) {
			error = null;
		}
		// A null result from parsing is also replaced by the 903 fallback.
		return new ServerError(error != null ? error : new Error(903, "Unknown server error"));
	}

	/**
	 * Accepts 200 or 201 and parses the body into type; any other status throws serverError's
	 * result, and transport failures reach the caller as CommunicationsException from getRaw.
	 */
	protected <T> T getJson(String resource, Class<T> type) {
		HttpResponse httpResponse = getRaw(resource);

		T object;
		if (httpResponse.getStatusCode() == HttpURLConnection.HTTP_CREATED || httpResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
			object = jsonMapper.fromJson(httpResponse.getBody(), type);
		} else {
			throw serverError(httpResponse.getBody());
		}
		return object;
	}

	protected <T> T postJson(String resource, Object object, Class<T> type) {
		// Serialization happens before postRaw, so a failure to map the request object occurs
		// before any connection is opened.
		String postBody = jsonMapper.toJson(object);

		HttpResponse httpResponse = postRaw(resource, postBody);

		T result;
		if (httpResponse.getStatusCode() == HttpURLConnection.HTTP_CREATED || httpResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
			// Same rule as getJson: only 200 and 201 bodies are parsed, so a 204 reply to a POST
			// throws a ServerError.
			result = jsonMapper.fromJson(httpResponse.getBody(), type);
		} else {
			throw serverError(httpResponse.getBody());
		}

		return result;
	}

	/**
	 * Joins lines without their terminators, so a body "a\nb" comes back as "ab"; a null stream,
	 * as from a missing error body, returns "".
	 */
	protected String readStream(InputStream stream) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		String line;

		if (stream == null) {
			return "";
		}

		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, "utf-8"));

		while ((line = bufferedReader.readLine()) != null) {
			stringBuilder.append(line);
		}

		bufferedReader.close();

		return stringBuilder.toString();
	}


	@Override
	public String getPreference(String preferenceRequest) {
		String postUrl =  "fiorp/v1/regRequests";
		// Shares the regRequests path with registerFio; the reply is parsed as a String.
		return postJson(postUrl, preferenceRequest, String.class);
	}

	/**
	 * Treats both 204 and 404 as success, so deleting an absent resource does not throw; the body
	 * is returned only when acceptResponse is true, otherwise null.
	 */
	protected String deleteResource(String resource, boolean acceptResponse) {
		HttpResponse response = deleteRaw(resource, acceptResponse);

		if (response.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT || response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			return acceptResponse ? response.getBody() : null;
		} else {
			throw serverError(response.getBody());
		}
	}


	/**
	 * All settings are applied before connect(), since HttpURLConnection does not allow changing
	 * the method or headers once connected.
	 */
	protected HttpURLConnection openConnection(String url, String method, boolean doOutput) throws IOException, GeneralSecurityException {
		URL target;

		// A malformed base URL or path throws MalformedURLException here, which callers map to
		// code 900.
		target = new URL(buildUrl(url));

		// Open the connection
		HttpURLConnection http = (HttpURLConnection) target.openConnection();
		http.setDoOutput(doOutput);
		http.setRequestMethod(method);
		// Caching is off so every call, including the status probe, actually reaches the server.
		http.setUseCaches(false);
		http.setConnectTimeout(CONNECT_TIMEOUT_MS);
		http.setReadTimeout(READ_TIMEOUT_MS);
		http.setRequestProperty(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);

		// Plain http URLs skip this block and keep the default socket factory.
		if (http instanceof HttpsURLConnection) {
			// Configure the https connection to use our SSLContext (specifically its socket factory)
			try {
				SSLContext sslContext = SslContextHolder.getInstance().getSslContext();
				((HttpsURLConnection) http).setSSLSocketFactory(sslContext.getSocketFactory());
			} catch (CertificateException ce) {
				throw ce;
			} catch (KeyStoreException kse) {
				throw kse;
			}
		}

		// Connect to the server
		http.connect();
		return http;
	}

	/**
	 * Identical to openConnection apart from the caller-supplied connect timeout; the read timeout
	 * is still READ_TIMEOUT_MS.
	 */
	protected HttpURLConnection openConnectionWithTimeout(String url, String method, boolean doOutput, int timeout) throws IOException, GeneralSecurityException {
		URL target;

		target = new URL(buildUrl(url));

		// Open the connection
		HttpURLConnection http = (HttpURLConnection) target.openConnection();
		http.setDoOutput(doOutput);
		http.setRequestMethod(method);
		http.setUseCaches(false);
		http.setConnectTimeout(timeout);
		http.setReadTimeout(READ_TIMEOUT_MS);
		http.setRequestProperty(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);

		if (http instanceof HttpsURLConnection) {
			// Configure the https connection to use our SSLContext (specifically its socket factory)
			try {
				// This is the same HTTPS handling as in openConnection.
				SSLContext sslContext = SslContextHolder.getInstance().getSslContext();
				((HttpsURLConnection) http).setSSLSocketFactory(sslContext.getSocketFactory());
			} catch (CertificateException ce) {
				throw ce;
			} catch (KeyStoreException kse) {
				throw kse;
			}
		}

		// Connect to the server
		http.connect();
		return http;
	}

	/**
	 * Later requests and status checks use the new context for preferences and connectivity.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Unlike getRaw and postRaw, the body may stay null: on 204 or 404 the success stream is read
	 * only when acceptBody is true.
	 */
	protected HttpResponse deleteRaw(String resource, boolean acceptBody) {
		HttpURLConnection http = null;

		try {
			String location = resource.trim();
			http = openConnection(location, METHOD_DELETE, ALWAYS_FALSE);

			int status = http.getResponseCode();

			String response = null;

			// Other statuses always read the error stream, so deleteResource can build a
			// ServerError from it.
			if (status == HttpURLConnection.HTTP_NO_CONTENT || status == HttpURLConnection.HTTP_NOT_FOUND) {

				if (acceptBody) {
					response = readStream(http.getInputStream());
				}
			} else {
				response = readStream(http.getErrorStream());
			}

			return new HttpResponse(response, status);
		} catch (MalformedURLException e) {
			Error error = new Error();
			error.setCode(900);
			error.setMessage("Unable to connect to the server - likely invalid url");
			throw new CommunicationsException(error);

		} catch (IOException e) {
			Error error = new Error();
			error.setCode(901);
			error.setMessage("Unable to connect to the server.  Is the server running?");
			throw new CommunicationsException(error);
		} catch (GeneralSecurityException gse) {
			Error error = new Error();
			error.setCode(902);
			error.setMessage("Security error initialising HTTPS connection");
			throw new CommunicationsException(error);
		} finally {
			if (http != null) {
				http.disconnect();
			}
		}
	}


	@Override
	public DeviceModelList getDeviceList() {
		// Fetched with getJson, so it uses the default connect timeout and accepts 200 or 201.
		return getJson(FIO_API_PATH + "aosDaonWhitelistModels", DeviceModelList.class);
	}

	@Override
	public FioTransactionRequestResponse submitTransaction(fidoid transactionRequest) {
		// Same request type as requestTransaction, but sent under the sotp prefix.
		String postUrl =  SOTP_API_PATH + "transactionRequests";
		return postJson(postUrl, transactionRequest, FioTransactionRequestResponse.class);
	}

	@Override
	public FioTransactionResponseResponse submitCancel(FioCancelResponse fioCancelResponse) {
		String postUrl =  SOTP_API_PATH + "cancelResponses";
		return postJson(postUrl, fioCancelResponse, FioTransactionResponseResponse.class);
	}

	@Override
	public FioTransactionResponseResponse submitTransactionResponse(FioTransactionResponse fioTransactionResponse) {
		String postUrl =  SOTP_API_PATH + "transactionResponses";
		return postJson(postUrl, fioTransactionResponse, FioTransactionResponseResponse.class);
	}

	@Override
	public String getDeviceId(String deviceIdRequest) {
		String postUrl =  "fiorp/v1/regResponses";
		return postJson(postUrl, deviceIdRequest, String.class);
	}

	@Override
	public FioCheckAuthenticatorAvailableResponse getAuthenticatorStatus() {
		// Same reply type as checkAuthenticatorAvailable, but requested under the sotp prefix.
		String getUrl =  SOTP_API_PATH + "acceptedAAIDs";
		return getJson(getUrl, FioCheckAuthenticatorAvailableResponse.class);
	}

	@Override
	public SoftTokenLockFioIdRequestResponse requestSoftTokenLock(fidoid transactionRequest) {
		String postUrl =  SOTP_API_PATH + "lockRequests";
		return postJson(postUrl, transactionRequest, SoftTokenLockFioIdRequestResponse.class);
	}

	@Override
	public String getSecureValue(String secureValueRequest) {
		// Uses the sotprp prefix; getStoredValue posts to the matching regResponses path.
		String postUrl =  "sotprp/v1/regRequests";
		return postJson(postUrl, secureValueRequest, String.class);
	}

	protected Context getContext() {
		return context;
	}


	/**
	 * Immutable status and body pair; the body is "" when no error stream existed, and null from
	 * deleteRaw when no body was requested.
	 */
	public class HttpResponse {
		private final int status;
		private final String body;

		public HttpResponse(String body, int status) {
			this.status = status;
			this.body = body;
		}

		public String getBody() {
			return body;
		}

		public int getStatusCode() {
			return status;
		}
	}

	@Override
	public SoftTokenPreRegRequestResponse preRegisterSoftToken(fidoid transactionRequest) {
		String postUrl =  SOTP_API_PATH + "preRegistrationRequests";
		return postJson(postUrl, transactionRequest, SoftTokenPreRegRequestResponse.class);
	}

	@Override
	public String getStoredValue(String getStoredValueRequest) {
		String postUrl =  "sotprp/v1/regResponses";
		return postJson(postUrl, getStoredValueRequest, String.class);
	}

	@Override
	public SoftTokenRegistrationInfoResponse getRegistrationInfo(fidoid transactionRequest) {
		String postUrl =  SOTP_API_PATH + "registrationInfo";
		return postJson(postUrl, transactionRequest, SoftTokenRegistrationInfoResponse.class);
	}

	/**
	 * Get the configured relying party base url with trailing "/"
	 *
	 * @return Url with trailing "/"
	 */
	public String getRelyingPartyUrl() {
		SharedPreferences sharedPref =
				PreferenceManager.getDefaultSharedPreferences(getContext());
		// Read on every URL build, so a changed preference applies to the next request; a built-in
		// default is used when the key is unset.
		String url = sharedPref.getString("pref_relying_party_url", "http://192.168.222.41:9080");
		if(!url.endsWith("/")) url += "/";
		return url;
	}

	/**
	 * Plain concatenation with no separator handling of its own; it relies on getRelyingPartyUrl
	 * ending in "/".
	 */
	protected String buildUrl(String path) {
		return getRelyingPartyUrl() + path;
	}

	/**
	 * GET with the default 20-second timeouts, used by getJson; otherwise the same as
	 * getWithTimeout.
	 */
	protected HttpResponse getRaw(String resource) {

		HttpURLConnection http = null;

		try {
			String location = resource.trim();

			http = openConnection(location, METHOD_GET, ALWAYS_FALSE);

			int status = http.getResponseCode();

			InputStream responseStream;
			if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
				responseStream = http.getInputStream();
			} else {
				responseStream = http.getErrorStream();
			}

			String response = readStream(responseStream);

			return new HttpResponse(response, status);

		} catch (MalformedURLException e) {
			Error error = new Error();
			error.setCode(900);
			error.setMessage("Unable to connect to the server - likely invalid url");
			throw new CommunicationsException(error);

		} catch (IOException e) {
			Error error = new Error();
			error.setCode(901);
			error.setMessage("Unable to connect to the server.  Is the server running?");
			throw new CommunicationsException(error);
		} catch (GeneralSecurityException gse) {
			Error error = new Error();
			error.setCode(902);
			error.setMessage("Security error initialising HTTPS connection");
			throw new CommunicationsException(error);
		} finally {
			if (http != null) {
				http.disconnect();
			}
		}
	}

}
