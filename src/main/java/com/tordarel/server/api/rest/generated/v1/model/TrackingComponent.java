/*
 * Reports tracking figures for a single component: identity strings, an ExecutionStatus result,
 * current and peak CPU and user usage as floats, total times and a lifetime memory allocation as
 * longs, and lists of input and output ports. Every value is a nullable box, so an unreported
 * figure is null, not zero. Each scalar has a setter and a chaining method. The two port lists can
 * also be built one port at a time, and each list is created on its first add. equals, hashCode
 * and toString walk all thirteen fields in the same order.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Tracking of a component
 */
@Schema(name = "TrackingComponent", description = "Tracking of a component")
public class TrackingComponent {

  private String componentId;

  private String componentName;

  private String componentType;

  private ExecutionStatus result;

  /**
   * As a Float box it compares through Float.equals in equals, which treats NaN as equal to NaN
   * and 0.0f as unequal to -0.0f, unlike the == operator.
   */
  private Float cpuUsage;

  /**
   * Nothing here keeps it at or above cpuUsage; the two are set independently.
   */
  private Float peakCpuUsage;

  /**
   * Held as a Long while the usage figures are Float; nothing here converts between them or checks
   * the range.
   */
  private Long totalCpuTime;

  private Float userUsage;

  private Float peakUserUsage;

  private Long totalUserTime;

  /**
   * Unboxing a missing value to long throws NullPointerException, so callers must check for null
   * first.
   */
  private Long lifetimeMemoryAllocation;

  @Valid
  private List<ComponentPort> inputPorts;

  /**
   * Kept separate from inputPorts; nothing here stops the same ComponentPort from being added to
   * both lists.
   */
  @Valid
  private List<ComponentPort> outputPorts;

  /**
   * Chaining form; e.g. new TrackingComponent().componentId(i).componentName(n) builds the
   * identity in one expression.
   */
  public TrackingComponent componentId(String componentId) {
    this.componentId = componentId;
    return this;
  }

