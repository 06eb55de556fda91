/*
 * An operation holding the message id to abandon. encode writes that id as a single integer
 * element tagged with the operation's own type 80, with no surrounding sequence, and opType
 * returns the same tag. appendTo and toString produce the same text.
 */
package ldap.protocol;

import ldap.asn1.AsnBuffer;

public final class AbandonRequestOp implements ProtocolOp
{

  public final int idToAbandon;

  public AbandonRequestOp(
          final int idToAbandon)
  {
    this.idToAbandon = idToAbandon;
  }

  public void encode(
          final AsnBuffer codec)
  {
    codec.addInteger((byte) 80, idToAbandon);
  }

  public void appendTo(
          final StringBuilder buffer)
  {
    buffer.append("AbandonRequestProtocolOp(idToAbandon=");
    buffer.append(idToAbandon);
    buffer.append(')');
  }

  public String toString()
  {
    return "AbandonRequestProtocolOp(idToAbandon=" + idToAbandon + ")";
  }

  public byte opType()
  {
    return (byte) 80;
  }

}
