/*
 * Flushes Mondrian caches remotely by calling the xanalyzer clearCache REST endpoint of a server
 * with HTTP basic authentication. The two public methods differ only in which catalog name they
 * pass, the cache-on schema or the live-data schema, and each has its own scheduler job. All
 * settings arrive through setters and must be set before a flush.
 */
package com.raltarel.pentaho.extensions.mondrian.cache;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearMondrianCacheTask {
	private static final Logger log = LoggerFactory.getLogger(ClearMondrianCacheTask.class);

	private String protocol;
	private String host;
	private String port;
	private String userName;
	private String password;
	private String liveDataSchemaName;
	private String cacheOnSchemaName;
	private String cacheClearSuccessResponse;

	public void clearMondrianCache() {
		flushCacheForSchema(cacheOnSchemaName);
	}

	public void clearMondrianCubeCache() {
		flushCacheForSchema(liveDataSchemaName);
	}

	/**
	 *
	 * Clears the mondrian cache for the given schema.
	 */
	private void flushCacheForSchema(String schemaName) {

		// The schema name goes into the query string as given, and endSession=true is sent with
		// it.
		String url = String.format("%s://%s:%s/businessintelligence/api/repos/xanalyzer/service/ajax/clearCache?catalog=%s&endSession=true",
				protocol, host, port, schemaName);
		try {
			Client client = Client.create();
			// The stored password is Base64 text and is decoded before it is placed in the
			// basic-auth header.
			HTTPBasicAuthFilter filter = new HTTPBasicAuthFilter(userName, getDecodedString(password));

			client.addFilter(filter);
			WebResource webResource = client.resource(url);
			ClientResponse response = webResource.accept("text/plain").type("text/plain").get(ClientResponse.class);
			log.debug("mondrian cache clear response status :" + response.getStatus());

			// Only a 200 whose body equals the configured success text, ignoring case, is logged
			// as success; a 404 and any other status only log a warning.
			if (response.getStatus() == 404) {
				log.warn("mondrian cache clear endpoint is unreachable ! ");
				response.close();
				return;
			} else if (response.getStatus() == 200) {
				response.bufferEntity();
				String responseText = response.getEntity(String.class);
				if (responseText.equalsIgnoreCase(cacheClearSuccessResponse)) {
					log.debug("successfully flushed the cache : " + schemaName);
				} else {
					log.warn("Failed to flush the cache : " + schemaName);
				}
			} else {
				log.warn("Failed to flush the cache : " + schemaName + ", response code :" + response.getStatus());
				response.close();
			}
		} catch (Throwable t) {
			// Catching Throwable keeps network, decoding or response errors from reaching the
			// calling scheduler job.
			log.warn("Exception while deleting mondrian cache : " + schemaName, t);
		}
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLiveDataSchemaName(String liveDataSchemaName) {
		this.liveDataSchemaName = liveDataSchemaName;
	}

	public void setCacheOnSchemaName(String cacheOnSchemaName) {
		this.cacheOnSchemaName = cacheOnSchemaName;
	}

	public void setCacheClearSuccessResponse(String cacheClearSuccessResponse) {
		this.cacheClearSuccessResponse = cacheClearSuccessResponse;
	}

	private String getDecodedString(String aPassword) {
		// The platform default charset is used both to turn the password into bytes and to turn
		// the decoded bytes back into text.
		return new String(Base64.decodeBase64(aPassword.getBytes()));
	}
}
