/*
 * An operation with no content. encode writes its tag byte and a zero length directly into the
 * writer's buffer, and the 66 written there equals the 0x42 that opType returns.
 */
package ldap.protocol;

import ldap.asn1.AsnBuffer;

public final class UnbindRequestOp implements ProtocolOp
{

  public void encode(
          final AsnBuffer writer)
  {
    writer.buffer.append((byte) 66);
    writer.buffer.append((byte) 0x00);
  }

  public void appendTo(
          final StringBuilder buffer)
  {
    buffer.append("UnbindRequestProtocolOp()");
  }

  public byte opType()
  {
    return (byte) 0x42;
  }

  public String toString()
  {
    return "UnbindRequestProtocolOp()";
  }

}
