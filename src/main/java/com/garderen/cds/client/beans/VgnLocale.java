package com.garderen.cds.client.beans;

import com.garderen.common.client.util.VignettePageContext;

import java.util.StringTokenizer;

/**
 * A bean to manage the getting of values of the vgn-locale headers associated with the current request.
 * Provides several methods for retrieving various locale values.
 *
 */
public class VgnLocale {
	private String language = null;
	private String country = null;
	private String encoding = null;
	private String sortOrder = null;

	public VgnLocale() {
	}

	/**
	 * Fields are set by position, and only for tokens that are present; a re-parse writes the same
	 * values again.
	 */
	private void getLocaleName() throws TemplateContextException {
		String vgnLocale = VignettePageContext.getRequest().getHeader("x-vgn-locale");
		if (vgnLocale == null)
			throw new TemplateContextException("client locale information is not available");

		// Example: en_US.UTF-8@phonebook yields language en, country US, encoding UTF-8, sortOrder
		// phonebook. Runs of delimiters collapse, so an empty field shifts the later ones down.
		StringTokenizer st = new StringTokenizer(vgnLocale, "_.@");

		for (int k=0; k < 4 && st.hasMoreTokens(); k++) {
			if (k == 0)
				language = st.nextToken();
			else if (k == 1)
				country = st.nextToken();
			else if (k == 2)
				encoding = st.nextToken();
			else if (k == 3)
				sortOrder = st.nextToken();
		}
	}

	/**
	 * Get the language.
	 *
	 * @return the language
	 */
	public String getLanguage() throws TemplateContextException {
		// The header is read lazily, and again on each call while the field stays null. A header
		// that lacks the field throws after every re-read.
		if (language == null)
			getLocaleName();
		if (language == null)
			throw new TemplateContextException("VgnLocale.language is not available");
		return language;
	}

	/**
	 * Get the country.
	 *
	 * @return the country
	 */
	public String getCountry() throws TemplateContextException {
		if (country == null)
			getLocaleName();
		if (country == null)
			throw new TemplateContextException("VgnLocale.country is not available");
		return country;
	}

	/**
	 * Get the encoding.
	 *
	 * @return the encoding
	 */
	public String getEncoding() throws TemplateContextException {
		if (encoding == null)
			getLocaleName();
		if (encoding == null)
			throw new TemplateContextException("VgnLocale.encoding is not available");
		return encoding;
	}

	/**
	 * Get the sortOrder.
	 *
	 * @return the sortOrder
	 */
	public String getSortOrder() throws TemplateContextException {
		if (sortOrder == null)
			getLocaleName();
		if (sortOrder == null)
			throw new TemplateContextException("VgnLocale.sortOrder is not available");
		return sortOrder;
	}

	/**
	 * Get the origin.
	 *
	 * @return the origin
	 */
	public String getOrigin() throws TemplateContextException {
		// Not cached; read from the request on every call.
		String vgnOrigin = VignettePageContext.getRequest().getHeader("x-vgn-locale-origin");
		if (vgnOrigin == null)
			throw new TemplateContextException("client locale information is not available");
		return vgnOrigin;
	}

	/**
	 * Get the country defaulted status.
	 *
	 * @return the country defaulted status
	 */
	public boolean isCountryDefaulted() throws TemplateContextException {
		String vgnCountryDefaulted = VignettePageContext.getRequest().getHeader("x-vgn-locale-terr-defaulted");
		if (vgnCountryDefaulted == null)
			throw new TemplateContextException("client locale information is not available");

		// Only exactly "1" is true; any other value present in the header is false.
		return vgnCountryDefaulted.equals("1");
	}

	/**
	 * Get the encoding defaulted status.
	 *
	 * @return the encoding defaulted status
	 */
	public boolean isEncodingDefaulted() throws TemplateContextException {
		String vgnEncodingDefaulted = VignettePageContext.getRequest().getHeader("x-vgn-locale-enc-defaulted");
		if (vgnEncodingDefaulted == null)
			throw new TemplateContextException("client locale information is not available");

		return vgnEncodingDefaulted.equals("1");
	}
}
