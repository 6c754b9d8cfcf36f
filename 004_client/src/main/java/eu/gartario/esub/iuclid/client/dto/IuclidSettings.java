/*
 * Holds the connection settings for an IUCLID HTTP client: base URL, credentials, an OkHttp
 * logging level and four timeouts, and it can be serialized through JAXB and Jackson. Each timeout
 * starts from a JVM system property named in IuclidSettingsConstants, falling back to a built-in
 * number, and setters can override it afterwards. Callers derive the Basic authorization header
 * and the proxy address from it instead of storing them, and equalsConnection tells whether two
 * settings objects target the same server account.
 */
package eu.gartario.esub.iuclid.client.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class IuclidSettings {
	
	/**
	 * Empty-string defaults let equalsConnection call url.equals and username.equals without a
	 * null check, unless a setter later stores null.
	 */
	private String url = "";
	private String username = "";
	private String password = "";
	private HttpLoggingInterceptor.Level logInterceptorLevel = HttpLoggingInterceptor.Level.NONE;
		
	/**
	 * Read once per instance at construction; a property that is set but not numeric makes
	 * Integer.parseInt throw NumberFormatException, so the object cannot be created.
	 */
	private int connectTimeout = Integer.parseInt(System.getProperty(IuclidSettingsConstants.HTTP_TIMEOUT_CONNECT, "10000"));
	private int readTimeout = Integer.parseInt(System.getProperty(IuclidSettingsConstants.HTTP_TIMEOUT_READ, "60000"));
	private int readHealthTimeout = Integer.parseInt(System.getProperty(IuclidSettingsConstants.HTTP_TIMEOUT_READ_HEALTH, "15000"));
	private int readDefinitionTimeout = Integer.parseInt(System.getProperty(IuclidSettingsConstants.HTTP_TIMEOUT_READ_DEFINITION, "180000"));
	
	/**
	 * Reads the JVM proxy properties on every call rather than a field; an unset or empty host
	 * gives "", and a host without a port gives "host:null" from the string concatenation.
	 */
	public String getProxy() {
		if (!StringUtils.isNotEmpty(System.getProperty("http.proxyHost"))) {
			return "";
		}
		return System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort");
	}

	/**
	 * Kept out of XML and JSON because it is derived from the credentials; null only when both are
	 * empty, so username "u" with an empty password still encodes "u:" in Base64 with UTF-8.
	 */
	@XmlTransient
	@JsonIgnore
	public String getBasicAuthorization() {
		if (StringUtils.isEmpty(username) && StringUtils.isEmpty(password)) {
			return null;
		}
		return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

	/**
	 * Compares only url and username, so settings that differ just in password, timeouts or
	 * logging level count as the same connection; a null argument throws NullPointerException.
	 */
	public boolean equalsConnection(IuclidSettings iuclidSettings) {
		return url.equals(iuclidSettings.url) && username.equals(iuclidSettings.username);
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public HttpLoggingInterceptor.Level getLogInterceptorLevel() {
		return logInterceptorLevel;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public int getReadHealthTimeout() {
		return readHealthTimeout;
	}

	public int getReadDefinitionTimeout() {
		return readDefinitionTimeout;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLogInterceptorLevel(HttpLoggingInterceptor.Level logInterceptorLevel) {
		this.logInterceptorLevel = logInterceptorLevel;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setReadHealthTimeout(int readHealthTimeout) {
		this.readHealthTimeout = readHealthTimeout;
	}

	public void setReadDefinitionTimeout(int readDefinitionTimeout) {
		this.readDefinitionTimeout = readDefinitionTimeout;
	}

}
