/*
 * Shared HTTP plumbing for the IUCLID clients: subclasses join settings.getUrl() with one of the
 * base paths, turn the URL into a request through builder(...) and buildRequestWithAuth, and send
 * it with executeRequest. Each call gets a new OkHttpClient from getClient, which reads its
 * connect timeout, read timeout and log level from the current settings and changes its TLS setup
 * when trustAll is set. checkResponse turns error statuses into IuclidClientException, and the
 * throw* helpers wrap every other failure. convertToRepresentation uses the shared ObjectMapper to
 * map raw collection entries onto typed document details.
 */
package eu.gartario.esub.iuclid.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.gartario.esub.iuclid.client.dto.IuclidSettings;
import eu.gartario.esub.iuclid.client.entities.DocumentRepresentation;
import eu.gartario.esub.iuclid.client.entities.IuclidCollectionEntry;
import eu.gartario.esub.iuclid.client.entities.IuclidEntityType;
import eu.gartario.esub.iuclid.client.entities.details.ContactDocumentDetails;
import eu.gartario.esub.iuclid.client.entities.details.LegalEntityDocumentDetails;
import eu.gartario.esub.iuclid.client.entities.details.LiteratureDocumentDetails;
import eu.gartario.esub.iuclid.client.entities.details.MixtureDocumentDetails;
import eu.gartario.esub.iuclid.client.entities.details.ReferenceSubstanceDocumentDetails;
import eu.gartario.esub.iuclid.client.entities.details.SiteDocumentDetails;
import eu.gartario.esub.iuclid.client.entities.details.SubstanceDocumentDetails;
import eu.gartario.esub.iuclid.client.entities.details.TemplateDocumentDetails;
import eu.gartario.esub.iuclid.exceptions.IuclidClientException;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public abstract class IuclidBaseClient {

	/**
	 * Each path starts with a slash and is joined directly after settings.getUrl(), so a full URL
	 * reads like <settings url>/iuclid6-ext/api/ext/v1/raw/<type>.
	 */
	protected String baseExtUrl = "/iuclid6-ext/api/ext/v1/";
	protected String baseSysUrl = "/iuclid6-ext/api/sys/";
	protected String baseWebUrl = "/iuclid6-web/";

	protected IuclidSettings settings = new IuclidSettings();

	protected boolean trustAll;

	/**
	 * Unknown JSON properties are ignored, so a response may carry fields the DTOs lack, and one
	 * raw representation can be converted into several target classes.
	 */
	protected ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
			false);

	public void setTrustAll(boolean trustAll) {
		this.trustAll = trustAll;
	}

	public IuclidSettings getSettings() {
		return settings;
	}

	/**
	 * getClient and the request builders read settings on every call, so a replaced settings
	 * object takes effect with the next request.
	 */
	public void setSettings(IuclidSettings settings) {
		this.settings = settings;
	}

	// REQUEST EXECUTION

	protected void throwRequestException(Exception ex) throws IuclidClientException {
		throw new IuclidClientException(ex, new String[] { "Iuclid request could not be created: " + ex.getMessage() });
	}

	/**
	 * An IuclidClientException passes through unchanged, so errors built by checkResponse keep
	 * their status and server code instead of being wrapped a second time.
	 */
	protected void throwResponseException(Exception ex) throws IuclidClientException {
		if (ex instanceof IuclidClientException) {
			throw (IuclidClientException) ex;
		}
		throw new IuclidClientException(ex, new String[] { "Iuclid request failed: " + ex.getMessage() });
	}

	protected void throwValueException(Exception ex) throws IuclidClientException {
		throw new IuclidClientException(ex,
				new String[] { "Iuclid response does not contain the expected content type: " + ex.getMessage() });
	}

	/**
	 * Unlike the Exception overload, this one records no cause and only carries the given message.
	 */
	protected void throwValueException(String message) throws IuclidClientException {
		throw new IuclidClientException(
				new String("Iuclid response does not contain the expected content: " + message));
	}

	protected void throwBodyException(Exception ex) throws IuclidClientException {
		throw new IuclidClientException("Iuclid request body cannot be created: " + ex.getMessage());
	}

	/**
	 * Only status 400 and above is handled, and 2xx and 3xx responses pass untouched. For a 404
	 * with body {"code":"E1","message":"not found"}, the exception carries 404, the status text,
	 * "E1" and "not found". A non-JSON body fails the parse and lands in the generic catch, so the
	 * raw body text is kept instead.
	 */
	protected void checkResponse(Response response) throws IuclidClientException {
		if (response.code() >= 400) {
			String body = null;
			try {
				// Reading the body consumes it, so an error response cannot be read again
				// afterwards.
				body = response.body().string();
			} catch (IOException ex) {
				// This substitute text is not JSON, so the parse below fails and the text ends up
				// in the thrown exception.
				body = "Could not read response body: " + ex.getMessage();
			}
			try {
				Map<String, Object> resBody = objectMapper.readValue(body, new TypeReference<Map<String, Object>>() {
				});
				if (resBody.containsKey("code") && resBody.containsKey("message")) {
					throw new IuclidClientException(response.code(), response.message(),
							resBody.get("code").toString(), resBody.get("message").toString());
				}
				throw new IuclidClientException(response.code(), response.message(), body);
			} catch (IuclidClientException e) {
				throw e;
			} catch (Exception e) {
				throw new IuclidClientException(response.code(), response.message(), body);
			}
		}
	}

	/**
	 * A null basic authorization from settings means the request is sent with no Authorization
	 * header.
	 */
	protected Request buildRequestWithAuth(Request.Builder builder) throws IuclidClientException {
		return buildRequestWithAuth(settings.getBasicAuthorization(), builder);
	}

	protected Request buildRequestWithAuth(String authorization, Request.Builder builder) throws IuclidClientException {
		if (authorization != null) {
			builder.addHeader("Authorization", authorization);
		}
		return buildRequest(builder);
	}

	protected Request buildRequest(Request.Builder builder) throws IuclidClientException {
		try {
			return builder.build();
		} catch (Exception ex) {
			throwRequestException(ex);
			// throwRequestException always throws, so this return is never reached and only
			// satisfies the compiler.
			return null;
		}
	}

	// in case you need to add more then one header or execute the request with
	// different timeouts and/or LoggingLevels
	protected Request.Builder builder(HttpUrl url) throws IuclidClientException {
		checkUrlScheme(url.toString());
		return new Request.Builder().url(url);
	}

	protected Request.Builder builder(String url) throws IuclidClientException {
		checkUrlScheme(url);
		return new Request.Builder().url(url);
	}

	// create http URL from string for builder(HttpUrl) call
	protected HttpUrl parseUrl(String url) throws IuclidClientException {
		checkUrlScheme(url);
		return HttpUrl.parse(url);
	}

	protected void checkUrlScheme(String url) throws IuclidClientException {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			throw new IuclidClientException(true, "URL has invalid scheme: " + url);
		}

	}

	protected Response executeRequest(Request request) throws IuclidClientException {
		return executeRequest(request, IuclidClientTimeoutType.DEFAULT);
	}

	protected Response executeRequest(Request request, IuclidClientTimeoutType timeoutType) throws IuclidClientException {
		return executeRequest(request, timeoutType, settings.getLogInterceptorLevel());

	}

	/**
	 * On success the response is returned with its body still open, and the caller must close it,
	 * as the web client does with try-with-resources. On any failure the body is closed here
	 * before the error is raised.
	 */
	protected Response executeRequest(Request request, IuclidClientTimeoutType timeoutType, HttpLoggingInterceptor.Level logLevel) throws IuclidClientException {
		Response response = null;
		try {
			response = getClient(timeoutType, logLevel).newCall(request).execute();
			// checkResponse runs inside the try, so its IuclidClientException also reaches the
			// catch, which closes the body and rethrows it unchanged.
			checkResponse(response);
			return response;
		} catch (Exception ex) {
			if (response != null && response.body() != null) {
				response.body().close();
			}
			throwResponseException(ex);
			return null;
		}
	}

	protected OkHttpClient getClient() {
		return getClient(IuclidClientTimeoutType.DEFAULT);
	}

	protected OkHttpClient getClient(IuclidClientTimeoutType timeoutType) {
		return getClient(timeoutType, settings.getLogInterceptorLevel());
	}

	/**
	 * A new builder is used on each call, so the timeout type and log level apply to this client
	 * only and never leak into other requests.
	 */
	protected OkHttpClient getClient(IuclidClientTimeoutType timeoutType, HttpLoggingInterceptor.Level logLevel) {

		OkHttpClient.Builder builder = new OkHttpClient.Builder();

		if (this.trustAll) {
			adjustTrustAllBuilder(builder);
		}

		// All timeouts from settings are in milliseconds.
		builder.connectTimeout(settings.getConnectTimeout(), TimeUnit.MILLISECONDS);

		// HEALTH and DEFINITION each have their own read timeout, and DEFAULT or any other value
		// falls back to settings.getReadTimeout().
		switch (timeoutType) {
		case HEALTH:
			builder.readTimeout(settings.getReadHealthTimeout(), TimeUnit.MILLISECONDS);
			break;
		case DEFINITION:
			builder.readTimeout(settings.getReadDefinitionTimeout(), TimeUnit.MILLISECONDS);
			break;
		default:
			builder.readTimeout(settings.getReadTimeout(), TimeUnit.MILLISECONDS);
			break;
		}

		if (logLevel != HttpLoggingInterceptor.Level.NONE) {
			HttpLoggingInterceptor requestInterceptor = new HttpLoggingInterceptor();
			// The Authorization header is masked in the log output, so credentials are not written
			// even at header or body log levels.
			requestInterceptor.redactHeader("Authorization");
			requestInterceptor.setLevel(logLevel);
			return builder.addInterceptor(requestInterceptor).build();
		}

		return builder.build();

	}

	protected static void adjustTrustAllBuilder(OkHttpClient.Builder builder) {

		try {
			final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[] {};
				}
			} };

			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, trustAllCerts, new SecureRandom());

			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

			builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
			builder.hostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The entry's raw representation is converted twice: once into the shared
	 * DocumentRepresentation to read its definition, then again into the details class for that
	 * definition. For example, a definition equal to IuclidEntityType.SITE.toString() gets
	 * SiteDocumentDetails.
	 */
	public DocumentRepresentation convertToRepresentation(IuclidCollectionEntry<Object> ice) {
		DocumentRepresentation docRep = objectMapper.convertValue(ice.getRepresentation(),
				DocumentRepresentation.class);
		if (IuclidEntityType.LITERATURE.toString().equals(docRep.getDefinition())) {
			docRep.setDetails(
					objectMapper.convertValue(ice.getRepresentation(), LiteratureDocumentDetails.class));
		} else if (IuclidEntityType.REFERENCE_SUBSTANCE.toString().equals(docRep.getDefinition())) {
			docRep.setDetails(objectMapper.convertValue(ice.getRepresentation(),
					ReferenceSubstanceDocumentDetails.class));
		} else if (IuclidEntityType.CONTACT.toString().equals(docRep.getDefinition())) {
			docRep.setDetails(objectMapper.convertValue(ice.getRepresentation(), ContactDocumentDetails.class));
		} else if (IuclidEntityType.LEGAL_ENTITY.toString().equals(docRep.getDefinition())) {
			docRep.setDetails(
					objectMapper.convertValue(ice.getRepresentation(), LegalEntityDocumentDetails.class));
		} else if (IuclidEntityType.SITE.toString().equals(docRep.getDefinition())) {
			docRep.setDetails(objectMapper.convertValue(ice.getRepresentation(), SiteDocumentDetails.class));
		} else if (IuclidEntityType.SUBSTANCE.toString().equals(docRep.getDefinition())) {
			docRep.setDetails(
					objectMapper.convertValue(ice.getRepresentation(), SubstanceDocumentDetails.class));
		} else if (IuclidEntityType.MIXTURE.toString().equals(docRep.getDefinition())) {
			docRep.setDetails(
					objectMapper.convertValue(ice.getRepresentation(), MixtureDocumentDetails.class));
		} else if (IuclidEntityType.TEMPLATE.toString().equals(docRep.getDefinition())) {
			docRep.setDetails(
					objectMapper.convertValue(ice.getRepresentation(), TemplateDocumentDetails.class));
		}
		// If the definition matches none of the listed types, details are left as the first
		// conversion set them.
		return docRep;
	}

	public ObjectMapper getObjectMapper() {
		return objectMapper;
	}

}
