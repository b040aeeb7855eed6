/*
 * Builds the attribute string for an img tag from its bindings. It is stateless and syncs bindings
 * manually, so tagAttributesString reads every binding afresh on each call and nothing is held
 * between requests.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class EmbeddableImage extends WOComponent {

	private Logger _logger = LoggerUtils.getLogger(EmbeddableImage.class);

	private static final String _RESOURCE_PATH_KEY = "resourcePath";
	private static final String _RESOURCE_DATA_KEY = "resourceData";
	private static final String _EMBEDDABLE_RESOURCES_MANAGER_KEY = "embeddableResourcesManager";
	private static final String _HEIGHT_KEY = "height";
	private static final String _WIDTH_KEY = "width";
	private static final String _ALT_KEY = "alt";
	private static final String _TITLE_KEY = "title";
	private static final String _UNEMBEDDED_SRC_KEY = "unembeddedSrc";

	public EmbeddableImage(WOContext aContext) {
		super(aContext);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public boolean isStateless() {
		return true;
	}

	/**
	 * No fields cache anything, so a stateless reset has nothing to clear.
	 */
	public void reset() {
	}

	///////////////////////////////////////////////
	//
	//				attributes
	//
	///////////////////////////////////////////////

	public String tagAttributesString() {

		String resourcePath  = (String)valueForBinding(_RESOURCE_PATH_KEY);
		NSData resourceData  = (NSData)valueForBinding(_RESOURCE_DATA_KEY);
		EmbeddableResourcesManager
				resourceMgr  = (EmbeddableResourcesManager)valueForBinding(_EMBEDDABLE_RESOURCES_MANAGER_KEY);
		String width         = (String)valueForBinding(_WIDTH_KEY);
		String height        = (String)valueForBinding(_HEIGHT_KEY);
		String alt           = (String)valueForBinding(_ALT_KEY);
		String title         = (String)valueForBinding(_TITLE_KEY);
		String unembeddedSrc = (String)valueForBinding(_UNEMBEDDED_SRC_KEY);
		String resourceUrl   = null;

		// The src is chosen in order. Without a manager, it is resourcePath under /helpdesk/. When
		// the manager is not embedding and unembeddedSrc is bound, that value is used. Otherwise
		// the manager builds the URL from the path and data.
		if (resourceMgr == null) {
			_logger.info("Null value for "
				+ "'" + _EMBEDDABLE_RESOURCES_MANAGER_KEY + "' binding for EmbeddableImageL."
				+ " Using /helpdesk/" + resourcePath + " by default..."
			);
			resourceUrl = "/helpdesk/"+resourcePath;
		} else if (!resourceMgr.usingEmbedded() && unembeddedSrc != null) {
			resourceUrl = unembeddedSrc;
		} else {
			resourceUrl = resourceMgr.urlForResource(resourcePath, resourceData);
		}

		// src always comes first; width, height, alt and title follow only when bound, separated
		// by spaces. With no manager, resourcePath "img/a.gif" and width "20" give
		// src="/helpdesk/img/a.gif" width="20".
		NSMutableArray attributes = new NSMutableArray();
		attributes.addObject("src=\""+resourceUrl+"\"");
		if (width != null)
			attributes.addObject("width=\""+width+"\"");
		if (height != null)
			attributes.addObject("height=\""+height+"\"");
		if (alt != null)
			attributes.addObject("alt=\""+alt+"\"");
		if (title != null)
			attributes.addObject("title=\""+title+"\"");

		return attributes.componentsJoinedByString(" ");
	}

}
