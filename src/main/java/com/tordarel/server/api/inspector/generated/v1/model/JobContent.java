/*
 * Holds the full content of one job as a single mutable object that Jackson maps to and from JSON
 * by the names in @JsonProperty. It has a JobMetadata, a string attribute map, maps of descriptors
 * and of parameter lists, and lists of components, interface components, edges, notes, rich-text
 * notes, metadata and four groups of OutlineElement. Each field has a fluent setter that returns
 * this for chaining, a plain setter and a getter, and each collection also has an add or put
 * helper that creates it on first use. equals, hashCode and toString all go over the same fourteen
 * fields.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Content of a job
 */
@Schema(name = "JobContent", description = "Content of a job")
public class JobContent {

  /**
   * No field here has a default, so any part that is never set or supplied stays null rather than
   * empty.
   */
  private JobMetadata jobMetadata;

  @Valid
  private Map<String, String> jobAttributes;

  @Valid
  private List<Component> components;

  @Valid
  private List<InterfaceComponent> interfaceComponents;

  @Valid
  private List<Edge> edges;

  @Valid
  private List<Note> notes;

  @Valid
  private List<RichTextNote> richTextNotes;

  /**
   * Keys are plain strings chosen by the caller; putDescriptorsItem with a key already present
   * replaces the descriptor stored under it.
   */
  @Valid
  private Map<String, ComponentDescriptor> descriptors;

  /**
   * Each key holds a whole list of Parameter rather than a single one, so one key can carry
   * several parameters in order.
   */
  @Valid
  private Map<String, List<Parameter>> parameters;

  @Valid
  private List<Metadata> metadata;

  /**
   * connections, lookupTables, dictionaries and sequences all hold OutlineElement, so within this
   * object only the field a value sits in tells those groups apart.
   */
  @Valid
  private List<OutlineElement> connections;

  @Valid
  private List<OutlineElement> lookupTables;

  @Valid
  private List<OutlineElement> dictionaries;

  @Valid
  private List<OutlineElement> sequences;

  /**
   * Stores the given reference, not a copy, and returns this so calls chain, for example new
   * JobContent().jobMetadata(m).addEdgesItem(e).
   */
  public JobContent jobMetadata(JobMetadata jobMetadata) {
    this.jobMetadata = jobMetadata;
    return this;
  }

