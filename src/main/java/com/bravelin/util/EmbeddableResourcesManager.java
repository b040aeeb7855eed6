/*
 * Produces the reference a page uses for a resource, in one of two modes fixed at construction. In
 * embedded mode each call registers the data and full path in this manager's registry and returns
 * a marker holding the registry id. Otherwise it returns a plain URL under the server root.
 */
package com.bravelin.util;

import com.webobjects.foundation.NSData;

public class EmbeddableResourcesManager {
    private String _serverUrlRoot;
    private String _resourcePathRoot;
    private EmbeddedResourceRegistry _resourceRegistry;
    private boolean _useEmbedded;

    public EmbeddableResourcesManager(String serverUrlRoot, String resourcePathRoot, boolean useEmbedded) {
        _serverUrlRoot = serverUrlRoot;
        _resourcePathRoot = resourcePathRoot;
        _resourceRegistry = new EmbeddedResourceRegistry();
        _useEmbedded = useEmbedded;
    }

    public EmbeddedResourceRegistry resourceRegistry() {
        return _resourceRegistry;
    }

    public String urlForResource(String resourceRelativePath) {
        return urlForResource(resourceRelativePath, null);
    }

    public String urlForResource(String resourceRelativePath, NSData resourceData) {
        String resourceName;
        if (_useEmbedded) {
            // register the resource and refer to it through a marker carrying its id
            int id = _resourceRegistry.registerResourceWithPath(resourceData, _resourcePathRoot + "/" + resourceRelativePath);
            String template = "<@@@WHD_IMAGE_MARKER@@@ id=\"#\">";
            // replaceAll swaps every "#" for the id, so id 7 yields id="7".
            resourceName = template.replaceAll("#", Integer.toString(id));
        }
        else {
            resourceName = _serverUrlRoot + "/" + resourceRelativePath;
        }
        return resourceName;
    }

    public boolean usingEmbedded() {
        return _useEmbedded;
    }
}
