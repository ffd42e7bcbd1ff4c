package com.tordarel.server.persistent;

import java.io.Serializable;

public class RunRecordView implements Serializable {

	private static final long serialVersionUID = 1L;
}
