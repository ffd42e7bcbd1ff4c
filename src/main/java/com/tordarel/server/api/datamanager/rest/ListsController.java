/*
 * Spring MVC controller for lookup lists, implementing the generated ListsApi under the
 * configurable base path. getLists returns the collection of list names, and getListContent
 * returns the content of one list by id, both read from the injected ListService and returned with
 * 200.
 */
package com.tordarel.server.api.datamanager.rest;

import com.tordarel.server.api.datamanager.dataset.ListService;
import com.tordarel.server.api.datamanager.generated.v1.ListsApi;
import com.tordarel.server.api.datamanager.generated.v1.model.ListCollection;
import com.tordarel.server.api.datamanager.generated.v1.model.ListContent;

import javax.annotation.Resource;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class ListsController implements ListsApi {
    
    private ListService listService;

    @Override
    public ResponseEntity<ListContent> getListContent(String listId) {
        // The listId from the path is passed on unchanged; handling of unknown ids is left to
        // ListService.
        ListContent content = listService.getListContent(listId);
        return new ResponseEntity<>(content, HttpStatus.OK);
    }

    @Override
    public ResponseEntity<ListCollection> getLists() {
        // The lists endpoint is served by listLookupNames, so the collection holds the names
        // ListService reports.
        ListCollection collection = listService.listLookupNames();
        return new ResponseEntity<>(collection, HttpStatus.OK);
    }

    /**
     * Setter injection; listService must be set before either handler runs.
     */
    @Resource
    public void setListService(ListService listService) {
        this.listService = listService;
    }
}
