/*
 * Exposes edge debug data over REST. Each method of the generated EdgedebugApi interface delegates
 * to the injected EdgeDebugService and wraps its result in a 200 response. The base path comes
 * from a configuration property that defaults to /.
 */
package com.tordarel.server.api.inspector.controller;

import com.tordarel.server.api.inspector.edgedebug.EdgeDebugService;
import com.tordarel.server.api.inspector.generated.v1.EdgedebugApi;
import com.tordarel.server.api.inspector.generated.v1.model.EdgeDebugInfo;
import com.tordarel.server.api.inspector.generated.v1.model.Metadata;

import java.util.List;

import javax.annotation.Resource;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class EdgeDebugController implements EdgedebugApi {

	private EdgeDebugService edgeDebugService;

    @Override
	public ResponseEntity<List<EdgeDebugInfo>> getEdgeDebugInfoList(@NotNull @Valid Long runIdEncoded, @NotNull @Valid String jmxUrl) {

		List<EdgeDebugInfo> infos = edgeDebugService.listEdgeDebugInfos(runIdEncoded, jmxUrl);

        return new ResponseEntity<>(infos, HttpStatus.OK);
    }

    @Override
    public ResponseEntity<String> getEdgeDebugData(@NotNull @Valid String requestId,
    		@NotNull @Valid String jmxUrl,
    		@NotNull @Valid Long runIdEncoded,
    		@NotNull @Valid Long edgeIdEncoded,
    		@NotNull @Valid String startAt,
    		@Valid Integer offset,
    		@Valid Integer limit) {

        // offset and limit are the only optional parameters and are passed on as given, possibly
        // null.
        String data = edgeDebugService.readEdgeDebugData(requestId, jmxUrl, runIdEncoded, edgeIdEncoded, startAt, offset, limit);
        HttpHeaders headers = new HttpHeaders();
        // The service returns a ready string, so this header marks it as UTF-8 JSON instead of the
        // text/plain a String body would otherwise get.
        headers.add("Content-Type", "application/json;charset=UTF-8");
        return new ResponseEntity<>(data, headers, HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Metadata> getEdgeDebugMetadata(@NotNull @Valid Long metadataIdEncoded,
    		@NotNull @Valid Long edgeIdEncoded,
    		@NotNull @Valid String jmxUrl) {

        Metadata metadata = edgeDebugService.getEdgeDebugMetadata2(metadataIdEncoded, edgeIdEncoded, jmxUrl);

        return new ResponseEntity<>(metadata, HttpStatus.OK);
    }

    @Resource
	public void setService(EdgeDebugService edgeDebugService) {
		this.edgeDebugService = edgeDebugService;
	}

}
