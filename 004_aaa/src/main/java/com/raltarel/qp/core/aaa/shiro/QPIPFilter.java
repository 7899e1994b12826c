/*
 * Lets a request through only when its remote host matches an address configured for the matched
 * path, passed in mappedValue as a String[]. It first compares the trimmed entries as plain text.
 * Only when that fails are the host and every entry resolved through DNS and compared again.
 * Returning false from onPreHandle stops the filter chain.
 */
package com.raltarel.qp.core.aaa.shiro;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.shiro.web.filter.authc.AnonymousFilter;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter for Authentication by IPAddress
 *
 */
public class QPIPFilter extends AnonymousFilter{
	
	Logger log =   LoggerFactory.getLogger(QPIPFilter.class);

	private InetAddressValidator validator = new InetAddressValidator();

/**
 * Uses the full request URI as the path to match against
 */
	@Override
	protected String getPathWithinApplication(ServletRequest request) {
		return WebUtils.getRequestUri(WebUtils.toHttp(request));
	}


	@Override
	public boolean onPreHandle(ServletRequest request, ServletResponse response, Object mappedValue) {
        String remoteHost = request.getRemoteHost();
        String[] allowedIPs = (String[]) mappedValue;

        // The cheap text comparison runs first, so DNS is queried only for hosts that are not
        // listed verbatim.
        boolean access = isAddressInList(remoteHost, allowedIPs);
        if (!access) {
           access = doCheckWithDNSLookup(remoteHost, allowedIPs);
        }

        if (log.isTraceEnabled()) {
            log.trace("IP filter access check: path=" + getPathWithinApplication(request) +
                ", remoteHost=" + remoteHost + ", access=" + access);
        }
        return access;
    }
	
	protected boolean isAddressInList(String remoteHost, String[] allowedIPs) {
        boolean access = false;
        for (String ip : allowedIPs) {
            if (ip != null && ip.trim().equals(remoteHost)) {
                access = true;
            }
        }
		return access;
	}

    protected boolean doCheckWithDNSLookup(String remoteHost, String[] allowedIPs) {
        remoteHost = getIpAddress(remoteHost);
        // The configured names are resolved again for each request and kept as they are.
        String[] resolvedIPs = new String[allowedIPs.length];
        for (int i=0; i<allowedIPs.length; i++) {
            resolvedIPs[i] = getIpAddress(allowedIPs[i]);
        }
        return isAddressInList(remoteHost, resolvedIPs);
    }

    protected String getIpAddress(String remoteHost) {
        // Text that the validator accepts as an IP address is returned unchanged; anything else is
        // looked up as a host name.
        if (! validator.isValid(remoteHost)) {
            try {
                remoteHost = getIP(remoteHost);
            } catch (UnknownHostException e) {
                // A failed lookup keeps the original text, so an unresolvable name can still match
                // an entry with identical text.
                if (log.isDebugEnabled()) {
                    log.debug("Unable to resolve host name {}", remoteHost, e);
                }
            }
        }
        return remoteHost;
    }

    protected String getIP(String remoteHost) throws UnknownHostException {
        // getByName yields a single address, and getHostAddress gives its textual form for the
        // list comparison.
        InetAddress address = InetAddress.getByName(remoteHost);
        remoteHost = address.getHostAddress();
        return remoteHost;
    }

    public void setValidator(InetAddressValidator validator) {
        this.validator = validator;
    }
}
