package com.tordarel.server.api.common.rest;

import com.tordarel.server.Msg;
import com.tordarel.server.api.rest.generated.v1.model.SandboxReference;
import com.tordarel.server.api.rest.generated.v1.model.SandboxUploadResult;
import com.tordarel.server.api.rest.v1.library.Libraries;
import com.tordarel.server.api.rest.v1.sandboxes.SandboxResource;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * Converts server objects into generated REST model types: upload messages into a result with an
 * overall status, and sandboxes into references.
 */
public class SandboxConverter extends BaseRestController {
    
    /**
     * The result starts as OK and becomes WARN at the first warn message; later messages never
     * change it back, and every message text is added in order. An empty list gives OK with no
     * messages.
     */
    public SandboxUploadResult toUploadResult(List<Message> messages) {
        SandboxUploadResult result = new SandboxUploadResult();
        result.setResult(SandboxUploadResult.ResultEnum.OK);
        for (Message message : messages) {
            if (message.getType() == Response.MessageType.warn && result.getResult() == SandboxUploadResult.ResultEnum.OK) {
                result.setResult(SandboxUploadResult.ResultEnum.WARN);
            }
            result.addMessagesItem(Msg.getMsg(message));
        }
        return result;
    }
    


    /**
     * Converts sandbox to sandbox reference.
     */
	@SuppressFBWarnings("BC_UNCONFIRMED_CAST_OF_RETURN_VALUE")
	@SuppressWarnings("unchecked")
	public SandboxReference toReference(Sandbox sandbox) {
		String code = sandbox.getCode();
		// Libraries and ordinary sandboxes are separate resource types, so the reference comes
		// from one or the other; its name and code are then set from the sandbox itself.
		SandboxReference reference = (SandboxReference) (sandbox.isLibrary() ? new Libraries(code) : new SandboxResource(code)).getReference();
		reference.setName(sandbox.getName());
		reference.setCode(sandbox.getCode());
		return reference;
	}
}