  /**
   * Get componentId
   * @return componentId
  */
  @Schema(name = "componentId", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("componentId")
  public String getComponentId() {
    return componentId;
  }

  public void setComponentId(String componentId) {
    this.componentId = componentId;
  }

  public TrackingComponent componentName(String componentName) {
    this.componentName = componentName;
    return this;
  }

  /**
   * Get componentName
   * @return componentName
  */
  @Schema(name = "componentName", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("componentName")
  public String getComponentName() {
    return componentName;
  }

  public void setComponentName(String componentName) {
    this.componentName = componentName;
  }

  public TrackingComponent componentType(String componentType) {
    this.componentType = componentType;
    return this;
  }

  /**
   * Get componentType
   * @return componentType
  */
  @Schema(name = "componentType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("componentType")
  public String getComponentType() {
    return componentType;
  }

  public void setComponentType(String componentType) {
    this.componentType = componentType;
  }

  public TrackingComponent result(ExecutionStatus result) {
    this.result = result;
    return this;
  }

  /**
   * Get result
   * @return result
  */
  @Valid 
  @Schema(name = "result", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("result")
  public ExecutionStatus getResult() {
    return result;
  }

  public void setResult(ExecutionStatus result) {
    this.result = result;
  }

  /**
   * The parameter is Float, so a literal needs the f suffix: cpuUsage(0.5f) compiles, while
   * cpuUsage(0.5) or cpuUsage(1) does not, because Java won't widen and then box.
   */
  public TrackingComponent cpuUsage(Float cpuUsage) {
    this.cpuUsage = cpuUsage;
    return this;
  }

  /**
   * Get cpuUsage
   * @return cpuUsage
  */
  @Schema(name = "cpuUsage", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("cpuUsage")
  public Float getCpuUsage() {
    return cpuUsage;
  }

  public void setCpuUsage(Float cpuUsage) {
    this.cpuUsage = cpuUsage;
  }

  public TrackingComponent peakCpuUsage(Float peakCpuUsage) {
    this.peakCpuUsage = peakCpuUsage;
    return this;
  }

  /**
   * Get peakCpuUsage
   * @return peakCpuUsage
  */
  @Schema(name = "peakCpuUsage", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("peakCpuUsage")
  public Float getPeakCpuUsage() {
    return peakCpuUsage;
  }

  public void setPeakCpuUsage(Float peakCpuUsage) {
    this.peakCpuUsage = peakCpuUsage;
  }

  /**
   * The parameter is Long, so totalCpuTime(5) fails to compile and totalCpuTime(5L) is needed.
   */
  public TrackingComponent totalCpuTime(Long totalCpuTime) {
    this.totalCpuTime = totalCpuTime;
    return this;
  }

  /**
   * Get totalCpuTime
   * @return totalCpuTime
  */
  @Schema(name = "totalCpuTime", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("totalCpuTime")
  public Long getTotalCpuTime() {
    return totalCpuTime;
  }

  public void setTotalCpuTime(Long totalCpuTime) {
    this.totalCpuTime = totalCpuTime;
  }

  public TrackingComponent userUsage(Float userUsage) {
    this.userUsage = userUsage;
    return this;
  }

  /**
   * Get userUsage
   * @return userUsage
  */
  @Schema(name = "userUsage", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("userUsage")
  public Float getUserUsage() {
    return userUsage;
  }

  public void setUserUsage(Float userUsage) {
    this.userUsage = userUsage;
  }

  public TrackingComponent peakUserUsage(Float peakUserUsage) {
    this.peakUserUsage = peakUserUsage;
    return this;
  }

  /**
   * Get peakUserUsage
   * @return peakUserUsage
  */
  @Schema(name = "peakUserUsage", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("peakUserUsage")
  public Float getPeakUserUsage() {
    return peakUserUsage;
  }

  public void setPeakUserUsage(Float peakUserUsage) {
    this.peakUserUsage = peakUserUsage;
  }

  public TrackingComponent totalUserTime(Long totalUserTime) {
    this.totalUserTime = totalUserTime;
    return this;
  }

  /**
   * Get totalUserTime
   * @return totalUserTime
  */
  @Schema(name = "totalUserTime", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("totalUserTime")
  public Long getTotalUserTime() {
    return totalUserTime;
  }

  public void setTotalUserTime(Long totalUserTime) {
    this.totalUserTime = totalUserTime;
  }

  public TrackingComponent lifetimeMemoryAllocation(Long lifetimeMemoryAllocation) {
    this.lifetimeMemoryAllocation = lifetimeMemoryAllocation;
    return this;
  }

  /**
   * Get lifetimeMemoryAllocation
   * @return lifetimeMemoryAllocation
  */
  @Schema(name = "lifetimeMemoryAllocation", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("lifetimeMemoryAllocation")
  public Long getLifetimeMemoryAllocation() {
    return lifetimeMemoryAllocation;
  }

  public void setLifetimeMemoryAllocation(Long lifetimeMemoryAllocation) {
    this.lifetimeMemoryAllocation = lifetimeMemoryAllocation;
  }

  /**
   * Stores the given list itself, so later addInputPortsItem calls append to that same list
   * object.
   */
  public TrackingComponent inputPorts(List<ComponentPort> inputPorts) {
    this.inputPorts = inputPorts;
    return this;
  }

  public TrackingComponent addInputPortsItem(ComponentPort inputPortsItem) {
    // A component with no input ports added keeps null here, which equals treats as different from
    // an empty list.
    if (this.inputPorts == null) {
      this.inputPorts = new ArrayList<>();
    }
    this.inputPorts.add(inputPortsItem);
    return this;
  }

  /**
   * Get inputPorts
   * @return inputPorts
  */
  @Valid 
  @Schema(name = "inputPorts", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("inputPorts")
  public List<ComponentPort> getInputPorts() {
    return inputPorts;
  }

  public void setInputPorts(List<ComponentPort> inputPorts) {
    this.inputPorts = inputPorts;
  }

  public TrackingComponent outputPorts(List<ComponentPort> outputPorts) {
    this.outputPorts = outputPorts;
    return this;
  }

  public TrackingComponent addOutputPortsItem(ComponentPort outputPortsItem) {
    // Created independently of inputPorts: adding an output port leaves inputPorts null.
    if (this.outputPorts == null) {
      this.outputPorts = new ArrayList<>();
    }
    this.outputPorts.add(outputPortsItem);
    return this;
  }

  /**
   * Get outputPorts
   * @return outputPorts
  */
  @Valid 
  @Schema(name = "outputPorts", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("outputPorts")
  public List<ComponentPort> getOutputPorts() {
    // Returns the live list, so changing it changes this object's equals and hashCode.
    return outputPorts;
  }

  public void setOutputPorts(List<ComponentPort> outputPorts) {
    this.outputPorts = outputPorts;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass check makes subclass instances unequal to a plain TrackingComponent.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TrackingComponent trackingComponent = (TrackingComponent) o;
    // The thirteen comparisons are chained by &&, so the first mismatch skips the rest. Port lists
    // compare element by element, in order.
    return Objects.equals(this.componentId, trackingComponent.componentId) &&
        Objects.equals(this.componentName, trackingComponent.componentName) &&
        Objects.equals(this.componentType, trackingComponent.componentType) &&
        Objects.equals(this.result, trackingComponent.result) &&
        Objects.equals(this.cpuUsage, trackingComponent.cpuUsage) &&
        Objects.equals(this.peakCpuUsage, trackingComponent.peakCpuUsage) &&
        Objects.equals(this.totalCpuTime, trackingComponent.totalCpuTime) &&
        Objects.equals(this.userUsage, trackingComponent.userUsage) &&
        Objects.equals(this.peakUserUsage, trackingComponent.peakUserUsage) &&
        Objects.equals(this.totalUserTime, trackingComponent.totalUserTime) &&
        Objects.equals(this.lifetimeMemoryAllocation, trackingComponent.lifetimeMemoryAllocation) &&
        Objects.equals(this.inputPorts, trackingComponent.inputPorts) &&
        Objects.equals(this.outputPorts, trackingComponent.outputPorts);
  }

  @Override
  public int hashCode() {
    // Uses the same thirteen fields as equals, in the same order, so equal objects hash alike.
    // Objects.hash boxes them into a new array on each call.
    return Objects.hash(componentId, componentName, componentType, result, cpuUsage, peakCpuUsage, totalCpuTime, userUsage, peakUserUsage, totalUserTime, lifetimeMemoryAllocation, inputPorts, outputPorts);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class TrackingComponent {\n");
    sb.append("    componentId: ").append(toIndentedString(componentId)).append("\n");
    sb.append("    componentName: ").append(toIndentedString(componentName)).append("\n");
    sb.append("    componentType: ").append(toIndentedString(componentType)).append("\n");
    // The status prints through its own toString, indented if it spans several lines.
    sb.append("    result: ").append(toIndentedString(result)).append("\n");
    sb.append("    cpuUsage: ").append(toIndentedString(cpuUsage)).append("\n");
    sb.append("    peakCpuUsage: ").append(toIndentedString(peakCpuUsage)).append("\n");
    sb.append("    totalCpuTime: ").append(toIndentedString(totalCpuTime)).append("\n");
    sb.append("    userUsage: ").append(toIndentedString(userUsage)).append("\n");
    sb.append("    peakUserUsage: ").append(toIndentedString(peakUserUsage)).append("\n");
    sb.append("    totalUserTime: ").append(toIndentedString(totalUserTime)).append("\n");
    sb.append("    lifetimeMemoryAllocation: ").append(toIndentedString(lifetimeMemoryAllocation)).append("\n");
    // Port lists print through List.toString as [p1, p2], and any newlines inside a port's text
    // are pushed in by four spaces.
    sb.append("    inputPorts: ").append(toIndentedString(inputPorts)).append("\n");
    sb.append("    outputPorts: ").append(toIndentedString(outputPorts)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      // Unset figures print as null, which tells them apart from a reported zero.
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
