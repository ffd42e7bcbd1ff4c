// Stand-in for the ETL engine's HTTP statuses of a data service: on success, on a job error, on a validation error and
// the default for other errors. Statuses not given in the job file take the usual defaults.
package org.jetel.graph.rest.jaxb;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "RestJobResponseStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestJobResponseStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "Success")
	private ResponseStatus success;
	@XmlElement(name = "JobError")
	private ResponseStatus jobError;
	@XmlElement(name = "ValidationError")
	private ResponseStatus validationError;
	@XmlElement(name = "DefaultError")
	private ResponseStatus defaultErrorStatus;

	public ResponseStatus getSuccess() {
		return success != null ? success : new ResponseStatus(200, "OK");
	}

	public ResponseStatus getJobError() {
		return jobError != null ? jobError : new ResponseStatus(500, "Job failed");
	}

	public ResponseStatus getValidationError() {
		return validationError != null ? validationError : new ResponseStatus(400, "Bad Request");
	}

	public ResponseStatus getDefaultErrorStatus() {
		return defaultErrorStatus != null ? defaultErrorStatus : new ResponseStatus(500, "Internal Server Error");
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RestJobResponseStatus)) {
			return false;
		}
		RestJobResponseStatus s = (RestJobResponseStatus) o;
		return Objects.equals(getSuccess(), s.getSuccess()) && Objects.equals(getJobError(), s.getJobError())
				&& Objects.equals(getValidationError(), s.getValidationError()) && Objects.equals(getDefaultErrorStatus(), s.getDefaultErrorStatus());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getSuccess(), getJobError(), getValidationError(), getDefaultErrorStatus());
	}
}
