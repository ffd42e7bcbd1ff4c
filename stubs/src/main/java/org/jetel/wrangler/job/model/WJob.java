/*
 * Stand-in for the ETL engine's WJob: a wrangler job, its data sources, stages of steps, data
 * targets with the mapping of columns to them and the format table; it is converted to an
 * engine graph for checking, previews, runs and mapping.
 */
package org.jetel.wrangler.job.model;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetel.wrangler.SourceCacheProvider;
import org.jetel.wrangler.WranglerMetadataProvider;
import org.jetel.wrangler.job.model.format.WFormatTable;
import org.jetel.wrangler.job.model.source.WSourceReference;
import org.jetel.wrangler.job.model.target.WTargetMapper;
import org.jetel.wrangler.job.model.target.WTargetReference;

@XmlRootElement(name = "WranglerJob")
@XmlAccessorType(XmlAccessType.FIELD)
public class WJob implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Stores date-times as ISO-8601 text. */
	static class OffsetDateTimeAdapter extends XmlAdapter<String, OffsetDateTime> {
		@Override
		public OffsetDateTime unmarshal(String value) {
			return value == null || value.isEmpty() ? null : OffsetDateTime.parse(value);
		}

		@Override
		public String marshal(OffsetDateTime value) {
			return value == null ? null : value.toString();
		}
	}

	@XmlAttribute
	private String id;
	@XmlAttribute
	private String name;
	@XmlAttribute
	@XmlJavaTypeAdapter(OffsetDateTimeAdapter.class)
	private OffsetDateTime created;
	@XmlAttribute
	@XmlJavaTypeAdapter(OffsetDateTimeAdapter.class)
	private OffsetDateTime modified;
	@XmlElementWrapper(name = "sources")
	@XmlElement(name = "source")
	private List<WSourceReference> sources = new ArrayList<>();
	@XmlElementWrapper(name = "stages")
	@XmlElement(name = "stage")
	private List<WStage> stages = new ArrayList<>();
	@XmlElementWrapper(name = "targets")
	@XmlElement(name = "target")
	private List<WTargetReference> targets = new ArrayList<>();
	@XmlElementWrapper(name = "targetMappers")
	@XmlElement(name = "targetMapper")
	private List<WTargetMapper> targetMappers = new ArrayList<>();
	@XmlElement
	private WFormatTable formatTable = new WFormatTable();

	WJob() {
	}

	public WJob(String name) {
		this.name = name;
	}

	/** Numbers the stages and their elements and links steps to their stage and group. */
	public void init() {
		int number = 0;
		for (WStage stage : stages) {
			stage.init(++number);
		}
	}

	/** JAXB callback: a loaded job is numbered at once. */
	void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		init();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public OffsetDateTime getCreated() {
		return created;
	}

	public void setCreated(OffsetDateTime created) {
		this.created = created;
	}

	public OffsetDateTime getModified() {
		return modified;
	}

	public void setModified(OffsetDateTime modified) {
		this.modified = modified;
	}

	/** The job's data sources; the list may be changed (references replaced by definitions). */
	public List<WSourceReference> getSources() {
		return sources;
	}

	public void addSources(WSourceReference... added) {
		Collections.addAll(sources, added);
	}

	public List<WStage> getStages() {
		return stages;
	}

	public void addStages(WStage... added) {
		Collections.addAll(stages, added);
		init();
	}

	/** The job's data targets; the list may be changed (references replaced by definitions). */
	public List<WTargetReference> getTargets() {
		return targets;
	}

	public void addTargets(WTargetReference... added) {
		Collections.addAll(targets, added);
	}

	public List<WTargetMapper> getTargetMappers() {
		return targetMappers;
	}

	public void addTargetMappers(WTargetMapper... added) {
		Collections.addAll(targetMappers, added);
	}

	public WFormatTable getFormatTable() {
		return formatTable;
	}

	public void setFormatTable(WFormatTable formatTable) {
		this.formatTable = formatTable != null ? formatTable : new WFormatTable();
	}

	/** The graph that runs the whole job. */
	public JobModelConverter.JobConversionResult convert(WranglerMetadataProvider metadataProvider, String sandboxUrl) {
		return new JobModelConverter(this, metadataProvider, sandboxUrl).convert(JobModelConverter.Mode.RUN, 0, 0, null);
	}

	/** The graph that runs the whole job but writes nothing to the targets. */
	public JobModelConverter.JobConversionResult convertForDryRun(WranglerMetadataProvider metadataProvider, String sandboxUrl) {
		return new JobModelConverter(this, metadataProvider, sandboxUrl).convert(JobModelConverter.Mode.DRY_RUN, 0, 0, null);
	}

	/**
	 * The graph that produces the data after the step of the technical number in the stage; the
	 * source's parsed data is cached through the cache provider when one is given.
	 */
	public JobModelConverter.JobConversionResult convertForPreview(WranglerMetadataProvider metadataProvider, String sandboxUrl,
			int stageNumber, int technicalStepNumber, SourceCacheProvider cacheProvider) {
		return new JobModelConverter(this, metadataProvider, sandboxUrl).convert(JobModelConverter.Mode.PREVIEW, stageNumber,
				technicalStepNumber, cacheProvider);
	}

	/** The graph that maps the job's data to its target, for use as a subgraph; author and server are noted in it. */
	public JobModelConverter.JobConversionResult convertForMapping(WranglerMetadataProvider metadataProvider, String sandboxUrl,
			String author, String serverInfo) {
		JobModelConverter converter = new JobModelConverter(this, metadataProvider, sandboxUrl);
		converter.setAuthor(author, serverInfo);
		return converter.convert(JobModelConverter.Mode.MAPPING, 0, 0, null);
	}

	/** The problems of the job's sources, steps, targets and target mapping. */
	public WranglerCheckConfig checkConfig(WranglerMetadataProvider metadataProvider, String sandboxUrl) {
		return new JobModelConverter(this, metadataProvider, sandboxUrl).checkConfig();
	}

	@Override
	public String toString() {
		return "WJob[" + id + ", " + name + "]";
	}
}
