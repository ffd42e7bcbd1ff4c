package com.tordarel.server.persistent;

import java.io.Serializable;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("execute_jobflow")
public class TaskExecuteJobflow extends TaskExecute implements Serializable {

	private static final long serialVersionUID = 1L;
}

