/*
 * Plain-text JAX-RS endpoint that reports whether a named license param verifies with a positive
 * consumer amount. It scans DscParamRegistry for params whose subject or code matches the path
 * value. For each match it builds a fresh instance from the bundle reference name, verifies it
 * with DscVerifier and stops at the first success.
 */
package com.calrodor.platform.web.http.api.resources;

import com.calrodor.commons.dsc.DscParamRegistry;
import com.calrodor.commons.dsc.DscVerifier;
import com.calrodor.commons.dsc.IPentahoDscParam;
import com.calrodor.messages.ProMessages;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.enunciate.Facet;
import org.pentaho.platform.web.http.api.resources.AbstractJaxRSResource;

@Path("/dsc")
public class PentahoDscResource extends AbstractJaxRSResource implements Serializable {

	private static final long serialVersionUID = 6280107814053237822L;
  
  @GET
  @Path("{lic : .+}/valid")
  @Produces({"text/plain"})
  @Facet(name = "Unsupported")
  public Response isValid(@PathParam("lic") String lic) {
    boolean valid = false;
    // The registry map is iterated through raw-type casts, so each value must be an
    // IPentahoDscParam or the cast below throws ClassCastException outside the try.
    for (Map.Entry e : (Set<Map.Entry>) (Set) DscParamRegistry.getParams().entrySet()) {
      IPentahoDscParam value = (IPentahoDscParam) e.getValue();
      // Case-insensitive match on either field; for example "ABC" matches a param whose code is
      // "abc". A null subject or code simply does not match.
      if (lic.equalsIgnoreCase(value.getSubject()) || lic.equalsIgnoreCase(value.getCode())) {
        try {
          Class<? extends IPentahoDscParam> clazz = value.getClass();
          // Requires each matching param class to have a public single-String constructor;
          // otherwise the reflective call throws and the param is skipped.
          IPentahoDscParam p = clazz.getConstructor(String.class).newInstance(ProMessages.BUNDLE_REF_NAME);
          // A verified param counts only if its consumer amount is above zero; zero leaves valid
          // false and the scan continues.
          if (DscVerifier.verify(p).getConsumerAmount() > 0) {
            valid = true;
            break;
          }
            
        } catch (Exception ex){
          // a param that cannot be created or verified does not count as valid
        }
      }
    }
    
    // Always 200; "true" or "false" in the body carries the result, including when nothing
    // matched.
    return Response.ok(valid ? "true" : "false").build();
  }
  
}
