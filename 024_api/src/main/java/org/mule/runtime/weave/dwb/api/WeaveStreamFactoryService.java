package org.mule.runtime.weave.dwb.api;

import org.mule.api.annotation.Experimental;
import org.mule.runtime.api.service.Service;

/**
 * Service that provides access to a {@link WeaveStreamFactory}.
 */
@Experimental
public interface WeaveStreamFactoryService extends Service
{

    /**
     * Experimental like the interface, so this signature may still change.
     */
    @Experimental
    public WeaveStreamFactory getFactory();

}
