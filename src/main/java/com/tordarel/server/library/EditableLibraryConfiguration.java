/*
 * Builds editable forms of a library's dependencies, parameters and OAuth2 connections, and checks
 * them. The constructor turns the Library into three lists using the static factory methods, then
 * registers each list as children of the EditableComposite. getMessages gathers user-facing errors
 * and warnings. validateDependencies and validateParameters return Response objects holding error
 * messages, and their static variants work on bare lists. A null library yields empty lists, but
 * the list of libraries offered for dependencies must not be null.
 */
package com.tordarel.server.library;

import com.tordarel.commons.parameter.LabeledString;
import com.tordarel.server.Msg;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.library.connection.Connections;
import com.tordarel.server.library.connection.EditableOAuth2Connection;
import com.tordarel.server.library.connection.OAuth2Connection;
import com.tordarel.server.persistent.User;
import com.tordarel.server.utils.parameter.AbstractEditableParameter;
import com.tordarel.server.utils.parameter.EditableDependencyParameter;
import com.tordarel.server.utils.parameter.StandardParameterFactory;
import com.tordarel.server.web.gui.LibraryInstallSettings.Validation.AbstractValidatedValue;
import com.tordarel.server.web.gui.LibraryInstallSettings.Validation.EditableComposite;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetel.graph.GraphParameter;

/**
 * EditableComposite containing library parameters, dependencies and OAuth2 connections.
 *
 */
public class EditableLibraryConfiguration extends EditableComposite {
	
	/**
	 * These constants are message keys passed to Message.createKeyMsg.
	 */
	private static final String VALIDATION_REQUIRED_PARAMS_MESSAGE = "configuration_library_validation_required_param";
	
	private static final String LIBRARY_CONFIGURATION_MP_MISSING_PERMISSION = "library_configuration_mp_missing_permission";
	private static final String LIBRARY_CONFIGURATION_MP_NOT_SET= "library_configuration_mp_not_set";

	private final List<EditableDependencyParameter> dependencies;
	private final List<EditableOAuth2Connection> oAuth2Connections;
	private final List<AbstractEditableParameter<?>> parameters;
	
	public EditableLibraryConfiguration(Library libraryInfo, List<Library> libraries) {
		// All three lists exist before any children are added, and they are added in the order
		// dependencies, parameters, connections.
		this.dependencies = createEditableDependencies(libraryInfo, libraries);
		this.parameters = createEditableParameters(libraryInfo);
		this.oAuth2Connections = createEditableOAuth2Connections(libraryInfo);
		
		addEditableChildren(dependencies);
		addEditableChildren(parameters);
		addEditableChildren(oAuth2Connections);
	}
	
	/**
     * Creates a list of {@link EditableDependencyParameter} from the {@link Dependency} of the provided {@link Library}.
     * @param libraryInfo the {@link Library} whose dependencies need to be installed
     * @param libraries libraries that can be selected as dependency parameters (sandbox urls)
     * @return the list of {@link EditableDependencyParameter}s based on the {@link Dependency}s of the provided {@link Library}.
     */
    public static List<EditableDependencyParameter> createEditableDependencies(final Library libraryInfo, List<Library> libraries) {
		// Every dependency gets the same sorted choice list, with one entry per library pairing
		// its dependency sandbox URL and its long label. requireNonNull fails fast when libraries
		// is null.
		final List<LabeledString> selectableSandboxPaths = Objects.requireNonNull(libraries, "Null libraries").stream()
                .map(l -> new LabeledString(l.getDependencySandboxUrl(), l.getLongLabel()))
                .sorted().collect(Collectors.toList());
        // A null library, or a null dependency list, becomes an empty list, because Optional.map
        // treats a null result as empty.
        final List<GraphParameter> dependencies = Optional.ofNullable(libraryInfo).map(Library::getDependencies).orElse(List.of());
        final List<EditableDependencyParameter> editableDependencies = dependencies.stream()
                .map(dep -> new EditableDependencyParameter(dep, selectableSandboxPaths))
                .collect(Collectors.toList());
        return editableDependencies;
	}

    public static List<AbstractEditableParameter<?>> createEditableParameters(final Library libraryInfo) {
        final List<GraphParameter> parameters = Optional.ofNullable(libraryInfo).map(Library::getParameters).orElse(List.of());
        final List<AbstractEditableParameter<?>> editableParameters = parameters.stream()
                .map(StandardParameterFactory::create)
                .collect(Collectors.toList());
        return editableParameters;
    }

