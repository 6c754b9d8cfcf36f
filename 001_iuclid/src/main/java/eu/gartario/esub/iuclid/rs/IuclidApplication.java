/*
 * Sets rest as the base path for every JAX-RS resource, such as rest/content.
 */
package eu.gartario.esub.iuclid.rs;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

@ApplicationPath("rest")
public class IuclidApplication extends Application {

}
