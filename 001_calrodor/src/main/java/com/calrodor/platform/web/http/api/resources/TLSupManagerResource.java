/*
 * Exposes three admin-only REST endpoints under /licenseManager that pass work to the g helper:
 * one reads its entries, one hands it a filter built from query parameters, and one hands it an
 * uploaded stream. Every endpoint calls validateAccess first, so a caller without the
 * administer-security permission gets a PentahoAccessControlException before g is touched.
 * getLicenses converts each entry through transform, which prepares the dates and version for
 * display, and returns them in a PentahoTLSupSummary as XML or JSON. The other two endpoints reply
 * with the plain text SUCCESS whenever g.a returns without throwing.
 */
package com.calrodor.platform.web.http.api.resources;

import com.calrodor.commons.dsc.f;
import com.calrodor.commons.dsc.g;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.codehaus.enunciate.Facet;
import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.api.engine.PentahoAccessControlException;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.web.http.api.resources.AbstractJaxRSResource;

/**
 * <p>
 * The <code>TLSupManagerResource</code> class provides the REST methods to list, add and delete
 * licenses.
 */
@Path( "/licenseManager" )
@Facet( name = "Unsupported" )
public class TLSupManagerResource extends AbstractJaxRSResource implements Serializable {

  /**
   * Used by formatDate: a four-digit year, then a two-digit month and a two-digit day, joined by
   * hyphens.
   */
  private static final String datePattern = "yyyy-MM-dd"; //$NON-NLS-1$
  private static final Logger logger = Logger.getLogger( TLSupManagerResource.class );
  /**
   * Permission name that validateAccess checks; a caller without it is refused by every endpoint.
   */
  private static final String adminPermission = "org.pentaho.security.administerSecurity";
  private static final long serialVersionUID = 1350750762874714948L;

  @GET
  @Path( "/getLicenses" )
  @Produces( { MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  @Facet( name = "Unsupported" )
  public PentahoTLSupSummary getLicenses() throws PentahoAccessControlException {

     // This runs before anything else so that an unauthorised caller never reaches g.a.
     validateAccess();

    // Each element is cast to g.a in the loop, so a list that holds any other type fails with
    // ClassCastException.
    @SuppressWarnings( "unchecked" ) List<Object> licenseList = g.a();

    PentahoTLSupSummary summary = new PentahoTLSupSummary();
    ArrayList<PentahoTLSup> pentahoLicenses = new ArrayList<PentahoTLSup>();
    for ( Object tmp : licenseList ) {
      PentahoTLSup pentahoLicense = transform( (g.a) tmp );
      pentahoLicenses.add( pentahoLicense );

      // The guard skips building tmp.toString() when debug logging is off.
      if ( logger.isDebugEnabled() ) {
        logger.debug( tmp.toString() );
      }
    }
    summary.setLicenseSummary( pentahoLicenses );
    return summary;
  }

  /**
   * Both dates are formatted only when b() and c() are both non-null. Otherwise "N/A" and "Never"
   * replace both dates, even when only one of them is missing.
   */
  private PentahoTLSup transform( final g.a license ) {

    if (license.b() != null && license.c() != null) {
    return new PentahoTLSup( license.g(), license.a(), formatDate(license.b()),
        formatDate(license.c()), license.d(), formatVersion(license.f()), license.h() );
    } else {
        return new PentahoTLSup( license.g(), license.a(), "N/A",
                "Never", license.d(), formatVersion(license.f()), license.h() );
    }
  }

  /**
   * A null or empty pattern becomes "All". Any other value, including one made only of spaces, is
   * returned unchanged.
   */
  private String formatVersion(final String versionPattern ) {

    if ((versionPattern == null)||"".equals(versionPattern))
      return "All"; //$NON-NLS-1$

    return versionPattern;
  }
  
  /**
   * SimpleDateFormat is not thread-safe, so creating one per call keeps concurrent requests from
   * sharing an instance. The date must be non-null, which transform checks first.
   */
  private String formatDate( final Date date ) {
    return new SimpleDateFormat( datePattern ).format( date );
  }

  /** deleteLicense
   * 
   * uses itemCode, subject and versionPattern to find a license to
   * delete... will delete all within that scope. 
   *
   * @param itemCode
   * @param subject
   * @param versionPattern
   * @return Response
   * @throws org.pentaho.platform.api.engine.PentahoAccessControlException 
   * @throws f 
   */
  @PUT
  @Path( "/deleteLicense" )
  @Consumes(MediaType.WILDCARD)
  @Facet( name = "Unsupported" )
  public Response deleteLicense( @QueryParam( "itemCode" ) final String itemCode,
                                 @QueryParam( "subject" ) final String subject,
                                 @QueryParam( "versionPattern" ) final String versionPattern )
                                     throws PentahoAccessControlException, f {

     validateAccess();

    // Only the three query values are filled in; the other constructor arguments are null or
    // false. An f thrown by g.a propagates, so the SUCCESS response is never built.
    g.a(new g.a(itemCode,subject,null,null,null,false,versionPattern,null));
    return Response.ok("SUCCESS").build();
  }
  
  @SuppressWarnings({ "resource" })
  @POST
  @Path( "/addLicense" )
  @Consumes( MediaType.MULTIPART_FORM_DATA)
  @Produces( { MediaType.TEXT_PLAIN, MediaType.TEXT_HTML })
  @Facet( name = "Unsupported" )
  public Response addLicense( @FormDataParam("licenseStream") final InputStream fistream,
        @FormDataParam("licenseStream") final FormDataContentDisposition cdetails)
            throws f, Exception {
    
     validateAccess();

    // The uploaded part's stream goes straight to g.a and is not closed here, which is why the
    // resource warning is suppressed.
    g.a(fistream);

    return Response.ok("SUCCESS").build();
  }


  /**
   * Looks up the platform authorization policy on every call and throws "Access Denied" unless the
   * current caller is allowed adminPermission.
   */
  private void validateAccess() throws PentahoAccessControlException {

    IAuthorizationPolicy policy = PentahoSystem.get( IAuthorizationPolicy.class );

    if ( !policy.isAllowed( adminPermission ) ) {
      throw new PentahoAccessControlException( "Access Denied" );
    }
  }
  
}
