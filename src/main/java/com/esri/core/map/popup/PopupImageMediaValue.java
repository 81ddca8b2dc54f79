package com.esri.core.map.popup;

/**
 * A class that represents a popup media value, which in this case is an image
 * hosted at a specific source URL, with an optional link URL that represents
 * something that should take place when clicking on the image like navigating
 * to another map extent, etc. The sense of this action is that the link URL can
 * be parsed and then acted on within the application.
 */
public class PopupImageMediaValue extends PopupMediaValue {

	/**
	 * The image address. It stays null when the JSON omits it.
	 */
	String sourceURL;

	/**
	 * Optional, so null means no click action.
	 */
	String linkURL;

	/**
	 * Get the source URL that is used to retrieve the actual image
	 * represented as a media value in a popup.
	 * 
	 * @return String containing the source URL for the referenced image.
	 */
	public String getSourceURL() {
		return sourceURL;
	}

	/**
	 * Set the source URL that is used to retrieve the image to represent.
	 * 
	 * @param sourceURL
	 *            Specifies the source URL value for this image.
	 */
	public void setSourceURL(String sourceURL) {
		this.sourceURL = sourceURL;
	}

	/**
	 * An optional URL that is associated with an image. When clicking on the
	 * image, an application can perform some action defined within the URL
	 * specification. This link can be parsed and then acted on from an
	 * application.
	 * 
	 * @return String containing the link URL.
	 */
	public String getLinkURL() {
		return linkURL;
	}

	/**
	 * Set the link URL that is associated with the represented image.
	 * 
	 * @param linkURL
	 *            Specifies the link URL value.
	 */
	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}

	/**
	 * Get the type of the media value - in this case - IMAGE.
	 * 
	 * @return VALUE_TYPE representing the type of the value.
	 */
	@Override
	public VALUE_TYPE getType() {
		return VALUE_TYPE.IMAGE;
	}

}
