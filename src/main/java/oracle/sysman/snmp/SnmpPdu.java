package oracle.sysman.snmp;

/**
 * Names of the SNMP error-status values, indexed by the value.
 */
public class SnmpPdu
{
  public static final String[] errorStatus = { "noError", "tooBig", "noSuchName", "badValue",
      "readOnly", "genErr", "noAccess", "wrongType", "wrongLength", "wrongEncoding", "wrongValue",
      "noCreation", "inconsistentValue", "resourceUnavailable", "commitFailed", "undoFailed",
      "authorizationError", "notWritable", "inconsistentName" };
}
