/*
 * Spring MVC controller serving the data catalog content endpoint declared by the generated
 * ContentApi, mapped under the configurable base path, which defaults to "/". getContent asks
 * CatalogContentService for the content and returns it in a 200 response.
 */
package com.tordarel.server.api.datacatalog.rest;

import com.tordarel.server.api.datacatalog.rest.service.CatalogContentService;
import com.tordarel.server.api.datacatalog.generated.v1.ContentApi;
import com.tordarel.server.api.datacatalog.generated.v1.model.CatalogContent;

import javax.annotation.Resource;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class CatalogController implements ContentApi {
    
    private CatalogContentService contentService;
    
    @Override
    public ResponseEntity<CatalogContent> getContent() {
        CatalogContent content = contentService.getCatalogContent();
        // Service exceptions, such as ResourceException, pass out of this method unchanged.
        return new ResponseEntity<>(content, HttpStatus.OK);
    }
    
    /**
     * Setter injection; contentService stays null until the container calls this.
     */
    @Resource
    public void setContentService(CatalogContentService contentService) {
        this.contentService = contentService;
    }
}
