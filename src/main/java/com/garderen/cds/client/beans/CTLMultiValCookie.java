package com.garderen.cds.client.beans;

/**
 * This class provides an object for a CTL Cookie. CTL Cookies have a singular
 * value for a chip. The value is set at the time the cookie is marked is
 * defined.
 */
public class CTLMultiValCookie extends com.garderen.cds.client.beans.MultiValCookie
{
	/** Indicates if the cutter has been set */
	private boolean cutter_set = false;

	static {
		com.garderen.cds.client.impl.CTLMultiValCookie.init();
	}

	/**
	 * Create a CTLMultiValCookie with the given specification.
	 *
	 * @param  spec
	 *         The MVCMS cookie specification.
	 *
	 * @exception  com.garderen.cds.client.beans.MultiValCookieException
	 *             An error occured that prevented the creation of a CTLMultiValCookie.
	 */
	public void create(String spec) throws com.garderen.cds.client.beans.MultiValCookieException
	{
		super.create("com.garderen.cds.client.impl.CTLMultiValCookie", spec);
	}

	/**
	 * Set the value of a chip. Valid for CTLMultiValCookies only.
	 *
	 * @param  chipName
	 *         The nmae of the chip.
	 * @param  value
	 *         The single value for the chip  CTLMultiValCookie.
	 *
	 * @exception  com.garderen.cds.client.beans.MultiValCookieException
	 *             An error occured setting the value of the chip.
	 */
	public void setValue(java.lang.String chipName, java.lang.String[] value)
		throws com.garderen.cds.client.beans.MultiValCookieException
	{
		// only one value can be set for a CTL cookie
		if (value.length == 1) super.setValue(chipName, value);
		else
			throw new com.garderen.cds.client.beans.MultiValCookieException(
				"Only one (1) value per chip for a CTLMultiValCookie.");
	}

	/**
	 * Add a chip to a CTLMultiValCookie. This method must be called to
	 * define a cookie before it can be used. All cookie chips are
	 * either user registration chips, or publishing registration chips.
	 *
	 * @param  chip
	 *         The chip data.
	 *
	 * @exception com.garderen.cds.client.beans.MultiValCookieException
	 *            Thrown if an error occured that prevented the chip from being
	 *            created.
	 */
	public void setChip(com.garderen.cds.client.beans.CookieChip chip)
		throws com.garderen.cds.client.beans.MultiValCookieException
	{
		if (cutter_set)
			throw new com.garderen.cds.client.beans.MultiValCookieException(
					"Attempting to change the cutter for a CTL Cookie after it has been set.");
		if (chip != null)
		{
			cutter_set=true;
			setCutter(chip.getCutterName());
		}

		super.setChip(chip);
	}
}

// end of file
