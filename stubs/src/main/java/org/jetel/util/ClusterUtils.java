/*
 * Stand-in for the ETL engine's ClusterUtils: recognises the cluster components that split a
 * graph into partitions and join them again, by component type.
 */
package org.jetel.util;

public final class ClusterUtils {

	private static final String CLUSTER_PARTITION_TYPE = "CLUSTER_PARTITION";
	private static final String CLUSTER_LOAD_BALANCING_PARTITION_TYPE = "CLUSTER_LOAD_BALANCING_PARTITION";
	private static final String CLUSTER_SIMPLE_COPY_TYPE = "CLUSTER_SIMPLE_COPY";
	private static final String CLUSTER_SIMPLE_GATHER_TYPE = "CLUSTER_SIMPLE_GATHER";
	private static final String CLUSTER_MERGE_TYPE = "CLUSTER_MERGE";
	private static final String CLUSTER_REPARTITION_TYPE = "CLUSTER_REPARTITION";
	private static final String CLUSTER_REGATHER_TYPE = "CLUSTER_REGATHER";

	private ClusterUtils() {
	}

	/** Components that distribute one flow among the cluster's partitions. */
	public static boolean isClusterPartition(String componentType) {
		return CLUSTER_PARTITION_TYPE.equals(componentType)
				|| CLUSTER_LOAD_BALANCING_PARTITION_TYPE.equals(componentType)
				|| CLUSTER_SIMPLE_COPY_TYPE.equals(componentType);
	}

	/** Components that collect the partitions' flows into one. */
	public static boolean isClusterGather(String componentType) {
		return CLUSTER_SIMPLE_GATHER_TYPE.equals(componentType)
				|| CLUSTER_MERGE_TYPE.equals(componentType);
	}

	/** Components that redistribute already partitioned flows among the partitions. */
	public static boolean isClusterRepartition(String componentType) {
		return CLUSTER_REPARTITION_TYPE.equals(componentType);
	}

	/** Components that gather partitioned flows and partition them again. */
	public static boolean isClusterRegather(String componentType) {
		return CLUSTER_REGATHER_TYPE.equals(componentType);
	}

	/** Any component that changes the partitioning of the data. */
	public static boolean isDataPartitioningComponent(String componentType) {
		return isClusterPartition(componentType) || isClusterGather(componentType)
				|| isClusterRepartition(componentType) || isClusterRegather(componentType);
	}
}
