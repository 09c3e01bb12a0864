/*
 * Holds two collections for an application agent: new AppAgentOperation objects to carry out, and
 * ids of operations to cancel. These are numbered fields 2 and 3. The constructor seeds both with
 * empty LinkedLists, so the add helpers work on a fresh instance. Setters swap in whole
 * collections by reference.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.ElementType;
import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

@ProtoFile
public class AppAgentOperationInfo implements SingularitySerializable {

	@NotSerialized
	private static final long serialVersionUID = 1L;

	@FieldNumber(2)
	@ElementType(typeName="AppAgentOperation")
	private Collection<AppAgentOperation> newOperations;
	
	@FieldNumber(3)
	@ElementType(typeName="Long")
	private Collection<Long> cancelOperationIds;
	
	/**
	 * LinkedList is a List, which the cast inside each add helper needs.
	 */
	public AppAgentOperationInfo(){
		newOperations = new LinkedList<AppAgentOperation>();
		cancelOperationIds = new LinkedList<Long>();
	}

	public Collection<AppAgentOperation> getNewOperations() {
		return newOperations;
	}

	public void setNewOperations(Collection<AppAgentOperation> newOperations) {
		this.newOperations = newOperations;
	}

	public Collection<Long> getCancelOperationIds() {
		return cancelOperationIds;
	}

	public void setCancelOperationIds(Collection<Long> cancelOperationIds) {
		this.cancelOperationIds = cancelOperationIds;
	}
	
	/**
	 * This helper needs the current collection to be a List. After a setter passes in a collection
	 * that is not a List, such as a Set, the cast throws ClassCastException. After a setter passes
	 * in null, the call throws NullPointerException.
	 */
	public void addToNewOperation(AppAgentOperation newOperation){
		((List<AppAgentOperation>) newOperations).add(newOperation);
	}
	
	/**
	 * The same rule applies here: cancelOperationIds must be a non-null List.
	 */
	public void addToCancelOperations(Long opId){
		((List<Long>) cancelOperationIds).add(opId);
	}
	
}