  /**
   * Get jobMetadata
   * @return jobMetadata
  */
  @Valid 
  @Schema(name = "jobMetadata", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("jobMetadata")
  public JobMetadata getJobMetadata() {
    // Returns the held reference, so changes made to the returned object show in this one.
    return jobMetadata;
  }

  public void setJobMetadata(JobMetadata jobMetadata) {
    this.jobMetadata = jobMetadata;
  }

  /**
   * Replaces the whole map; passing null clears it, and the next putJobAttributesItem then starts
   * a fresh HashMap.
   */
  public JobContent jobAttributes(Map<String, String> jobAttributes) {
    this.jobAttributes = jobAttributes;
    return this;
  }

  /**
   * Creates a HashMap on first use so callers need not set one first; putting ("a","1") and then
   * ("a","2") leaves one entry, a=2.
   */
  public JobContent putJobAttributesItem(String key, String jobAttributesItem) {
    if (this.jobAttributes == null) {
      this.jobAttributes = new HashMap<>();
    }
    // Puts into whatever map is held, so if an unmodifiable map was passed to setJobAttributes
    // this put throws UnsupportedOperationException.
    this.jobAttributes.put(key, jobAttributesItem);
    return this;
  }

  /**
   * Get jobAttributes
   * @return jobAttributes
  */
  @Valid 
  @Schema(name = "jobAttributes", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("jobAttributes")
  public Map<String, String> getJobAttributes() {
    // Gives null, not an empty map, until a map is set or an item is put.
    return jobAttributes;
  }

  public void setJobAttributes(Map<String, String> jobAttributes) {
    this.jobAttributes = jobAttributes;
  }

  public JobContent components(List<Component> components) {
    this.components = components;
    return this;
  }

  /**
   * Creates an ArrayList on first use and appends; items keep call order, and duplicates and nulls
   * are kept because ArrayList accepts both.
   */
  public JobContent addComponentsItem(Component componentsItem) {
    if (this.components == null) {
      this.components = new ArrayList<>();
    }
    this.components.add(componentsItem);
    return this;
  }

  /**
   * Get components
   * @return components
  */
  @Valid 
  @Schema(name = "components", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("components")
  public List<Component> getComponents() {
    return components;
  }

  public void setComponents(List<Component> components) {
    this.components = components;
  }

  public JobContent interfaceComponents(List<InterfaceComponent> interfaceComponents) {
    this.interfaceComponents = interfaceComponents;
    return this;
  }

  /**
   * components and interfaceComponents are two separate lists; nothing here checks whether an item
   * is added to both.
   */
  public JobContent addInterfaceComponentsItem(InterfaceComponent interfaceComponentsItem) {
    if (this.interfaceComponents == null) {
      this.interfaceComponents = new ArrayList<>();
    }
    this.interfaceComponents.add(interfaceComponentsItem);
    return this;
  }

  /**
   * Get interfaceComponents
   * @return interfaceComponents
  */
  @Valid 
  @Schema(name = "interfaceComponents", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("interfaceComponents")
  public List<InterfaceComponent> getInterfaceComponents() {
    return interfaceComponents;
  }

  public void setInterfaceComponents(List<InterfaceComponent> interfaceComponents) {
    this.interfaceComponents = interfaceComponents;
  }

  public JobContent edges(List<Edge> edges) {
    this.edges = edges;
    return this;
  }

  public JobContent addEdgesItem(Edge edgesItem) {
    if (this.edges == null) {
      this.edges = new ArrayList<>();
    }
    this.edges.add(edgesItem);
    return this;
  }

  /**
   * Get edges
   * @return edges
  */
  @Valid 
  @Schema(name = "edges", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("edges")
  public List<Edge> getEdges() {
    return edges;
  }

  public void setEdges(List<Edge> edges) {
    this.edges = edges;
  }

  public JobContent notes(List<Note> notes) {
    this.notes = notes;
    return this;
  }

  public JobContent addNotesItem(Note notesItem) {
    if (this.notes == null) {
      this.notes = new ArrayList<>();
    }
    this.notes.add(notesItem);
    return this;
  }

  /**
   * Get notes
   * @return notes
  */
  @Valid 
  @Schema(name = "notes", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("notes")
  public List<Note> getNotes() {
    return notes;
  }

  public void setNotes(List<Note> notes) {
    this.notes = notes;
  }

  public JobContent richTextNotes(List<RichTextNote> richTextNotes) {
    this.richTextNotes = richTextNotes;
    return this;
  }

  public JobContent addRichTextNotesItem(RichTextNote richTextNotesItem) {
    if (this.richTextNotes == null) {
      this.richTextNotes = new ArrayList<>();
    }
    this.richTextNotes.add(richTextNotesItem);
    return this;
  }

  /**
   * Get richTextNotes
   * @return richTextNotes
  */
  @Valid 
  @Schema(name = "richTextNotes", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("richTextNotes")
  public List<RichTextNote> getRichTextNotes() {
    return richTextNotes;
  }

  public void setRichTextNotes(List<RichTextNote> richTextNotes) {
    this.richTextNotes = richTextNotes;
  }

  public JobContent descriptors(Map<String, ComponentDescriptor> descriptors) {
    this.descriptors = descriptors;
    return this;
  }

  public JobContent putDescriptorsItem(String key, ComponentDescriptor descriptorsItem) {
    if (this.descriptors == null) {
      this.descriptors = new HashMap<>();
    }
    this.descriptors.put(key, descriptorsItem);
    return this;
  }

  /**
   * Get descriptors
   * @return descriptors
  */
  @Valid 
  @Schema(name = "descriptors", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("descriptors")
  public Map<String, ComponentDescriptor> getDescriptors() {
    return descriptors;
  }

  public void setDescriptors(Map<String, ComponentDescriptor> descriptors) {
    this.descriptors = descriptors;
  }

  public JobContent parameters(Map<String, List<Parameter>> parameters) {
    this.parameters = parameters;
    return this;
  }

  /**
   * Replaces rather than merges: putting key k with [p2] after k held [p1] leaves only [p2] under
   * k.
   */
  public JobContent putParametersItem(String key, List<Parameter> parametersItem) {
    if (this.parameters == null) {
      this.parameters = new HashMap<>();
    }
    this.parameters.put(key, parametersItem);
    return this;
  }

  /**
   * Get parameters
   * @return parameters
  */
  @Valid 
  @Schema(name = "parameters", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("parameters")
  public Map<String, List<Parameter>> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, List<Parameter>> parameters) {
    this.parameters = parameters;
  }

  public JobContent metadata(List<Metadata> metadata) {
    this.metadata = metadata;
    return this;
  }

  public JobContent addMetadataItem(Metadata metadataItem) {
    if (this.metadata == null) {
      this.metadata = new ArrayList<>();
    }
    this.metadata.add(metadataItem);
    return this;
  }

  /**
   * Get metadata
   * @return metadata
  */
  @Valid 
  @Schema(name = "metadata", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("metadata")
  public List<Metadata> getMetadata() {
    return metadata;
  }

  public void setMetadata(List<Metadata> metadata) {
    this.metadata = metadata;
  }

  public JobContent connections(List<OutlineElement> connections) {
    this.connections = connections;
    return this;
  }

  public JobContent addConnectionsItem(OutlineElement connectionsItem) {
    if (this.connections == null) {
      this.connections = new ArrayList<>();
    }
    this.connections.add(connectionsItem);
    return this;
  }

  /**
   * Get connections
   * @return connections
  */
  @Valid 
  @Schema(name = "connections", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("connections")
  public List<OutlineElement> getConnections() {
    return connections;
  }

  public void setConnections(List<OutlineElement> connections) {
    this.connections = connections;
  }

  public JobContent lookupTables(List<OutlineElement> lookupTables) {
    this.lookupTables = lookupTables;
    return this;
  }

  public JobContent addLookupTablesItem(OutlineElement lookupTablesItem) {
    if (this.lookupTables == null) {
      this.lookupTables = new ArrayList<>();
    }
    this.lookupTables.add(lookupTablesItem);
    return this;
  }

  /**
   * Get lookupTables
   * @return lookupTables
  */
  @Valid 
  @Schema(name = "lookupTables", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("lookupTables")
  public List<OutlineElement> getLookupTables() {
    return lookupTables;
  }

  public void setLookupTables(List<OutlineElement> lookupTables) {
    this.lookupTables = lookupTables;
  }

  public JobContent dictionaries(List<OutlineElement> dictionaries) {
    this.dictionaries = dictionaries;
    return this;
  }

  public JobContent addDictionariesItem(OutlineElement dictionariesItem) {
    if (this.dictionaries == null) {
      this.dictionaries = new ArrayList<>();
    }
    this.dictionaries.add(dictionariesItem);
    return this;
  }

  /**
   * Get dictionaries
   * @return dictionaries
  */
  @Valid 
  @Schema(name = "dictionaries", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("dictionaries")
  public List<OutlineElement> getDictionaries() {
    return dictionaries;
  }

  public void setDictionaries(List<OutlineElement> dictionaries) {
    this.dictionaries = dictionaries;
  }

  public JobContent sequences(List<OutlineElement> sequences) {
    // Stores the given list itself; passing null drops every item added before, and the next
    // addSequencesItem starts a new list.
    this.sequences = sequences;
    return this;
  }

  public JobContent addSequencesItem(OutlineElement sequencesItem) {
    if (this.sequences == null) {
      this.sequences = new ArrayList<>();
    }
    this.sequences.add(sequencesItem);
    return this;
  }

  /**
   * Get sequences
   * @return sequences
  */
  @Valid 
  @Schema(name = "sequences", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("sequences")
  public List<OutlineElement> getSequences() {
    return sequences;
  }

  public void setSequences(List<OutlineElement> sequences) {
    this.sequences = sequences;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // JobContent, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JobContent jobContent = (JobContent) o;
    // Objects.equals treats two nulls as equal, so two unset lists match, but a null list and an
    // empty one do not. Lists compare element by element in order, so the same edges in another
    // order are unequal; maps ignore entry order.
    return Objects.equals(this.jobMetadata, jobContent.jobMetadata) &&
        Objects.equals(this.jobAttributes, jobContent.jobAttributes) &&
        Objects.equals(this.components, jobContent.components) &&
        Objects.equals(this.interfaceComponents, jobContent.interfaceComponents) &&
        Objects.equals(this.edges, jobContent.edges) &&
        Objects.equals(this.notes, jobContent.notes) &&
        Objects.equals(this.richTextNotes, jobContent.richTextNotes) &&
        Objects.equals(this.descriptors, jobContent.descriptors) &&
        Objects.equals(this.parameters, jobContent.parameters) &&
        Objects.equals(this.metadata, jobContent.metadata) &&
        Objects.equals(this.connections, jobContent.connections) &&
        Objects.equals(this.lookupTables, jobContent.lookupTables) &&
        Objects.equals(this.dictionaries, jobContent.dictionaries) &&
        Objects.equals(this.sequences, jobContent.sequences);
  }

  @Override
  public int hashCode() {
    // Hashes the same fourteen fields as equals, so equal objects share a hash; because every
    // field can change, changing one after the object is stored in a HashSet or used as a HashMap
    // key leaves it in the wrong bucket.
    return Objects.hash(jobMetadata, jobAttributes, components, interfaceComponents, edges, notes, richTextNotes, descriptors, parameters, metadata, connections, lookupTables, dictionaries, sequences);
  }

  @Override
  public String toString() {
    // Builds multi-line text with one field per line, each indented four spaces under the class
    // header and closed by a brace.
    StringBuilder sb = new StringBuilder();
    sb.append("class JobContent {\n");
    sb.append("    jobMetadata: ").append(toIndentedString(jobMetadata)).append("\n");
    sb.append("    jobAttributes: ").append(toIndentedString(jobAttributes)).append("\n");
    sb.append("    components: ").append(toIndentedString(components)).append("\n");
    sb.append("    interfaceComponents: ").append(toIndentedString(interfaceComponents)).append("\n");
    sb.append("    edges: ").append(toIndentedString(edges)).append("\n");
    sb.append("    notes: ").append(toIndentedString(notes)).append("\n");
    sb.append("    richTextNotes: ").append(toIndentedString(richTextNotes)).append("\n");
    sb.append("    descriptors: ").append(toIndentedString(descriptors)).append("\n");
    sb.append("    parameters: ").append(toIndentedString(parameters)).append("\n");
    sb.append("    metadata: ").append(toIndentedString(metadata)).append("\n");
    sb.append("    connections: ").append(toIndentedString(connections)).append("\n");
    sb.append("    lookupTables: ").append(toIndentedString(lookupTables)).append("\n");
    sb.append("    dictionaries: ").append(toIndentedString(dictionaries)).append("\n");
    sb.append("    sequences: ").append(toIndentedString(sequences)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the word null instead of failing on the toString call.
    if (o == null) {
      return "null";
    }
    // Adds four spaces after each newline of a nested value's text so it sits one level deeper; a
    // nested text "class X {\n    a: 1\n}" becomes "class X {\n        a: 1\n    }" under its
    // field.
    return o.toString().replace("\n", "\n    ");
  }
}
