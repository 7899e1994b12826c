/* Stand-in for the QP central's REST sign-in service (/qsystem/rest/security): the contract that
   remote clients call, answered by the central sign-in stand-in. POST /login expects the request
   to have been signed in with basic authentication by the QP filter in front of it. */
package stubs.qp;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;

import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.dto.SessionCheckResult;

@Path("/security")
@Produces(MediaType.APPLICATION_JSON)
public class SecurityResource {

  private final CentralSecurityService service = new CentralSecurityService();

  private static Response found(Object entity) {
    return entity == null ? Response.status(Response.Status.NOT_FOUND).build() : Response.ok(entity).build();
  }

  @POST
  @Path("/login")
  public Response login() {
    Object user = SecurityUtils.getSubject().getPrincipal();
    return found(user == null ? null : service.login(user.toString()));
  }

  @GET
  @Path("/account")
  public Response sessionAccount(@QueryParam("token") String token) {
    return found(service.getSessionAccount(token));
  }

  @GET
  @Path("/account/{username}")
  public Response account(@PathParam("username") String username) {
    Account account = service.getAccount(username);
    return found(account);
  }

  @PUT
  @Path("/session")
  public Response touch(@QueryParam("token") String token) {
    service.touchSession(token);
    return found(service.getSessionAccount(token));
  }

  @GET
  @Path("/session")
  public SessionCheckResult check(@QueryParam("token") String token) {
    return service.checkSession(token);
  }

  @DELETE
  @Path("/logout")
  public Response logout(@QueryParam("token") String token) {
    service.logout(token);
    return Response.noContent().build();
  }
}
