package ldap.protocol;

import java.io.Serializable;

import ldap.asn1.AsnBuffer;

/**
 * An interface for the LDAP protocol operation model objects.
 */
public interface ProtocolOp extends Serializable
{

  /**
   * Encodes this operation to the provided ASN.1 writer.
   *
   * @param writer ASN.1 writer to which this element should be encoded
   */
  void encode(AsnBuffer writer);

  /**
   * Appends a string representation of this LDAP protocol operation to the
   * provided buffer.
   *
   * @param buffer The buffer to which the information should be appended.
   */
  void appendTo(StringBuilder buffer);

  /**
   * Returns the BER type of this protocol operation.
   *
   * @return The operation type for this protocol operation.
   */
  byte opType();

}
