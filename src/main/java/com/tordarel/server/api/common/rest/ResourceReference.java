/*
 * Models a REST resource as a chain of references: each one adds a path segment to its parent's
 * URL and may add an id. A reference without a parent starts from the context URL supplied by
 * RestUtils; ROOT, with an empty path, stands for that URL itself. At construction the raw path of
 * the URL prefix is kept as baseUri. The Identity and Reference constructors use baseUri to turn
 * an @self URL back into an id.
 */
package com.tordarel.server.api.common.rest;

import com.tordarel.server.api.common.rest.exception.AccessException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.rest.RestUtils;
import com.tordarel.server.api.rest.generated.v1.model.Identity;
import com.tordarel.server.api.rest.generated.v1.model.Reference;
import com.tordarel.server.utils.url.UrlUtils;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Reference to a resource
 */
public abstract class ResourceReference implements Serializable {
    private static final long serialVersionUID = 1L;

    private static class RootReference extends ResourceReference {
        private static final long serialVersionUID = 1;

        public RootReference() {
            super(null, "");
        }
    }

    protected static final RootReference ROOT = new RootReference();

    private ResourceReference parent = null;
    private final String path;
    private final URI baseUri;

    /**
     * Every constructor stores the id as text. Null leaves getUrl at the prefix with no id
     * segment.
     */
    private String id = null;

    /**
     * protected constructor
     */
    protected ResourceReference(ResourceReference parent, String path) {
        this.parent = parent;
        this.path = path;
        // Computed once here from parent and path, so the parent's URL is read at construction
        // time.
        this.baseUri = this.buildBaseUri();
    }

    /**
     * The id must not be null; it is kept as its decimal string, and getNumericId parses it back.
     */
    protected ResourceReference(ResourceReference parent, String path, Long id) {
        this(parent, path);
        this.id = id.toString();
    }

    protected ResourceReference(ResourceReference parent, String path, String id) {
        this(parent, path);
        this.id = id;
    }

    protected ResourceReference(ResourceReference parent, String path, Identity identity) {
        this(parent, path);
        this.id = toRelativeId(identity.getAtSelf());
    }

    protected ResourceReference(ResourceReference parent, String path, Reference reference) {
        this(parent, path);
        this.id = toRelativeId(reference.getAtSelf());
    }

    private URI buildBaseUri() {
        try {
            String prefix = this.getUrlPrefix();
            URI baseURI = new URI(prefix);
            // Only the raw path is kept, so the scheme, host and port of the prefix play no part
            // when @self URLs are relativized.
            URI baseURIRaw = new URI(baseURI.getRawPath());

            return baseURIRaw;
        } catch (URISyntaxException e) {
            throw new AccessException("Internal error", e);
        }
    }

    private String toRelativeId(String atSelf) {
        try {
            URI uri = new URI(atSelf);
            URI uriRaw = new URI(uri.getRawPath());

            // Works on raw paths so percent-encoding stays intact until decodeId. With base
            // /api/things, an @self ending in /api/things/42 gives 42. URI.relativize returns its
            // argument unchanged when the base path is not a prefix, which is how an @self outside
            // this collection is detected.
            URI relative = baseUri.relativize(uriRaw);
            if (relative.equals(uriRaw))
                throw new MessageException("Could not understand @self " + atSelf);

            return UrlUtils.decodeId(relative.toString());
        } catch (URISyntaxException exc) {
            throw new MessageException("Could not understand @self " + atSelf, exc);
        }
    }

    public final String getContextUrl() {
        return RestUtils.getContextUrl();
    }

    public final String getUrlPrefix() {
        StringBuilder sb = new StringBuilder(100);
        // The start of a chain uses the context URL; any other reference builds on its parent's
        // full URL, including the parent's id.
        if (parent != null)
            sb.append(parent.getUrl());
        else
            sb.append(getContextUrl());

        sb.append(path);

        return sb.toString();
    }

    public String getUrl() {
        StringBuilder sb = new StringBuilder(this.getUrlPrefix());
        // The id is encoded with UrlUtils.encodeId before it is appended as the last segment.
        if (id != null)
            sb.append("/").append(UrlUtils.encodeId(id));
        return sb.toString();
    }

    public Long getNumericId() {
        try {
            // A non-numeric or null id makes Long.valueOf throw NumberFormatException, which is
            // reported as MessageException.
            return Long.valueOf(id);
        } catch (NumberFormatException e) {
            throw new MessageException("Could not obtain numeric id from " + id, e);
        }
    }

    public String getId() {
        return id;
    }
}
