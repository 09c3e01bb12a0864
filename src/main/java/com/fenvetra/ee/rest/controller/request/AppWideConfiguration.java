/*
 * Bundles application-wide configuration for an agent. It has a timestamp, error configuration,
 * and String-keyed maps of transaction monitoring services, business-transaction excludes, custom
 * exit-point definitions and service endpoint definitions. It also has data gatherer and info
 * point gatherer configurations. Numbered fields 2 through 9 make up the serialized form. Two more
 * fields are marked @NotSerialized: a map of TransactionConfig values and a DataGathererConfigs
 * object. The get and setDataGathererConfigurations pair works on the @NotSerialized one, not on
 * numbered field 7. All accessors store and return references without copying.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.DotNetErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinitions;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.events.ProtocolBufferDataGathererConfigs;

import java.util.Map;

@ProtoFile
public class AppWideConfiguration implements SingularitySerializable {

	@NotSerialized
	private static final long serialVersionUID = 1L;

	public AppWideConfiguration() {
	}

	/**
	 * Field numbers run from 2 to 9. Each must stay unique, and a new serialized field would take
	 * 10.
	 */
	@FieldNumber(2)
	private long applicationConfigurationTimestamp;
	@FieldNumber(3)
	private DotNetErrorConfiguration errorConfiguration;
	@FieldNumber(4)
	private Map<String, String> tierVsTransactionMonitoringService;

	@FieldNumber(5)
	private Map<String, BusinessTransaction> tierVsBTExcludeConfiguration;

	/**
	 * CustomExitPointDefinitons is the type's actual spelling, and the map accessors use it as
	 * written.
	 */
	@FieldNumber(6)
	private Map<String, CustomExitPointDefinitons> tierVsCustomExitPointDefinitions;

	/**
	 * This field has type ProtocolBufferDataGathererConfigs. The accessors named for data gatherer
	 * configurations do not read or write it; they use internalDataGathererConfigs instead.
	 */
	@FieldNumber(7)
	private ProtocolBufferDataGathererConfigs dataGathererConfigurations;

	@FieldNumber(8)
	private InfoPointGathererConfigs infoPointGathererConfigurations;

	@FieldNumber(9)
	private Map<String, ServiceEndpointDefinitions> tierVsServiceEndpointDefinitionsWrapper;
	
	
	@NotSerialized
	private Map<String,TransactionConfig> tierVsTransactionConfigs;
	
	
	@NotSerialized
	private DataGathererConfigs internalDataGathererConfigs;

	public long getApplicationConfigurationTimestamp() {
		return applicationConfigurationTimestamp;
	}

	public void setApplicationConfigurationTimestamp(
			long applicationConfigurationTimestamp) {
		this.applicationConfigurationTimestamp = applicationConfigurationTimestamp;
	}

	public DotNetErrorConfiguration getErrorConfiguration() {
		return errorConfiguration;
	}

	public void setErrorConfiguration(DotNetErrorConfiguration errorConfiguration) {
		this.errorConfiguration = errorConfiguration;
	}

	public Map<String, String> getTierVsTransactionMonitoringService() {
		return tierVsTransactionMonitoringService;
	}

	public void setTierVsTransactionMonitoringService(
			Map<String, String> tierVsTransactionMonitoringService) {
		this.tierVsTransactionMonitoringService = tierVsTransactionMonitoringService;
	}

	public Map<String, BusinessTransaction> getTierVsBTExcludeConfiguration() {
		return tierVsBTExcludeConfiguration;
	}

	public void setTierVsBTExcludeConfiguration(
			Map<String, BusinessTransaction> tierVsBTExcludeConfiguration) {
		this.tierVsBTExcludeConfiguration = tierVsBTExcludeConfiguration;
	}

	public Map<String, CustomExitPointDefinitons> getTierVsCustomExitPointDefinitions() {
		return tierVsCustomExitPointDefinitions;
	}

	/**
	 * The service-endpoint accessors sit between the exit-point getter and its setter. They work
	 * on numbered field 9.
	 */
	public Map<String, ServiceEndpointDefinitions> getTierVsServiceEndpointDefinitionsWrapper() {
		return tierVsServiceEndpointDefinitionsWrapper;
	}

	public void setTierVsServiceEndpointDefinitionsWrapper(
			Map<String, ServiceEndpointDefinitions> tierVsServiceEndpointDefinitionsWrapper) {
		this.tierVsServiceEndpointDefinitionsWrapper = tierVsServiceEndpointDefinitionsWrapper;
	}

	public void setTierVsCustomExitPointDefinitions(
			Map<String, CustomExitPointDefinitons> tierVsCustomExitPointDefinitions) {
		this.tierVsCustomExitPointDefinitions = tierVsCustomExitPointDefinitions;
	}

	public Map<String, TransactionConfig> getTierVsTransactionConfigs() {
		return tierVsTransactionConfigs;
	}

	public void setTierVsTransactionConfigs(
			Map<String, TransactionConfig> tierVsTransactionConfigs) {
		this.tierVsTransactionConfigs = tierVsTransactionConfigs;
	}

	public DataGathererConfigs getDataGathererConfigurations() {
		return internalDataGathererConfigs;
	}

	public void setDataGathererConfigurations(
			DataGathererConfigs dataGathererConfigurations) {
		this.internalDataGathererConfigs = dataGathererConfigurations;
	}

	public InfoPointGathererConfigs getInfoPointGathererConfigurations() {
		return infoPointGathererConfigurations;
	}

	public void setInfoPointGathererConfigurations(
			InfoPointGathererConfigs infoPointGathererConfigurations) {
		this.infoPointGathererConfigurations = infoPointGathererConfigurations;
	}

}
