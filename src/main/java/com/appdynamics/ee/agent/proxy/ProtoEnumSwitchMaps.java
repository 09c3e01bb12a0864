/*
 * Holds lookup tables that turn the ordinal of a PHPAgentProtobufs enum constant into the fixed
 * case number used by the switches in PhpCallElementConverter. Each table is sized to its enum's
 * constant count at class load, and a static block fills in the known constants. A slot left for
 * any other constant stays 0, which those switches send to their default branch.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

// Maps protobuf enum ordinals to fixed switch indices; constants missing at runtime are skipped.
class ProtoEnumSwitchMaps {

    /**
     * Cases 1 to 12 follow the order of the results in PhpCallElementConverter.toCallType; for
     * example, HTTP maps to 7, which becomes CallType.PHP_HTTP.
     */
    static final int[] callElementTypeMap = new int[PHPAgentProtobufs.CallElement.Type.values().length];
    static {

        // Each assignment has its own try, so a constant absent from the loaded enum class leaves
        // only its own slot at 0 and the rest are still filled.
        try {
            callElementTypeMap[PHPAgentProtobufs.CallElement.Type.INTERNAL.ordinal()]  = 1;
        } catch (NoSuchFieldError ignored) { }

        try {
            callElementTypeMap[PHPAgentProtobufs.CallElement.Type.POPO.ordinal()]  = 2;
        } catch (NoSuchFieldError ignored) { }

        try {
            callElementTypeMap[PHPAgentProtobufs.CallElement.Type.SYMFONY.ordinal()]  = 3;
        } catch (NoSuchFieldError ignored) { }

        try {
            callElementTypeMap[PHPAgentProtobufs.CallElement.Type.DRUPAL.ordinal()]  = 4;
        } catch (NoSuchFieldError ignored) { }

        try {
            callElementTypeMap[PHPAgentProtobufs.CallElement.Type.ZEND.ordinal()]  = 5;
        } catch (NoSuchFieldError ignored) { }

        try {
            callElementTypeMap[PHPAgentProtobufs.CallElement.Type.CAKEPHP.ordinal()]  = 6;
        } catch (NoSuchFieldError ignored) { }

        try {
            callElementTypeMap[PHPAgentProtobufs.CallElement.Type.HTTP.ordinal()]  = 7;
        } catch (NoSuchFieldError ignored) { }

        try {
            callElementTypeMap[PHPAgentProtobufs.CallElement.Type.WORDPRESS.ordinal()]  = 8;
        } catch (NoSuchFieldError ignored) { }

        try {
            callElementTypeMap[PHPAgentProtobufs.CallElement.Type.CODEIGNITER.ordinal()]  = 9;
        } catch (NoSuchFieldError ignored) { }

        try {
            callElementTypeMap[PHPAgentProtobufs.CallElement.Type.FUELPHP.ordinal()]  = 10;
        } catch (NoSuchFieldError ignored) { }

        try {
            callElementTypeMap[PHPAgentProtobufs.CallElement.Type.JS.ordinal()]  = 11;
        } catch (NoSuchFieldError ignored) { }

        try {
            callElementTypeMap[PHPAgentProtobufs.CallElement.Type.PY.ordinal()]  = 12;
        } catch (NoSuchFieldError ignored) { }
    }



    /**
     * The values 1 for SUBSTITUTED, 2 for POSITIONAL and 3 for OCI_NAMED match the case numbers in
     * both bound-parameter switches of PhpCallElementConverter.
     */
    static final int[] boundParametersTypeMap = new int[PHPAgentProtobufs.BoundParameters.Type.values().length];
    static {
        try {
            boundParametersTypeMap[PHPAgentProtobufs.BoundParameters.Type.SUBSTITUTED.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored) {
        }
        try {
            boundParametersTypeMap[PHPAgentProtobufs.BoundParameters.Type.POSITIONAL.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored) {
        }
        try {
            boundParametersTypeMap[PHPAgentProtobufs.BoundParameters.Type.OCI_NAMED.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored) {
        }
    }
}
