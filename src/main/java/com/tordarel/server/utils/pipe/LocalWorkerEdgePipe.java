package com.tordarel.server.utils.pipe;

import com.tordarel.server.utils.edge.RemoteEdgeBuffer;

/**
 * An edge between two workers of a partitioned job that run on the same node: the data pass
 * through memory instead of over HTTP.
 */
public interface LocalWorkerEdgePipe extends RemoteEdgeBuffer {

}
