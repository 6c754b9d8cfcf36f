package eu.gartario.esub.iuclid.rs;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.client.dto.IuclidSettings;
import eu.gartario.esub.iuclid.util.IuclidClientPool;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseResource {
    private static final String HEADER_IUCLID_URL = "IuclidUrl";
    private static final String HEADER_IUCLID_AUTH = "IuclidAuth";

    public static final String SESSION_ATTRIBUTE_KEY_SETTINGS = "IuclidSettings";


    @Context
    protected HttpServletRequest httpServletRequest;

    @Inject
    protected IuclidClientPool iuclidClientPool;

    /**
     * Get the session id.
     */
    public String getSessionId() {
        return httpServletRequest.getSession().getId();
    }

    /**
     * Set a session attribute.
     */
    public void setSessionAttribute(String name, Object value) {
        httpServletRequest.getSession().setAttribute(name, value);
    }

    /**
     * Get a session attribute.
     */
    public Object getSessionAttribute(String name) {
        return httpServletRequest.getSession().getAttribute(name);
    }

    /**
     * Get a client for the current user.
     */
    public IuclidClient getClient() {
        return getClient(false);
    }

    public String getClientVersion() {
        return getClient().getVersion();
    }

    /**
     * Get a client for the current user, using settings from the HTTP headers and the session.
     */
    public IuclidClient getClient(boolean createNewClient) {
        return iuclidClientPool.get(getSettingsFromHeaderOrSession(), createNewClient);
    }

    /**
     * Get settings from the HTTP headers and the session. HTTP headers take priority.
     */
    public IuclidSettings getSettingsFromHeaderOrSession() {
        IuclidSettings iucSettings = new IuclidSettings();

        //Get settings from the session
        Object sessionSettings = getSessionAttribute(SESSION_ATTRIBUTE_KEY_SETTINGS);
        if (sessionSettings != null) {
            iucSettings = (IuclidSettings) sessionSettings;
        }

        //Get the settings from the header
        String iuclidUrl = httpServletRequest.getHeader(HEADER_IUCLID_URL);
        String iuclidAuth = httpServletRequest.getHeader(HEADER_IUCLID_AUTH);

        //Overwrite with the header settings if present
        if (StringUtils.isNotEmpty(iuclidUrl) && StringUtils.isNotEmpty(iuclidAuth)) {
            iucSettings = new IuclidSettings();
            iucSettings.setUrl(iuclidUrl);

            String authStr = new String(
                    Base64.getDecoder().decode(iuclidAuth.getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
            iucSettings.setUsername(authStr.split(":", 2)[0]);
            iucSettings.setPassword(authStr.split(":", 2)[1]);
        }

        return iucSettings;
    }

}
