/*
 * Registers an editor on each binder that Spring MVC creates for controllers covered by this
 * advice. The editor turns request text into a PrimitiveType through PrimitiveType.fromValue, so
 * binding succeeds or fails just as fromValue does for that text.
 */
package com.tordarel.server.api.wrangler;

import com.tordarel.server.api.wrangler.generated.v1.model.PrimitiveType;

import java.beans.PropertyEditorSupport;

import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.InitBinder;

@ControllerAdvice
public class PrimitiveTypeBindingAdvice {

	@InitBinder
	public void initBinder(WebDataBinder binder) {
		binder.registerCustomEditor(PrimitiveType.class, new PrimitiveTypeEditor());
	}

	private static class PrimitiveTypeEditor extends PropertyEditorSupport {

		@Override
		public void setAsText(String text) throws IllegalArgumentException {
			setValue(PrimitiveType.fromValue(text));
		}
	}

}