    public static List<EditableOAuth2Connection> createEditableOAuth2Connections(final Library libraryInfo) {
        // A null library, null Connections or a null OAuth2 list all give an empty list. The
        // lambda below therefore calls getSandboxCode only when libraryInfo is non-null.
        final List<OAuth2Connection> connections = Optional.ofNullable(libraryInfo).map(Library::getConnections).map(Connections::getOAuth2Connections).orElse(List.of());
        final List<EditableOAuth2Connection> editableConnections = connections.stream()
                .map(conn -> new EditableOAuth2Connection(libraryInfo.getSandboxCode(), conn))
                .collect(Collectors.toList());
        return editableConnections;
    }
	
	public List<EditableDependencyParameter> getDependencies() {
		return dependencies;
	}

	public List<Message> getMessages(User user, boolean isMasterPasswordSet) {
		final List<Message> messages = new ArrayList<>();
		// Dependency errors come first. Only one error is added, however many required parameters
		// are empty.
		messages.addAll(validateDependencies().getMessages());
		if (parameters.stream().anyMatch(p -> p.isRequired() && p.isValueEmpty())) {
			messages.add(Message.createKeyMsg(Response.MessageType.error, VALIDATION_REQUIRED_PARAMS_MESSAGE));
		}
		
		boolean hasSecureParameter = parameters.stream().anyMatch(AbstractEditableParameter::isSecure);
		boolean hasOAuth2Connections = oAuth2Connections.size() >0;
		
		// Example: with a secure parameter, the master password set and a user lacking
		// secure_params, a permission warning naming that operation is added. With the master
		// password unset, only the not-set warning is added. OAuth2 connections alone can trigger
		// only the not-set warning.
		if (hasSecureParameter || hasOAuth2Connections) {
			if (!isMasterPasswordSet) {
				messages.add(Message.createKeyMsg(Response.MessageType.warn, LIBRARY_CONFIGURATION_MP_NOT_SET));
			} else {
				if (hasSecureParameter && !user.hasPermission(Operation.secure_params)) {
					messages.add(Message.createKeyMsg(Response.MessageType.warn, LIBRARY_CONFIGURATION_MP_MISSING_PERMISSION)
							.addParam(Msg.getMsg(Operation.secure_params.getMsgKey())));
				}
			}
		}
		return messages;
	}
	
	public List<EditableOAuth2Connection> getOAuth2Connections() {
        return oAuth2Connections;
    }
	
	public List<AbstractEditableParameter<?>> getParameters() {
        return parameters;
    }

	public Response<Void> validateDependencies() {
		return validateDependencies(dependencies);
	}
	
	public static Response<Void> validateDependencies(List<EditableDependencyParameter> dependencies) {
	    Response<Void> response = new Response<>();
	    
        // allMatch is true on an empty list, so having no dependencies produces no message.
        if (!dependencies.stream().allMatch(AbstractValidatedValue::isValid)) {
            response.addMessage(Message.createKeyMsg(Response.MessageType.error, LIBRARY_INVALID_DEPENDENCIES));
        }
        
        return response;
	}

	public Response<Void> validateParameters(boolean isMasterPasswordSet) {
		return validateParameters(parameters, isMasterPasswordSet);
	}
    
    public static Response<Void> validateParameters(List<AbstractEditableParameter<?>> parameters, boolean isMasterPasswordSet) {
        Response<Void> response = new Response<>();
        
        // The two checks run independently, so one response can carry both errors. For example, an
        // invalid encryptable parameter with no master password yields two messages, while an
        // empty parameter list yields none.
        if (!isMasterPasswordSet && parameters.stream().anyMatch(p -> p.isValueEncrypted() || p.isValueEncryptable())) {
            response.addMessage(Message.createKeyMsg(Response.MessageType.error, LIBRARY_CONFIGURATION_MP_NOT_SET));
        }

        if (!parameters.stream().allMatch(AbstractValidatedValue::isValid)) {
            response.addMessage(Message.createKeyMsg(Response.MessageType.error, LIBRARY_INVALID_PARAMETERS));
        }
        
        return response;
    }

	public boolean hasRequiredParameters() {
	    // True if any parameter is required, whether or not it already has a value.
	    return parameters.stream().anyMatch(AbstractEditableParameter::isRequired);
	}
	
	@Override
	public String toString() {
		// Example output: EditableLibraryConfiguration(2 dependencies, 3 parameters, 0 OAuth2
		// connections).
		return EditableLibraryConfiguration.class.getSimpleName()
		        + "(" + dependencies.size() + " dependencies"
		        + ", " + parameters.size() + " parameters"
		        + ", " + oAuth2Connections.size() + " OAuth2 connections)";
	}
    
    /**
     * Error keys used by the static validate methods when their checks fail.
     */
    private static final String LIBRARY_INVALID_DEPENDENCIES = "library_invalid_dependencies";
    private static final String LIBRARY_INVALID_PARAMETERS = "library_invalid_parameters";
}
