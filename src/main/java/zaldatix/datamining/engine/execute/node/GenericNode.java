package zaldatix.datamining.engine.execute.node;

import java.io.Serializable;
import java.util.List;

import zaldatix.datamining.engine.conf.CommonConfiguration;
import zaldatix.datamining.engine.domain.NodeDefine;
import zaldatix.datamining.engine.execute.Event;
import zaldatix.datamining.engine.execute.FlowContext;

/**
 * A node of a flow. It reads its upstream node's output through getInputData and hands its own on with finish.
 */
public abstract class GenericNode implements Serializable {

	private static final long serialVersionUID = 1L;

	protected NodeDefine nodeDefine;

	public GenericNode(NodeDefine nodeDefine) {
		this.nodeDefine = nodeDefine;
	}

	public abstract void execute(FlowContext flowContext);

	public abstract void checkConfig(FlowContext flowContext);

	/**
	 * The first event of the upstream node at index, -1 meaning the first upstream node; null when the node has none.
	 */
	protected Event getInputData(FlowContext flowContext, int index) {
		List<String> upstream = nodeDefine.getUpstream();
		if (upstream == null || upstream.isEmpty())
			return null;
		return flowContext.getOutputs().get(upstream.get(Math.max(index, 0)))[0];
	}

	protected void finish(FlowContext flowContext, Event[] events) {
		flowContext.getOutputs().put(nodeDefine.getId(), events);
	}

	protected String getLang() {
		return CommonConfiguration.getLang();
	}

}
