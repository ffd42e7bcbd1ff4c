/*
 * Uploads a license and reports its details. updateLicense reads the request body as text in the
 * request's declared charset and stores it through the server facade with the override flag. It
 * then converts the descriptor returned in the response into the License model. Facade and I/O
 * failures surface as MessageException, and security failures as ResourceException.
 */
package com.tordarel.server.api.rest.v1.server;

import com.tordarel.license.CloverProduct;
import com.tordarel.license.descriptor.LicenseDescriptor;
import com.tordarel.server.Msg;
import com.tordarel.server.api.common.rest.BaseRestController;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.api.rest.generated.v1.model.License;
import com.tordarel.server.api.rest.generated.v1.model.LicenseProduct;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.persistent.CloverLicense;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.validation.Valid;

import org.springframework.core.io.Resource;

public class LicenseResource extends BaseRestController {

	@SuppressWarnings("resource")
	public License updateLicense(@Valid Resource content, boolean overrideExisting) {
		try (InputStream contentInputStream = content.getInputStream()) {
			License license = null;
			String characterEncoding = getRequest().getCharacterEncoding();
			Charset charset = null;
			// An absent, unknown or malformed charset name leaves charset null, which
			// IOUtils.toString treats as the platform default.
			if (characterEncoding != null) {
				try {
					charset = Charset.forName(characterEncoding);
				} catch (UnsupportedCharsetException e) {
					// will pass charset as null which is then handled
				} catch (IllegalCharsetNameException e) {
					// will pass charset as null which is then handled
				}
			}
			String licenseData = org.apache.commons.io.IOUtils.toString(contentInputStream, charset);
			
			CloverLicense cloverLicense = new CloverLicense();
			cloverLicense.setLicenseData(licenseData);
			cloverLicense.setUpdateTime(new Date());
			
			Response response = getServerFacade().storeLicense(getSessionToken(), cloverLicense, overrideExisting);
			// A response that is ok but carries a warning is rejected too. The first exception, if
			// any, becomes the cause; otherwise the response messages are passed on.
			if (!response.isOk() || response.hasWarningMessage()) {
				Throwable exception = Msg.getFirstException(response);
				if (exception != null) {
					throw new MessageException("Could not update license", exception);
				} else {
					throw new MessageException("Could not update license", response.getMessages());
				}
			}
			
			// The response bean is cast to LicenseDescriptor, so a bean of another type throws
			// ClassCastException.
			license = toLicense((LicenseDescriptor) response.getBean());

			return license;
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not update license", e);
		} catch (IOException e) {
			throw new MessageException("Could not update license", e);
		}
	}

	public License toLicense(LicenseDescriptor descriptor) {
		// The license URL is always built under a new ServerReference.
		License license = new LicenseReference(new ServerReference()).createLicense();
		license.setLicenseNumber(descriptor.getLicenseNo());
		// The license type is sent as the toString text of the descriptor's type.
		license.setLicenseType(descriptor.getLicenseType().toString());
		license.setCompany(descriptor.getCompany());
		license.setExpirationDate(toOffsetDateTime(descriptor.getExpirationDate()));
		license.setProducts(toLicenseProducts(descriptor.getProducts()));
		return license;
	}

	/**
	 * Copies only product info for each product; an empty input list gives an empty result.
	 */
	public List<LicenseProduct> toLicenseProducts(List<CloverProduct> products) {
		List<LicenseProduct> licenseProducts = new ArrayList<>();
		
		for (CloverProduct product : products) {
			LicenseProduct licenseProduct = new LicenseProduct();
			licenseProduct.setProductInfo(product.getProductInfo());
			licenseProducts.add(licenseProduct);
		}
		
		return licenseProducts;
	}
}
