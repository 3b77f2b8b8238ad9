/*
 * Carries a value out of HttpPoster.post, which stores the X-RewrittenURL header here only when an
 * HTTP 200 response includes it.
 */
package app.net.http;

public class UrlHolder {
	/**
	 * Stays null until set; a later response without the header keeps the previous value.
	 */
	public String rewrittenUrl = null;
}
