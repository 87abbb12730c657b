package org.brinorel.qms.database.mysql.client.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.brinorel.qms.util.LogUtils;

/**
 * The Class NationalizationMessages.
 */
@Deprecated
public class NationalizationMessages 
{
	/** The bundle name. */
	private static final String BUNDLE_NAME = "org.brinorel.qms.database.mysql.client.utils.messages"; //$NON-NLS-1$

	/** The resource bundle. */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Instantiates a new nationalization_ messages.
	 */
	private NationalizationMessages() 
	{
	}

	/**
	 * Gets the string.
	 *
	 * @param key the key
	 * @return the string
	 */
	public static String getString(String key) 
	{
		// Any lookup failure, including a null key, is logged and answered with the marked key.
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (Exception e) 
		{
			LogUtils.log(MessageFormat.format("Unable to find value for key {0}", key), NationalizationMessages.class.getPackage().getName(), e);
			// Missing keys come back marked, e.g. "title" becomes "!title!", instead of an
			// exception.
			return '!' + key + '!';
		}
	}
}
