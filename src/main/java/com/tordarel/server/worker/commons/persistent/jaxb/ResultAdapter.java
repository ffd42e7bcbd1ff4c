package com.tordarel.server.worker.commons.persistent.jaxb;

import org.jetel.graph.Result;

/**
 * A special adapter for {@link Result}. It enforces use of the name of the constant.
 *
 */
public class ResultAdapter extends GenericEnumAdapter<Result> {
}
