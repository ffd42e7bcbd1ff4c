package com.tordarel.server.persistent;

import java.io.Serializable;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("jms_message")
public class TaskSendJmsMessage extends Task implements Serializable {

	private static final long serialVersionUID = 1L;
}

