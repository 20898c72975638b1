package zaldatix.datamining.engine.execute;

import java.io.Serializable;

/**
 * What a node hands on to its downstream nodes.
 */
public interface Event extends Serializable {
}
