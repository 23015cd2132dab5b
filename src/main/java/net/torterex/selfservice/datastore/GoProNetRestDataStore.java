/*
 * Logs an organization in to a REST service and returns the server's response. authenticate reads
 * the organization's Endpoint and puts its username and password into a JSON object. It posts that
 * object as one form field to the Client/Access/Login path under the endpoint's hostname. A
 * response is returned only on status 200, and every failure reaches the caller as
 * GoProDataStoreException.
 */
package net.torterex.selfservice.datastore;

import java.io.IOException;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.gopro.Endpoint;
import net.torterex.selfservice.exceptions.GoProDataStoreException;

import org.glassfish.jersey.client.ClientConfig;
import org.json.JSONObject;

public class GoProNetRestDataStore extends RESTDataStore {

	public GoProNetRestDataStore() throws SelfServiceException {
		super();
	}

	public void filter(ClientRequestContext requestContext) throws IOException {
		// No request filtering is applied.
	}

	@Override
	public String getInfo() {
		return "GoPro.NET REST Datastore";
	}

	@Override
	protected Response authenticate(Organization org)
			throws GoProDataStoreException {
		
		Endpoint ep=org.getEndpoint();
		// Without an endpoint there is no host and no credentials, so this fails before any client
		// is built.
		if(ep==null){
			throw new GoProDataStoreException("No Endpoint is defined with the organization");
		}
		try{
			ClientConfig config = new ClientConfig();
			Client client = ClientBuilder.newClient(config);
			// The hostname is used as the base URI, and the login path is appended to it below.
			WebTarget target = client.target(ep.getHostname());
			JSONObject job = new JSONObject();
			job.put("_type", "UserCredentialsType");
			job.put("username", ep.getUsername());
			job.put("password", ep.getPassword());
			
			Form form = new Form();
			// The credentials travel as a JSON string inside a single form field named
			// "credentials", so the request body is form-encoded rather than raw JSON.
			form.param("credentials", job.toString());

			Entity<Form> entity = Entity.form(form);
			Response response = target.path("Client/Access/Login")
					.request(MediaType.APPLICATION_JSON_TYPE)
					.accept("application/json")
	                .post(entity);
	        // Only exactly 200 counts as success; for example, both 201 and 401 raise the
	        // exception with that code in its message.
	        if(response.getStatus()!=200){
	        	throw new GoProDataStoreException("Invalid user/pass, response from server: " + response.getStatus());
	        }else{
	        	return response;
	        }
		}catch(Exception ex){
			// This catch also receives the GoProDataStoreException thrown just above, so the
			// caller gets it wrapped inside a second GoProDataStoreException.
			throw new GoProDataStoreException(ex);
		}
	}

}
