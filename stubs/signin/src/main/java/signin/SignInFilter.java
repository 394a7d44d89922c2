// Stand-in for the product's sign-in, which is not rebuilt: every request of the 003_mellevex pages
// comes signed in. A request without a "sessionid" cookie is given sessionid=signin-admin (the session
// of the user "admin" in seed.sql's SESSIONTBL), so that mellevex.imsession.IMSession finds that user
// with his group, rights and profile.
package signin;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SignInFilter implements Filter
{
	public void init(FilterConfig config)
	{
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest)req;
		Cookie[] cookies = request.getCookies() == null ? new Cookie[0] : request.getCookies();
		for (Cookie c : cookies)
			if (c.getName().equals("sessionid")) {
				chain.doFilter(req, resp);
				return;
			}
		final Cookie[] withSid = Arrays.copyOf(cookies, cookies.length + 1);
		withSid[cookies.length] = new Cookie("sessionid", "signin-admin");
		chain.doFilter(new HttpServletRequestWrapper(request) {
			public Cookie[] getCookies() { return withSid; }
		}, resp);
	}

	public void destroy()
	{
	}
}
