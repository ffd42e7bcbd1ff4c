package com.tordarel.server.persistent;

import java.io.Serializable;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("jms")
public class JmsEventListener extends AbstractEventListener implements Serializable {

	private static final long serialVersionUID = 1L;
}

